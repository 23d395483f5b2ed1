package com.melrotia.cellinfolite.dialogs;

/**
 * The activity's display options that its dialogs change.
 */
public class OptionsDialog {

    /** Told when a dialog turns one of the activity's optional views or reminders on or off. */
    public interface Listener {
        /** which: 1 and 2 the first and second chart, any other value the reminder of that request. */
        void setChartEnabled(boolean visible, int which);
    }
}
