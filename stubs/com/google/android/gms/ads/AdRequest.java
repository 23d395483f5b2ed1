// Stand-in for Google Mobile Ads' ad request (play-services-ads can't be built here: 19.0.1 lacks
// LoadAdError, 25.5.0 needs androidx.core 1.10, which this build's aapt 1 can't link). Holds the
// test devices the app names; no ad server is asked.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdRequest {
    /** Error code of a request no ad answered. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private final List<String> testDevices;

    AdRequest(Builder builder) {
        testDevices = Collections.unmodifiableList(new ArrayList<>(builder.testDevices));
    }

    public static class Builder {
        private final List<String> testDevices = new ArrayList<>();

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
