package model;

import android.view.View;

/**
 * One message of the speed-test screen's message panel: its text, the label and action of its
 * button, and optional details. The panel shows the one of lowest priority number first.
 */
public class ErrorMessage implements Comparable<ErrorMessage> {

    public int priority;
    public int code;
    public String message;
    /** The button's label. */
    public String title;
    /** Shown behind the details toggle; null hides the toggle. */
    public String details = null;
    public View.OnClickListener onClickListener;

    public ErrorMessage(int priority, int code, String message, String title,
                        View.OnClickListener onClickListener) {
        this.priority = priority;
        this.code = code;
        this.message = message;
        this.title = title;
        this.onClickListener = onClickListener;
    }

    @Override
    public int compareTo(ErrorMessage other) {
        return Integer.compare(priority, other.priority);
    }
}
