/*
 * A drawer row with an icon and no label: text id 0 makes hasText false.
 */
package uk.co.beldanor.lib.view.drawer;

import android.content.Context;

public class DrawerMenuBreakLine extends DrawerMenuItem {

    public DrawerMenuBreakLine(Context context, int drawableId) {
        super(context, 0, drawableId);
    }

}
