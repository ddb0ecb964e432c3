/*
 * Binds drawer menu items to row views: each row gets the item's icon, its text or a hidden label
 * when the item has none, and loses its badge view unless the item shows the booking count. Rows
 * are recycled where possible, but a recycled view without a badge is never reused for the badge
 * row.
 */
package uk.co.beldanor.lib.view.drawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import uk.co.beldanor.lib.R;

public class DrawerMenuAdapter extends ArrayAdapter<DrawerMenuItem> {
    private LayoutInflater mInflater;
    private int mResource;

    public DrawerMenuAdapter(final Context context,
                             final int resource,
                             final List<DrawerMenuItem> objects) {
        // Passes 0 as the text view id; getView below does all the binding itself.
        super(context, resource, 0, objects);
        init(context, resource);
    }

    private void init(Context context, int resource) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mResource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = convertView;
        // A recycled row whose badge was removed is not reused for the row that shows the badge.
        if (itemView == null || (getItem(position).isIsShowsBookingCountBadge()
                && itemView.findViewById(R.id.badge) == null)) {
            itemView = mInflater.inflate(R.layout.new_drawer_list_item, parent, false);
        }
        assert itemView != null;

        final DrawerMenuItem menuItem = getItem(position);
        final ImageView imgIcon = (ImageView) itemView.findViewById(R.id.iconMini);
        // Set on every call, so a recycled row never keeps another item's icon.
        imgIcon.setImageResource(menuItem.getDrawableId());

        final TextView textView = (TextView) itemView.findViewById(R.id.text);
        // Items with text id 0, such as break lines, hide the label entirely.
        if (menuItem.hasText()) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(menuItem.getText());
        } else {
            textView.setVisibility(View.GONE);
        }

        if (!menuItem.isIsShowsBookingCountBadge()) {
            // The badge is detached, so its receiver stops; the badge row inflates a fresh view.
            final View badge = itemView.findViewById(R.id.badge);
            // A recycled row may already have lost its badge, so a missing one is skipped.
            if (badge != null) {
                assert badge.getParent() != null;
                ((ViewGroup) badge.getParent()).removeView(badge);
            }
        }


        return itemView;
    }
}
