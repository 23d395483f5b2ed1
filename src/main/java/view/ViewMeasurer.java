/*
 * Measures a view against size limits with a chosen pair of MeasureSpec modes and logs its
 * measured size before and after.
 */
package view;

import android.view.View;
import android.view.View.MeasureSpec;

import util.DebugLog;

public class ViewMeasurer {
    private static void measureWithSpecs(View view, int maxWidth, int maxHeight, int widthMode, int heightMode) {
        DebugLog.d(
                "\tdesired (w,h)",
             view.getMeasuredWidth(),
                view.getMeasuredHeight()
        );
        // A GONE view is measured at zero size so it takes up no space, whatever limits were
        // passed in.
        if (view.getVisibility() == View.GONE) {
            maxWidth = 0;
            maxHeight = 0;
        }
        view.measure(MeasureSpec.makeMeasureSpec(maxWidth, widthMode), MeasureSpec.makeMeasureSpec(maxHeight, heightMode));
        DebugLog.d(
                "\tactual (w,h)",
                view.getMeasuredWidth(),
                view.getMeasuredHeight()
        );
    }

    public static void measureAtMost(View view, int maxWidth, int maxHeight) {
        measureWithSpecs(view, maxWidth, maxHeight, MeasureSpec.AT_MOST, MeasureSpec.AT_MOST);
    }

    public static void measureAtMostWidthExactHeight(View view, int maxWidth, int maxHeight) {
        measureWithSpecs(view, maxWidth, maxHeight,MeasureSpec.AT_MOST, MeasureSpec.EXACTLY);
    }

    /**
     * With EXACTLY the limit becomes the size: measureExactWidthAtMostHeight(v, 300, 500) fixes
     * the width at 300 and lets the height reach up to 500.
     */
    public static void measureExactWidthAtMostHeight(View view, int maxWidth, int maxHeight) {
        measureWithSpecs(view, maxWidth, maxHeight,MeasureSpec.EXACTLY, MeasureSpec.AT_MOST);
    }

}
