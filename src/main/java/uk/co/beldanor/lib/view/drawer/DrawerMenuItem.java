/*
 * Holds one drawer row: a text resource id, an icon resource id and a flag for the booking count
 * badge. Text id 0 marks a row with no label, and equality and hashing use the text id alone, so
 * two rows with the same text but different icons count as equal.
 */
package uk.co.beldanor.lib.view.drawer;

import android.content.Context;

public class DrawerMenuItem {
    private final Context mContext;
    private final int mTextId;
    private final int mDrawableId;
    private boolean mIsShowsBookingCountBadge;

    public DrawerMenuItem(Context context, int textId, int drawableId) {
        mContext = context;
        mTextId = textId;
        mDrawableId = drawableId;
        mIsShowsBookingCountBadge = false;
    }

    @SuppressWarnings("UnusedDeclaration")
    int getTextId() {
        return mTextId;
    }

    /**
     * Resolved through the context on each call; callers check hasText first, since id 0 names no
     * string resource.
     */
    String getText() {
        return mContext.getString(mTextId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DrawerMenuItem)) return false;

        final DrawerMenuItem that = (DrawerMenuItem) o;
        return mTextId == that.mTextId;
    }

    @Override
    public int hashCode() {
        return mTextId;
    }

    int getDrawableId() {
        return mDrawableId;
    }

    public boolean hasText() {
        return mTextId != 0;
    }

    public boolean isIsShowsBookingCountBadge() {
        return mIsShowsBookingCountBadge;
    }

    /**
     * Returns this so the flag can be set while the item is being added to a list.
     */
    public DrawerMenuItem setShowsBookingCountBadge(boolean isShowsBookingCountBadge) {
        mIsShowsBookingCountBadge = isShowsBookingCountBadge;
        return this;
    }
}
