/*
 * Turns each row of a cards cursor into a list item built in code. newView builds the views once
 * per row view and keeps them in a ViewHolder tag. bindView then fills them from the current row's
 * _id, cardType, cardName and cardLastfour columns, so recycled rows skip all view lookups.
 */
package uk.co.beldanor.lib.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Set;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.db.DbUtils;
import uk.co.beldanor.lib.db.entities.Card;
import uk.co.beldanor.lib.utils.UiUtils;

/**
 * Rows of the cards table: the card's icon, its name and "**** " with its last four digits. The
 * item id is the row's _id and rows whose id is in the shared selection set are highlighted.
 */
public class CardCursorAdapter extends CursorAdapter {

    /**
     * Held by reference and only read here, so ids the caller adds or removes show up at the next
     * bind.
     */
    private final Set<Long> mSelectedItem;

    public CardCursorAdapter(Context context, Cursor c, boolean autoRequery, Set<Long> selected) {
        super(context, c, autoRequery);
        mSelectedItem = selected;
    }

    /**
     * The row is built in code: the icon, then the name above the number.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // 16 dp converted to pixels for the screen's density. It pads the row on every side and
        // separates the icon from the texts.
        int padding = UiUtils.dipToPixels(16, context);
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(padding, padding, padding, padding);

        ImageView icon = new ImageView(context);
        row.addView(icon);

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(padding, 0, 0, 0);
        TextView name = new TextView(context);
        name.setTextSize(18);
        texts.addView(name);
        TextView number = new TextView(context);
        number.setTextColor(context.getResources().getColor(R.color.text_gray));
        texts.addView(number);
        row.addView(texts);

        row.setTag(new ViewHolder(icon, name, number));
        return row;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The background is set in both branches because a recycled row may still carry the
        // previous row's highlight.
        if (mSelectedItem.contains(DbUtils.getLong(cursor, "_id"))) {
            view.setBackgroundResource(R.drawable.lv_item_selected);
        } else {
            view.setBackgroundResource(R.drawable.bg_list_item);
        }
        // A Card is built only so that getType can turn the stored type number into the icon's
        // image resource.
        Card card = new Card();
        card.cardType = cursor.getInt(cursor.getColumnIndex("cardType"));

        ViewHolder holder = (ViewHolder) view.getTag();
        holder.icon.setImageResource(card.getType());
        holder.name.setText(DbUtils.getString(cursor, "cardName"));
        // For example, cardLastfour "1234" is shown as "**** 1234".
        holder.number.setText("**** " + DbUtils.getString(cursor, "cardLastfour"));
    }

    /**
     * Keeps the three views that newView created, so bindView reaches them through the tag.
     */
    private static class ViewHolder {
        final ImageView icon;
        final TextView name;
        final TextView number;

        ViewHolder(ImageView icon, TextView name, TextView number) {
            this.icon = icon;
            this.name = name;
            this.number = number;
        }
    }
}
