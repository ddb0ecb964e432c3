/*
 * Drives the action bar of an activity that holds a navigation drawer. The constructor finds the
 * drawer list by its left_drawer id, takes its parent as the DrawerLayout and installs a custom
 * action bar view whose toggle views all open or close the drawer through toggle(). The mode field
 * decides where titles go: in DRAWER mode into the ab_title view of the custom layout, in
 * NAVIGATE_BACK mode into the action bar's own title. The title variants that swap the custom
 * layout must wire up the click listeners and the tinted navigation icon again, because the views
 * set up earlier are replaced.
 */
package uk.co.beldanor.lib.view.drawer;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.utils.UiUtils;

public class DrawerHelper {
    private ActionBarDrawerToggle mDrawerToggle;
    private final Activity mActivity;
    private final ActionBar mActionBar;
    private final DrawerList mDrawerList;
    private final DrawerLayout mDrawerLayout;
    /**
     * Starts as DRAWER and is changed only by setBackNavigateMode and setDrawerMode; every title
     * setter reads it to pick the target view.
     */
    private AmberDrawerActionBarHelperMode mMode;

    public DrawerHelper(final Activity pActivity, ActionBar pAb, Toolbar toolbar) {
        mActivity = pActivity;
        mActionBar = pAb;

        // The activity's content must already be set, since the list is looked up in it; a missing
        // view fails fast below instead of crashing later.
        mDrawerList = (DrawerList) mActivity.findViewById(R.id.left_drawer);
        if (mDrawerList == null) {
            throw new IllegalStateException(DrawerHelper.class.getSimpleName() +
                    " should only be instantiated for the activities that have " +
                    DrawerList.class.getName() + " in their layout with id set to left_drawer.");
        }

        // The cast throws ClassCastException if the list sits in any container other than a
        // DrawerLayout.
        mDrawerLayout = (DrawerLayout) mDrawerList.getParent();

        // One listener instance is shared by the three toggle views; it keeps no state of its own.
        ClickToToggleDrawerListener listenerToToggle = new ClickToToggleDrawerListener();

        // setDisplayOptions replaces the whole flag set, so only the custom view is shown and the
        // default title and home views are hidden.
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        // The chained findViewById calls below need this layout to contain btn_toggle_drawer,
        // ly_toggle_drawer and btn_badge; a missing id makes them throw NullPointerException.
        mActionBar.setCustomView(R.layout.lt_custom_abs);
        mActionBar.getCustomView().findViewById(R.id.btn_toggle_drawer).setOnClickListener(listenerToToggle);
        mActionBar.getCustomView().findViewById(R.id.ly_toggle_drawer).setOnClickListener(listenerToToggle);
        mActionBar.getCustomView().findViewById(R.id.btn_badge).setOnClickListener(listenerToToggle);
        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBar.setHomeButtonEnabled(true);

        // The drawer icon is tinted with the navbar_text colour before it is shown, and this step
        // is repeated after every layout swap.
        Drawable navigation = UiUtils.getTintedDrawable(mActivity,
                mActivity.getResources(),
                R.drawable.ic_navigation_drawer,
                R.color.navbar_text);
        ((ImageView) mActionBar.getCustomView().findViewById(R.id.btn_toggle_drawer)).setImageDrawable(navigation);

        mMode = AmberDrawerActionBarHelperMode.DRAWER;
    }

    /**
     * setDrawerListener keeps a single listener, so each call replaces the one set before.
     */
    public void setDrawerToggleListener(DrawerLayout.SimpleDrawerListener pListener) {
        mDrawerLayout.setDrawerListener(pListener);
    }

    public void toggle() {
        // The gravity in the list's DrawerLayout params names the edge the drawer slides from, so
        // this works for a left or a right drawer.
        int gravity = ((DrawerLayout.LayoutParams) mDrawerList.getLayoutParams()).gravity;
        // isDrawerVisible is true even while the drawer is only partly open, so a tap during a
        // slide closes it.
        if (mDrawerLayout.isDrawerVisible(gravity)) {
            mDrawerLayout.closeDrawer(gravity);
        } else {
            mDrawerLayout.openDrawer(gravity);
        }
    }

    public void setIcon(int pResId) {
        // Both modes pass the resource straight to the action bar icon.
        switch (mMode) {
            case DRAWER:
                mActionBar.setIcon(pResId);
                break;
            case NAVIGATE_BACK:
                mActionBar.setIcon(pResId);
                break;
        }
    }

    public void setTitle(int pResId) {
        // In DRAWER mode the custom view hides the standard title, so the text goes into the
        // custom ab_title view instead.
        switch (mMode) {
            case DRAWER:
                UiUtils.setText(mActionBar.getCustomView(), R.id.ab_title, pResId);
                break;
            case NAVIGATE_BACK:
                mActionBar.setTitle(pResId);
                break;
        }

    }

    public void setTitle(String pResString) {
        switch (mMode) {
            case DRAWER:
                UiUtils.setText(mActionBar.getCustomView(), R.id.ab_title, pResString);
                break;
            case NAVIGATE_BACK:
                mActionBar.setTitle(pResString);
                break;
        }
    }

