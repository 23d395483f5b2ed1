// Stand-in for Google Maps' MapsInitializer: the stand-in map needs no setup, so it reports success.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    /** Returns 0 (ConnectionResult.SUCCESS). */
    public static synchronized int initialize(Context context) {
        if (context == null)
            throw new NullPointerException("Context is null");
        return 0;
    }
}
