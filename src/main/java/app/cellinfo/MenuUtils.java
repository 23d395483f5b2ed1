/*
 * Calls the menu's own declared method named by type, with true, through reflection.
 * getDeclaredMethod ignores inherited methods, and any failure is swallowed, leaving the menu
 * unchanged.
 */
package app.cellinfo;

import android.annotation.SuppressLint;
import android.view.Menu;

import java.lang.reflect.Method;

public class MenuUtils {
    public static void forceShowMenuIcons(Menu menu, String type) {
        try {
            @SuppressLint("SoonBlockedPrivateApi")
            Method m = menu.getClass().getDeclaredMethod(type, boolean.class);
            m.setAccessible(true);
            m.invoke(menu, true);
        } catch (Exception e) {
            // the menu implementation may not offer this method
        }
    }
}
