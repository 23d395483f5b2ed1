/*
 * Gates outgoing analytics events and crash reports behind three on/off switches read from a
 * private preferences store. Events go to CleverTap, and exceptions and log lines go to Firebase
 * Crashlytics. getInstance creates one shared instance, which builds both clients and opens the
 * store once, and every later call reuses it. Each switch is read again on every call, so a newly
 * stored value takes effect on the next event.
 */
package com.pelmelix.sdk.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.analytics.FirebaseAnalytics;
import app.signal2.SdkController;

import java.util.Map;

public class AnalyticsCrashReporter {

    /**
     * Shared single instance, set by the first getInstance(Context) call and never replaced
     * afterwards.
     */
    static AnalyticsCrashReporter instance;

    private com.clevertap.android.sdk.CleverTapAPI cleverTapApi;
    private com.google.firebase.crashlytics.FirebaseCrashlytics crashlytics;
    SharedPreferences preferences;

    //Constructor
    private AnalyticsCrashReporter( Context context) {
        // Initialize analytics clients
        cleverTapApi = com.clevertap.android.sdk.CleverTapAPI.getDefaultInstance( context );
        FirebaseAnalytics fAnalytics = FirebaseAnalytics.getInstance( context );

        // Initialize Firebase's Crashlytics function
        crashlytics = com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance();

        // All three switches live in this preferences file, under the keys read by the checks
        // below.
        preferences = context.getSharedPreferences( "AnalyticConfig",
                Context.MODE_PRIVATE );
    }

    /**
     * Only the first caller's context is used; once the instance exists, a context passed later is
     * ignored.
     */
    public static AnalyticsCrashReporter getInstance(Context context ){
        if ( instance == null ) {
            instance = new AnalyticsCrashReporter( context );
        }
        return instance;
    }

    /**
     * With no instance yet, this falls back to the SDK's application context, so callers without a
     * Context can still get one.
     */
    public static AnalyticsCrashReporter getInstance(){
        if ( instance == null ) {
            return getInstance( SdkController.getAppContext() );
        }
        return instance;
    }

    //Sends an error report based on a passed exception with a message
    public void recordException( Exception e, String message ){
        // Are Reported crashes allowed?
        if( isCrashSharingEnabled() ){
            if( e != null ) crashlytics.recordException( e );
            if( message != null ) crashlytics.log( message );
        }
    }

    //Logs an Event with passed parameters and sends error report if applicable
    public void logEvent( String eventName, Map<String, Object> eventParameters, Exception e ){
        // Are Debug Logs Enabled?
        if( isExtraDebugLogsEnabled() ){
            // Is Analytic Sharing Enabled?
            if( isAnalyticsSharingEnabled() ){
                // Events are pushed only when both the debug switch and the analytics switch are
                // on; without parameters, the name-only overload is used.
                if ( eventParameters != null ) {
                    cleverTapApi.pushEvent( eventName, eventParameters );
                }
                else{
                    cleverTapApi.pushEvent(eventName);
                }
            }

            // Are Reported crashes allowed?
            if( isCrashSharingEnabled() ){
                if( e != null ) com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException( e );
            }
        }
    }


    //Boolean check if analytic sharing is enabled
    public boolean isAnalyticsSharingEnabled(){
        // Each switch defaults to true when its key has never been written, so everything is sent
        // until a value is stored.
        return preferences.getBoolean("SDKAnalyticSharingKey", true);
    }

    //Boolean check if crash report sharing is enabled
    public boolean isCrashSharingEnabled(){
        return preferences.getBoolean("SDKCrashSharingKey", true);
    }

    //Boolean check if extra debug logging is enabled
    public boolean isExtraDebugLogsEnabled(){
        return preferences.getBoolean("SDKExtraDebugLogsKey", true);
    }
}
