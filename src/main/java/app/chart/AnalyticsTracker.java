/*
 * Forwards app events to CleverTap and Firebase Analytics and exceptions to Firebase Crashlytics,
 * with each path gated by an opt-out flag read from the "AnalyticConfig" preferences. The first
 * getInstance call builds the single shared instance, and later calls ignore their context. Both
 * flags default to true when absent, so sharing stays on until false is stored under those keys.
 */
package app.chart;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsTracker {
    static AnalyticsTracker instance;
    private com.clevertap.android.sdk.CleverTapAPI cleverTap;

    private FirebaseAnalytics firebaseAnalytics;

    private com.google.firebase.crashlytics.FirebaseCrashlytics crashlytics;
    SharedPreferences prefs;

    private AnalyticsTracker(Context context) {

        cleverTap = com.clevertap.android.sdk.CleverTapAPI.getDefaultInstance(context);
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        crashlytics = com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance();

        prefs = context.getSharedPreferences("AnalyticConfig", 0);
    }
    public static AnalyticsTracker getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsTracker(context);
        }
        return instance;
    }
    public void logException(Exception ex, String key) {
        if (!isCrashReportingEnabled())
            return;
        if (ex != null)
            crashlytics.recordException(ex);
        if (key != null)
            crashlytics.log(key);
    }
    /**
     * CleverTap receives only the name, while Firebase receives the name with the bundle.
     */
    public void logEvent(String key, Bundle bundle) {
        if (!isAnalyticsEnabled())
            return;

        cleverTap.pushEvent(key);
        firebaseAnalytics.logEvent(key, bundle);
    }
    /**
     * Parameterized events go to CleverTap only; Firebase gets nothing here.
     */
    public void logEventWithParams(String key, java.util.Map<String, Object> params) {
        if (!isAnalyticsEnabled())
            return;
        cleverTap.pushEvent(key, params);
    }
    public boolean isAnalyticsEnabled() {
         return prefs.getBoolean("SDKAnalyticSharingKey", true);
    }

    public boolean isCrashReportingEnabled() {
        return prefs.getBoolean("SDKCrashSharingKey", true);
    }
}
