/*
 * Resizes a view tree by the ratio of the screen to a 720x1280 portrait reference.
 * scaleViewToScreen gets the portrait size from ScreenSize, and computeScaleFactor takes the
 * smaller of the width and height ratios. scaleView then recursively multiplies fixed sizes,
 * margins, padding, minimum sizes and text sizes by that factor, skipping excluded IDs.
 */
package app.location;

import android.content.Context;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.TextView;

public class ViewScaler
{
    
    /**
     * Taking the minimum keeps scaled layouts within both dimensions. For 1080x2400 against
     * 720x1280 the ratios are 1.5 and 1.875, so the factor is 1.5.
     */
    public static float computeScaleFactor(Point currentScreenSize, Point referenceScreenSize)
    {
        float scaleX = (float)currentScreenSize.x/referenceScreenSize.x;
        float scaleY = (float)currentScreenSize.y/referenceScreenSize.y;
        float minScaleFactor = Math.min(scaleX , scaleY);
        
        return minScaleFactor;
    }
    
    
    /**
     * Multiplies the current values, so calling this twice on the same tree scales it twice.
     */
    public static void scaleView(View view, float scaleFactor, int... excludedViewIDs)
    {
        // here we check if the view id belongs to views that we 
        // need to exclude
        for (int viewId : excludedViewIDs)
        {
            // The return comes before the recursion, so an excluded view's whole subtree stays
            // unscaled.
            if (view.getId() == viewId)
            {
                // if the view shall be excluded, we return the 
                // method without performing any scaling
                return;
            }
            
        }
        
        LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams != null)
        {
            // WRAP_CONTENT and MATCH_PARENT are negative sentinels and must not be multiplied;
            // FILL_PARENT is equal to MATCH_PARENT. A fixed size of 0 stays 0.
            if(layoutParams.width != LayoutParams.WRAP_CONTENT 
                    && layoutParams.width != LayoutParams.MATCH_PARENT
                    && layoutParams.width != LayoutParams.FILL_PARENT)
            {
                // The cast truncates: 100 px * 1.5 = 150, and 15 px * 0.75 = 11.25, which becomes
                // 11.
                layoutParams.width =  (int) (layoutParams.width * scaleFactor);
            }
            
            if (layoutParams.height != LayoutParams.WRAP_CONTENT
                    && layoutParams.height != LayoutParams.MATCH_PARENT
                    && layoutParams.height != LayoutParams.FILL_PARENT)
            {
                layoutParams.height =  (int) (layoutParams.height * scaleFactor);
            }
            
            if (layoutParams instanceof MarginLayoutParams)
            {
                MarginLayoutParams marginLayoutParams = (MarginLayoutParams)layoutParams;
                
                marginLayoutParams.leftMargin =  (int) (marginLayoutParams.leftMargin * scaleFactor);
                marginLayoutParams.rightMargin =  (int) (marginLayoutParams.rightMargin * scaleFactor);
                marginLayoutParams.topMargin =  (int) (marginLayoutParams.topMargin * scaleFactor);
                marginLayoutParams.bottomMargin =  (int) (marginLayoutParams.bottomMargin * scaleFactor);
            }
            
            
            // Setting the params again makes the view request a new layout with the changed
            // values.
            view.setLayoutParams(layoutParams);
        }
        
        view.setPadding(
                (int) (view.getPaddingLeft() * scaleFactor),
                (int) (view.getPaddingTop() * scaleFactor),
                (int) (view.getPaddingRight() * scaleFactor),
                (int) (view.getPaddingBottom() * scaleFactor));
        
        
        view.setMinimumHeight((int)(view.getMinimumHeight() * scaleFactor));
        
        view.setMinimumWidth((int)(view.getMinimumWidth() * scaleFactor));
        
        if (view instanceof TextView)
        {
            TextView txt = (TextView) view;
            // getTextSize returns pixels, so the size is set back in COMPLEX_UNIT_PX; other units
            // would apply the display scaling a second time.
            txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, txt.getTextSize() * scaleFactor);
        }
        
        // If the current view is a ViewGroup, then it is made up of multiple views
        // we need to go inside of it and operate the same method on each of its 
        // children.
        if (view instanceof ViewGroup) {
            ViewGroup vgView = (ViewGroup)view;
            if (vgView.getChildCount() > 0) {
                // Each child gets the same factor and exclusion list, so nested groups are scaled
                // to any depth.
                for (int iChild = 0; iChild < vgView.getChildCount(); iChild++) {
                    scaleView(vgView.getChildAt(iChild), scaleFactor, excludedViewIDs);
                }
            }
        }
    }
    
    public static void scaleViewToScreen(Context appContext, View containerView, int... excludedViewIDs)
    {
        if (containerView == null)
        {
            return;
        }
        
        Point currentScreenSize = ScreenSize.getScreenSize(appContext);
        // Layouts are treated as designed for a 720x1280 portrait screen, matching ScreenSize's
        // portrait ordering.
        Point referenceScreenSize = new Point(720, 1280);
        
        scaleViewToReference(containerView, currentScreenSize, referenceScreenSize, excludedViewIDs);
    }
    
    public static void scaleViewToReference(View view, Point currentScreenSize, Point referenceScreenSize, int... excludedViewIDs)
    {
        float scaleFactor = computeScaleFactor(currentScreenSize, referenceScreenSize);
        
        scaleView(view, scaleFactor, excludedViewIDs);        
    }
}
