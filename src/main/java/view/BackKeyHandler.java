/*
 * Turns a back-key release into a click on the supplied listener and reports the outcome as a
 * nullable Boolean.
 */
package view;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

public class BackKeyHandler {

    private ViewGroup parent;
    private View.OnClickListener backListener;

    public BackKeyHandler(ViewGroup parent, View.OnClickListener backListener) {
        this.parent = parent;
        this.backListener = backListener;
    }

    /**
     * Returns null for any other event, including a back-key press (action 1 is ACTION_UP).
     * Otherwise it returns true after clicking with parent as the view, or false when there is no
     * listener.
     */
    @Nullable
    public Boolean handleKeyEvent(KeyEvent event) {
        if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == 1) {
            if (backListener != null) {
                backListener.onClick(parent);
                return true;
            } else {
                return false;
            }
        } else {
            return null;
        }
    }

}
