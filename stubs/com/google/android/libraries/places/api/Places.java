// Stand-in for the Places SDK's entry point (com.google.android.libraries.places:places). The
// served versions (6.0.2, 6.1.0) need Java 21 classes at run time (java.lang.MatchException) and
// Play services; this keeps the key it is initialised with and hands out a client.
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.libraries.places.api.net.PlacesClient;

public final class Places {
    private static String apiKey;

    private Places() {
    }

    public static synchronized void initialize(Context context, String key) {
        if (key == null || key.isEmpty())
            throw new IllegalArgumentException("API key must not be empty");
        apiKey = key;
    }

    public static synchronized PlacesClient createClient(Context context) {
        if (apiKey == null)
            throw new IllegalStateException("Places must be initialized first");
        return new PlacesClient() {
        };
    }
}