    /**
     * Swaps in the lt_custom_abs_right layout; the new views have no listeners or icon yet, so
     * both are set again before the title.
     */
    public void setTitleWithIcon(int pResId) {
        ClickToToggleDrawerListener listenerToToggle = new ClickToToggleDrawerListener();
        mActionBar.setCustomView(R.layout.lt_custom_abs_right);
        mActionBar.getCustomView().findViewById(R.id.btn_toggle_drawer).setOnClickListener(listenerToToggle);
        mActionBar.getCustomView().findViewById(R.id.ly_toggle_drawer).setOnClickListener(listenerToToggle);
        mActionBar.getCustomView().findViewById(R.id.btn_badge).setOnClickListener(listenerToToggle);
        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBar.setHomeButtonEnabled(true);

        Drawable navigation = UiUtils.getTintedDrawable(mActivity,
                mActivity.getResources(),
                R.drawable.ic_navigation_drawer,
                R.color.navbar_text);
        ((ImageView) mActionBar.getCustomView().findViewById(R.id.btn_toggle_drawer)).setImageDrawable(navigation);

        // The title follows the current mode as in setTitle; in NAVIGATE_BACK mode the swapped
        // layout is not displayed, because DISPLAY_SHOW_CUSTOM is off.
        switch (mMode) {
            case DRAWER:
                UiUtils.setText(mActionBar.getCustomView(), R.id.ab_title, pResId);
                break;
            case NAVIGATE_BACK:
                mActionBar.setTitle(pResId);
                break;
        }

    }

    /**
     * Same steps as setTitleWithIcon with the feedback layout, which also has an imgDone view
     * showing the tinted accept icon; no click listener is set on imgDone here.
     */
    public void setTitleFeedback(int pResId) {
        ClickToToggleDrawerListener listenerToToggle = new ClickToToggleDrawerListener();
        mActionBar.setCustomView(R.layout.lt_custom_abs_feedback);
        mActionBar.getCustomView().findViewById(R.id.btn_toggle_drawer).setOnClickListener(listenerToToggle);
        mActionBar.getCustomView().findViewById(R.id.ly_toggle_drawer).setOnClickListener(listenerToToggle);
        mActionBar.getCustomView().findViewById(R.id.btn_badge).setOnClickListener(listenerToToggle);

        Drawable done = UiUtils.getTintedDrawable(mActivity,
                mActivity.getResources(),
                R.drawable.new_ic_action_accept,
                R.color.navbar_icons);
        ((ImageView) mActionBar.getCustomView().findViewById(R.id.imgDone)).setImageDrawable(done);

        Drawable navigation = UiUtils.getTintedDrawable(mActivity,
                mActivity.getResources(),
                R.drawable.ic_navigation_drawer,
                R.color.navbar_text);
        ((ImageView) mActionBar.getCustomView().findViewById(R.id.btn_toggle_drawer)).setImageDrawable(navigation);

        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBar.setHomeButtonEnabled(true);

        switch (mMode) {
            case DRAWER:
                UiUtils.setText(mActionBar.getCustomView(), R.id.ab_title, pResId);
                break;
            case NAVIGATE_BACK:
                mActionBar.setTitle(pResId);
                break;
        }
    }

    /**
     * Same steps as setTitleFeedback with the add-card layout, showing the tinted add icon in
     * imgDone.
     */
    public void setTitleAddCard(int pResId) {
        ClickToToggleDrawerListener listenerToToggle = new ClickToToggleDrawerListener();
        mActionBar.setCustomView(R.layout.lt_custom_abs_add_card);
        mActionBar.getCustomView().findViewById(R.id.btn_toggle_drawer).setOnClickListener(listenerToToggle);
        mActionBar.getCustomView().findViewById(R.id.ly_toggle_drawer).setOnClickListener(listenerToToggle);
        mActionBar.getCustomView().findViewById(R.id.btn_badge).setOnClickListener(listenerToToggle);

        Drawable done = UiUtils.getTintedDrawable(mActivity,
                mActivity.getResources(),
                R.drawable.ic_action_content_add,
                R.color.navbar_icons);
        ((ImageView) mActionBar.getCustomView().findViewById(R.id.imgDone)).setImageDrawable(done);

        Drawable navigation = UiUtils.getTintedDrawable(mActivity,
                mActivity.getResources(),
                R.drawable.ic_navigation_drawer,
                R.color.navbar_text);
        ((ImageView) mActionBar.getCustomView().findViewById(R.id.btn_toggle_drawer)).setImageDrawable(navigation);

        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBar.setHomeButtonEnabled(true);

        switch (mMode) {
            case DRAWER:
                UiUtils.setText(mActionBar.getCustomView(), R.id.ab_title, pResId);
                break;
            case NAVIGATE_BACK:
                mActionBar.setTitle(pResId);
                break;
        }
    }

    /**
     * Replaces all display flags with home, home-as-up and the standard title, which hides the
     * custom view; the guard makes repeated calls do nothing.
     */
    public void setBackNavigateMode() {
        if (mMode != AmberDrawerActionBarHelperMode.NAVIGATE_BACK) {
            mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
            mMode = AmberDrawerActionBarHelperMode.NAVIGATE_BACK;
        }
    }

    /**
     * Setting DISPLAY_SHOW_CUSTOM alone brings back the custom view; it is still the last layout
     * set, so a layout swapped in by a title variant stays in place.
     */
    public void setDrawerMode() {
        if (mMode != AmberDrawerActionBarHelperMode.DRAWER) {
            mActionBar.setDisplayHomeAsUpEnabled(false);
            mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            mMode = AmberDrawerActionBarHelperMode.DRAWER;
        }
    }

    /**
     * A click only forwards to toggle() on the enclosing helper.
     */
    private class ClickToToggleDrawerListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {

            toggle();
        }
    }

    enum AmberDrawerActionBarHelperMode {
        DRAWER,
        NAVIGATE_BACK,
    }
}
