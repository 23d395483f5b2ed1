/*
 * Caches the display size in portrait form, with x as the shorter side and y as the longer, in a
 * shared static Point.
 */
package app.location;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

public class ScreenSize
{
    /**
     * The returned object is this cache itself, so a caller that changes it changes it for
     * everyone.
     */
    public static Point cachedScreenSize = new Point(0,0);
    
    public static Point getScreenSize(Context context)
    {
        // A zero side means not yet measured. For example, a 1920x1080 landscape reading is stored
        // as x=1080, y=1920, and every later call returns it unchanged.
        if (cachedScreenSize.x == 0 || cachedScreenSize.y == 0)
        {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;
            
            Point screenSize = new Point(width, height);
            if (screenSize.y < screenSize.x)
            {
                cachedScreenSize.y = screenSize.x;
                cachedScreenSize.x = screenSize.y;
            }
            else
            {
                cachedScreenSize.x = screenSize.x;
                cachedScreenSize.y = screenSize.y;
            }
        }
        
        return cachedScreenSize;
    }
}
