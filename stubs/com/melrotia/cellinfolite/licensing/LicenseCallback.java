// Stand-in for the Play licensing client's policy (outside code no registry serves). No licence
// server answers on this host, so the policy never allows: every check it decides is refused.
package com.melrotia.cellinfolite.licensing;

import android.content.Context;

public class LicenseCallback {
    /** Reason code given with a refusal. */
    public static final int NOT_LICENSED = 1;

    final Context context;
    final LicenseRequest request;

    public LicenseCallback(Context context, LicenseRequest request) {
        this.context = context;
        this.request = request;
    }
}
