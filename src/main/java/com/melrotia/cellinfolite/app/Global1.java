/*
 * Sets up the app process. onCreate initializes the translation, analytics, event bus, SDK,
 * signal, widget and Parse libraries, registers for SDK data callbacks, schedules the daily app
 * check-in alarm and subscribes to permission events. Check-in times are kept in default shared
 * preferences as epoch milliseconds, under "app_check_in_time" and "sdk_check_in_time", with -1
 * meaning none. The prefs and analytics fields are only assigned in onCreate, so the flag getters,
 * setCrowdsourcedSharing, scheduleAppCheckIn and checkSdkCheckIn depend on it having run.
 */
package com.melrotia.cellinfolite.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import app.eventbus.EventBusSubscriberIndex;
import app.location.BackgroundLocationReminder;
import app.monitor2.CellInfoManager;
import signal.map.SignalMonitor;
import widget.WidgetManager;

import com.clevertap.android.sdk.ActivityLifecycleCallback;
import com.clevertap.android.sdk.CleverTapAPI;
import com.lokalise.sdk.Lokalise;
import com.pelmelix.sdk.M2Sdk;
import com.pelmelix.sdk.events.TestBaseEvent;
import com.pelmelix.sdk.interfaces.listener.DataCollectionListener;
import com.pelmelix.sdk.model.M2SDKModel;
import com.pelmelix.sdk.utility.M2SdkLogger;
import com.parse.Parse;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.melrotia.cellinfolite.R;
import com.melrotia.cellinfolite.Arxikh;
import com.melrotia.cellinfolite.reciever.AppCheckInReceiver;
import com.melrotia.cellinfolite.utility.CellInfoCollector;
import com.melrotia.cellinfolite.utility.PermissionChecker;
import com.melrotia.cellinfolite.utility.SdkHelper;

import java.util.Date;
import java.util.GregorianCalendar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.chart.AnalyticsTracker;
import events.LocationPermissionEvent;

public class Global1 extends MultiDexApplication implements DataCollectionListener {

    /**
     * Set to this object in onCreate, and used by onPermissionsAccepted as the context for the
     * collector.
     */
    public static Global1 instance;
    private AnalyticsTracker analytics = null;
    /**
     * -1 marks the SDK check-in time as not yet read; getSdkCheckInTime reuses only values above
     * 0.
     */
    long cachedSdkCheckInTime = -1;

    public TestBaseEvent testEvent = null;
    SharedPreferences prefs;
    M2SdkLogger logger = new M2SdkLogger("Global1");

    PermissionChecker utils = PermissionChecker.getInstance();

