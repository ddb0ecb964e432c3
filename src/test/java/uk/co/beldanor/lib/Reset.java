/*
 * Sets the static sInstance fields of Settings and DataBaseHelper back to null by reflection, so
 * neither singleton carries over from a previous test.
 */
package uk.co.beldanor.lib;

import java.lang.reflect.Field;

import uk.co.beldanor.lib.app.Settings;
import uk.co.beldanor.lib.db.DataBaseHelper;

/** Clears the app's singletons, which outlive Robolectric's per-test application. */
public final class Reset {
    private Reset() {
    }

    public static void singletons() throws Exception {
        clear(Settings.class, "sInstance");
        clear(DataBaseHelper.class, "sInstance");
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // The null owner works because the field is static. A renamed field makes getDeclaredField
        // throw, which fails the test.
        field.set(null, null);
    }
}
