/*
 * Shows a list of LocationDetails as item_location rows, each with a title, a subtitle and an
 * orange-tinted arrow. The list is held by reference, so changes to it appear only after the
 * caller notifies the adapter.
 */
package uk.co.beldanor.lib.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.LocationDetails;
import uk.co.beldanor.lib.utils.UiUtils;

public class LocationListAdapter extends BaseAdapter {

    private List<LocationDetails> mModel;
    private Context mContext;

    public LocationListAdapter(List<LocationDetails> pModel, Context context) {
        mModel = pModel;
        mContext = context;
    }

    @Override
    public int getCount() {
        return mModel.size();
    }

    @Override
    public Object getItem(int position) {
        return mModel.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they do not stay with an item when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // Inflated from the application instance rather than mContext. A recycled view skips
            // inflation, but all of its fields are set again below.
            convertView = LayoutInflater.from(AmberApp.getInstance()).inflate(R.layout.item_location, null);
        }

        LocationDetails data = mModel.get(position);
        UiUtils.setText(convertView, R.id.txt_title, data.getTitle());
        UiUtils.setText(convertView, R.id.txt_subtitle, data.getSubTitle());
        Drawable tintedDrawable = UiUtils.getTintedDrawable(mContext, mContext.getResources(), R.drawable.ic_arrow, R.color.orange);
        ImageView arrow = (ImageView) convertView.findViewById(R.id.anc_img2);
        arrow.setImageDrawable(tintedDrawable);
        return convertView;
    }
}
