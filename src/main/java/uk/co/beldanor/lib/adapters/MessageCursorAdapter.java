/*
 * Binds a messages cursor to item_message rows. newView inflates a row, sets the tinted message
 * and arrow icons, and stores the two text views in a ViewHolder tag; bindView then fills them.
 * Unread messages appear in bold, and rows whose _id is in the shared selected-id set get the
 * selected background. The column indexes for message and received_time are looked up on the first
 * newView call and reused in bindView.
 */
package uk.co.beldanor.lib.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Set;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.db.DbUtils;
import uk.co.beldanor.lib.utils.UiUtils;

public class MessageCursorAdapter extends CursorAdapter {

    private Integer mTextIndex;
    private Integer mDateTimeIndex;

    private final LayoutInflater mInflater;

    private Set<Long> mSelectedItem;

    public MessageCursorAdapter(Context context, Cursor cursor, boolean autoRequery, Set<Long> selected) {
        super(context, cursor, autoRequery);
        mInflater = LayoutInflater.from(context);
        mSelectedItem = selected;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        // Looked up once and kept for the adapter's life, so they assume every later cursor has
        // the same column layout; bindView relies on newView having run first.
        if (mTextIndex == null) {
            mTextIndex = cursor.getColumnIndex("message");
            mDateTimeIndex = cursor.getColumnIndex("received_time");
        }

        // Passing the parent with attachToRoot false keeps the root's layout params without adding
        // the row to the list.
        final View rowView = mInflater.inflate(R.layout.item_message, parent, false);

        ViewHolder holder = new ViewHolder();
        
        Drawable tintedDrawable = UiUtils.getTintedDrawable(context, context.getResources(), R.drawable.new_ic_message_open, R.color.orange);
        ImageView img = (ImageView) rowView.findViewById(R.id.anc_img1);
        img.setImageDrawable(tintedDrawable);
        
        
        // mContext is the context CursorAdapter stored at construction.
        Drawable tintedArrow = UiUtils.getTintedDrawable(mContext, mContext.getResources(), R.drawable.ic_arrow, R.color.orange);
        img = (ImageView) rowView.findViewById(R.id.anc_img2);
        img.setImageDrawable(tintedArrow);
        

        holder.text = (TextView) rowView.findViewById(R.id.message_text);
        holder.dateTime = (TextView) rowView.findViewById(R.id.message_received_datetime);
        // bindView reads the holder back from this tag, so every bound row must have been created
        // by newView.
        rowView.setTag(holder);
        return rowView;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        final ViewHolder holder = (ViewHolder) view.getTag();

        // Both branches set the typeface, because a recycled row may still carry the style of a
        // different message.
        boolean isRead = DbUtils.getBoolean(cursor, "is_read");

        if (isRead) {

            holder.text.setTypeface(null, Typeface.NORMAL);
        } else {
            holder.text.setTypeface(null, Typeface.BOLD);
        }

        // The id is read straight from the _id column and matched against the shared selection
        // set.
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        if (mSelectedItem.contains(id)) {
            view.setBackgroundResource(R.drawable.lv_item_selected);
        } else {
            view.setBackgroundResource(R.drawable.bg_list_item);
        }

        String text = cursor.getString(mTextIndex);
        holder.text.setText(text);

        long dateTime = cursor.getLong(mDateTimeIndex);
        String date = UiUtils.formatMessageTime(dateTime);
        holder.dateTime.setText(date);
    }

    private class ViewHolder {
        TextView text;
        TextView dateTime;
    }
}
