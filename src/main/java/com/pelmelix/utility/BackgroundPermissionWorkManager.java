/*
 * Runs as a WorkManager job that, on Android 10 and later, checks whether background location
 * access has been granted and, if it has not, posts a notification that opens a reminder screen.
 * doWork reads four strings from the input data, clears the pending-work preference and logs a
 * missing-permission event. It calls showNotification only when the SHOW_BACKGROUND_LOCATION
 * preference is true or unset. showNotification first makes the channel, then builds and posts the
 * notification and clears the showTarget29Notification preference. The job reports success on
 * every path, so it is never retried.
 */
package com.pelmelix.utility;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.melrotia.cellinfolite.R;
import app.chart.AnalyticsTracker;
import app.chart.EventKeys;
import app.location.BackgroundLocationReminder;

public class BackgroundPermissionWorkManager extends Worker {

    /**
     * Assigned in doWork; showNotification depends on that having happened first.
     */
    private SharedPreferences mPrefs;

    private AnalyticsTracker mSettingsManager;

    private Context appContext;

    public BackgroundPermissionWorkManager(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        // The tracker logs the missing-permission and notification-shown events.
        mSettingsManager = AnalyticsTracker.getInstance(context);
        appContext = getApplicationContext();
    }

    /**
     * Create the channel on Oreo and above
     * and IF you have permission.
     */
    private void createChannel(String background_notification_title, String background_notification_description) {
        // Create the notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Only create the permission notifications if the user has
                // pre-permitted create notifications.
                if (ContextCompat.checkSelfPermission(
                        appContext, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED){
                    return;
                }
            }

            CharSequence name = "Update Background Location Permission";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // The channel id "Permissions" must match the id passed to the notification builder;
            // repeat runs reuse the existing channel with this id.
            NotificationChannel channel = new NotificationChannel("Permissions", name, importance);

            NotificationManager notificationManager =
                    appContext.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Show notification to trigger the user to give the permission.
     */
    private void showNotification(Intent notification_intent, String background_notification_title,
                                  String background_notification_msg, String background_notification_channel_title, String background_notification_description) {

        createChannel(background_notification_channel_title, background_notification_description);

        // Wrap the intent so the notification can open it
        PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, notification_intent, PendingIntent.FLAG_MUTABLE);

        // Auto-cancel removes the notification once it is tapped; BigTextStyle lets the full
        // message show when the notification is expanded.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, "Permissions")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(background_notification_title)
                .setContentText(background_notification_msg)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(background_notification_msg))
                .setAutoCancel(true);
        mSettingsManager.logEvent(EventKeys.BACKGROUND_LOCATION_NOTIFICATION_SHOWN, null);

        // Show the notification
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(appContext);
        // The id is fixed at 1, so a later post replaces the earlier notification instead of
        // stacking a second one.
        notificationManager.notify(1, builder.build());
        // Cleared only after posting; doWork does not read this flag.
        mPrefs.edit().putBoolean("showTarget29Notification", false).apply();
    }

    @NonNull
    @Override
    public Result doWork() {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        // Each value may be null if the input data lacks it; the values pass straight into the
        // notification text.
        String background_notification_title = getInputData().getString("background_notification_title");
        String background_notification_msg = getInputData().getString("background_notification_msg");
        String background_notification_channel_title = getInputData().getString("background_notification_channel_title");
        String background_notification_description = getInputData().getString("background_notification_description");

        // Cleared at the start of every run, before any permission check, whether or not a
        // notification follows.
        mPrefs.edit().putBoolean("background_notification_work_pending", false).apply();

        // Below API 29 background location is not a separate permission, so the job does nothing
        // there.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            // Only for API 29+
            if (appContext.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                mSettingsManager.logEvent(EventKeys.BACKGROUND_LOCATION_PERMISSION_MISSING, null);
                if (mPrefs.getBoolean("SHOW_BACKGROUND_LOCATION", true)) {
                    // Execute method to show notification
                    showNotification(BackgroundLocationReminder.getPendingIntent(), background_notification_title, background_notification_msg,
                            background_notification_channel_title, background_notification_description);
                }
            }
        }
        return Result.success();
    }
}
