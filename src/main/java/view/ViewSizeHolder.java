/*
 * Pairs a view with a wrap-content flag and an assigned size, and reads back the height its
 * content needs once it has been measured.
 */
package view;

import android.view.View;
import android.widget.ScrollView;

public class ViewSizeHolder {
    private View view;
    private boolean wrapContent;
    private int width;
    private int height;

    public ViewSizeHolder(View view, boolean wrapContent) {
        this.view = view;
        this.wrapContent = wrapContent;
    }

    /**
     * Reads measured sizes, so measure must run first. A GONE view counts as zero. For a
     * ScrollView, padding plus the first child's height gives the full content height rather than
     * the viewport, which assumes the ScrollView has a child.
     */
    public int getContentHeight() {
        if (view.getVisibility() == View.GONE) {
            return 0;
        }

        if (view instanceof ScrollView) {
            ScrollView sv = (ScrollView) view;
            return sv.getPaddingTop() + sv.getPaddingBottom() + sv.getChildAt(0).getMeasuredHeight();
        } else {
            return view.getMeasuredHeight();
        }
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getHeight() {
        return height;
    }

    public View getView() {
        return view;
    }

    public boolean isWrapContent() {
        return wrapContent;
    }

    /**
     * Both dimensions use AT_MOST, so the result may be smaller than the limits.
     */
    public void measure(int maxWidth, int maxHeight) {
        ViewMeasurer.measureAtMost(view, maxWidth, maxHeight);
    }
}