    private void initParse() {
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId("YOUR_PARSE_APP_ID")
                .server(getString(R.string.parse_server_url))
                .build());
        // Any failure in getCurrentInstallation is swallowed, leaving installation null so the
        // update below is skipped.
        ParseObject installation = null;
        try {
            installation = ParseInstallation.getCurrentInstallation();
        }catch (Exception e) {

        }
        if(installation != null) {
            installation.put("SDK_INT", android.os.Build.VERSION.SDK_INT);
            installation.put("lastStartedAt", new Date());
            String uuid = SdkHelper.getUuid(this);
            // The UUID is stored only when it is non-null and non-empty, while SDK_INT and the
            // start time are stored on every start; the save runs in the background.
            if(uuid != null && !uuid.equalsIgnoreCase("")) {
                installation.put("UUID", uuid);
            }
            installation.saveInBackground();
        }
    }

    private void startBackgroundPermissionNotification() {
        BackgroundLocationReminder.scheduleBackgroundNotification(this,
                new Intent(getApplicationContext(), Arxikh.class),
                getResources().getString(R.string.mu_background_permission_notification_title),
                getResources().getString(R.string.mu_background_permission_notification_msg),
                getResources().getString(R.string.mu_background_permission_notification_channel_name),
                getResources().getString(R.string.mu_background_permission_notification_channel_desc));
    }

    /**
     * When the stored time is missing or already past, logs "app_check_in" and moves the stored
     * time to the next day. It then arms a wake-up alarm for AppCheckInReceiver at either the
     * stored time or the new one.
     */
    public void scheduleAppCheckIn() {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(getAppCheckInTime());
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
            analytics.logEvent("app_check_in", null);

            calendar = new GregorianCalendar();

            // HOUR is the 12-hour field, so the current AM/PM is kept: at 15:20 the result is
            // 13:00 the next day, with seconds and milliseconds carried over from now.
            calendar.set(GregorianCalendar.HOUR, 1);
            calendar.set(GregorianCalendar.MINUTE, 0);
            calendar.add(GregorianCalendar.DAY_OF_YEAR, 1);

            setAppCheckInTime(calendar.getTimeInMillis());
        }

        AlarmManager alarmManager = (AlarmManager) this.getSystemService(ALARM_SERVICE);
        final Intent intent = new Intent(this, AppCheckInReceiver.class);
        // The same intent and request code 0 yield the same PendingIntent on every call, so the
        // cancel below removes any alarm armed by an earlier call before the new one is set.
        final PendingIntent alarmIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);

        try {
            alarmManager.cancel(alarmIntent);
        } catch (Exception ex) {
            Log.e("NetworkCellInfo", "AlarmManager update was not canceled. " + ex.toString());
        }

        try {
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
        } catch (Exception ex) {
            Log.e("NetworkCellInfo", "AlarmManager was not set. " + ex.toString());
        }
    }

    public long getAppCheckInTime()
    {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(this);
        long appCheckInTime = prefs.getLong("app_check_in_time", -1);
        return appCheckInTime;
    }

    public long  getSdkCheckInTime()
    {
        // Only a positive cached value counts, so while the stored value is -1 every call reads
        // preferences again.
        if(cachedSdkCheckInTime > 0) {
            return cachedSdkCheckInTime;
        }
        else {
            SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(this);
            cachedSdkCheckInTime = prefs.getLong("sdk_check_in_time", -1);
            return cachedSdkCheckInTime;
        }
    }

    public void setAppCheckInTime(long time)
    {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("app_check_in_time", time);
        editor.apply();
    }

    /**
     * Updates the cache as well as preferences, which keeps getSdkCheckInTime in step with the new
     * value.
     */
    public void setSdkCheckInTime(long time)
    {
        cachedSdkCheckInTime = time;
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("sdk_check_in_time", time);
        editor.apply();
    }

    /**
     * Uses the same next-day rollover as scheduleAppCheckIn and logs "sdk_check_in" at most once
     * until the new stored time passes, but sets no alarm. It runs when onDataSaved reports saved
     * SDK data.
     */
    public void checkSdkCheckIn() {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(getSdkCheckInTime());

        if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
            analytics.logEvent("sdk_check_in", null);
            calendar = new GregorianCalendar();

            calendar.set(GregorianCalendar.HOUR, 1);
            calendar.set(GregorianCalendar.MINUTE, 0);
            calendar.add(GregorianCalendar.DAY_OF_YEAR, 1);
            setSdkCheckInTime(calendar.getTimeInMillis());
        }
    }

    /**
     * Writes the preference with commit, which blocks until the value is stored, and passes the
     * same value to the SDK model.
     */
    public void setCrowdsourcedSharing(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(getString(R.string.crowdsourceddatasharing_key), value);
        M2SDKModel.getInstance().setNCICrowdsourceSharing(value);
        editor.commit();
    }

    public void setDataCollection(boolean value) {
        // Collection starts only when it is requested and the intro flag is set; every other case
        // stops it.
        if(value && this.isIntroShown())
            M2Sdk.startDataCollection(this);
        else M2Sdk.stopDataCollection();
    }

    /**
     * The analytics, crash and crowdsourced sharing flags default to true when unset, and the
     * intro flag defaults to false.
     */
    public boolean isAnalyticsSharing() {
        return prefs.getBoolean(getString(R.string.analytics_sharing_key), true);
    }

    public boolean isCrashSharing() {
        return prefs.getBoolean(getString(R.string.crash_sharing_key), true);
    }

    public boolean isCrowdsourcedSharing() {
        return prefs.getBoolean(getString(R.string.crowdsourceddatasharing_key), true);
    }

    public boolean isIntroShown() {
        return prefs.getBoolean(getString(R.string.shown_intro), false);
    }

    @Override
    public void onCreate() {
        // CleverTap lifecycle tracking is registered before super.onCreate runs.
        ActivityLifecycleCallback.register(this);
        super.onCreate();
        Lokalise.init(this, getString(R.string.lokalise_sdk_token), getString(R.string.lokalise_project_id));
        Lokalise.setPreRelease(true);
        Lokalise.updateTranslations();
        // Assigned before the flag methods and setCrowdsourcedSharing can run, because they read
        // this field rather than fetching preferences themselves.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        logger.d("Global1","onCreate start");

        this.instance = this;

        if(cleverTap == null)
            cleverTap = CleverTapAPI.getDefaultInstance(getApplicationContext());

        if (analytics == null)
            analytics = AnalyticsTracker.getInstance(this);

        // Installs the indexed bus as EventBus.getDefault(). This must happen before any
        // getDefault() call, or installation throws; a default bus that already exists in this
        // process (an earlier start of the Application) is kept.
        try {
            EventBus.builder().addIndex(new EventBusSubscriberIndex()).installDefaultEventBus();
        } catch (EventBusException e) {
            logger.d("Global1", "default EventBus kept: " + e.getMessage());
        }
        SdkHelper.initSdk(this);

        SignalMonitor.getInstance(this);

        WidgetManager.getInstance(this);

        initParse();
        logger.d("Global1","onCreate end");

        M2Sdk.registerListener(this);

        CellInfoManager.getInstance().initialize(this);
        // Runs on every process start; a stored time that is still in the future is rearmed as it
        // is rather than moved.
        scheduleAppCheckIn();
        startBackgroundPermissionNotification();
        // Registered last, after the default bus is installed above, so this object receives
        // LocationPermissionEvent posts on the main thread.
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPermissionsAccepted(LocationPermissionEvent event) {
        // Type 2 also resets the phone-state permission, type 0 the coarse-location one. Types
        // 0–2 restart the collector, and other types are ignored.
        if(event.type == 2)
            PermissionChecker.getInstance().resetPhoneStatePermission();
        if(event.type == 0)
            PermissionChecker.getInstance().resetCoarseLocationPermission();
        if(event.type == 2 || event.type == 1 || event.type == 0) {
            // For each handled type, the collector is stopped and then scheduled again.
            CellInfoCollector collector = CellInfoCollector.getInstance(instance);
            collector.stopListening();
            collector.scheduleUpdate();
        }
    }

    @Override
    public void onDataCollected(int i) {

    }

    @Override
    public void onDataSaved() {
        //Sdk Data saved, so the SDK check-in is okay to be performed
        checkSdkCheckIn();
    }
    /**
     * Set in onCreate from the default CleverTap instance when it is still null.
     */
    CleverTapAPI cleverTap = null;

}
