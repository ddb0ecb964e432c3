/*
 * Shows rows of a location cursor using the item_location layout. newView inflates the row and
 * tints its arrow once, since that icon is the same for every row. bindView fills in only what
 * changes per row: the highlight, the title and the subtitle.
 */
package uk.co.beldanor.lib.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;

import java.util.Set;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.db.DbUtils;
import uk.co.beldanor.lib.db.LocationDetails;
import uk.co.beldanor.lib.utils.UiUtils;

/**
 * Rows of the location table, titled as LocationListAdapter titles them; the item id is the
 * row's _id and rows whose id is in the shared selection set are highlighted.
 */
public class LocationCursorAdapter extends CursorAdapter {

    /**
     * The caller's set, read at every bind, so changes show when the list redraws.
     */
    private final Set<Long> mSelectedItem;

    public LocationCursorAdapter(Context context, Cursor c, boolean autoRequery, Set<Long> selected) {
        super(context, c, autoRequery);
        mSelectedItem = selected;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // parent is passed with attachToRoot false so the layout params of the row apply without
        // adding it to the list here.
        View view = LayoutInflater.from(context).inflate(R.layout.item_location, parent, false);
        Drawable tintedDrawable = UiUtils.getTintedDrawable(context, context.getResources(), R.drawable.ic_arrow, R.color.orange);
        ((ImageView) view.findViewById(R.id.anc_img2)).setImageDrawable(tintedDrawable);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Both branches set a background so that a recycled row drops a stale highlight.
        if (mSelectedItem.contains(DbUtils.getLong(cursor, "_id"))) {
            view.setBackgroundResource(R.drawable.lv_item_selected);
        } else {
            view.setBackgroundResource(R.drawable.bg_list_item);
        }
        String description = DbUtils.getString(cursor, "description");
        // The title combines the description with the optional house column, while the subtitle is
        // derived from the description alone.
        UiUtils.setText(view, R.id.txt_title, LocationDetails.createTitle(description, DbUtils.getString(cursor, "house")));
        UiUtils.setText(view, R.id.txt_subtitle, LocationDetails.createSubTitle(description));
    }
}
