package com.pelmelix.sdk.utility;

import android.app.Dialog;
import android.content.Context;

/**
 * A dialog NetworkInfoMonitoringUtil may hold while monitoring; stopMonitoring dismisses it.
 */
public class DialogStyle extends Dialog {
    public DialogStyle(Context context) {
        super(context);
    }
}
