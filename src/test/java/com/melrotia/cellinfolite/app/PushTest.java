package com.melrotia.cellinfolite.app;

import host.AppHost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.firebase.messaging.RemoteMessage;
import com.melrotia.cellinfolite.Arxikh;
import com.melrotia.cellinfolite.MyFcmMessageListenerService;
import com.melrotia.cellinfolite.R;
import com.melrotia.cellinfolite.worker.MyFirebaseWorker;
import com.pelmelix.sdk.SdkHost;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * Push messages as Firebase hands them to the app's messaging service, with the app started
 * (AppHost) on a device that allows notifications.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHost.class)
public class PushTest {
    private static final int NOTIFICATION_ID = 123456789;

    @BeforeClass
    public static void device() {
        System.setProperty("state", "src/test/resources/app/device.json");
    }

    @AfterClass
    public static void noDevice() {
        System.clearProperty("state");
    }

    /** Firebase delivers a message to the service the manifest names for MESSAGING_EVENT. */
    private static void receive(Bundle message) throws Exception {
        Robolectric.buildService(MyFcmMessageListenerService.class).create().get().onMessageReceived(new RemoteMessage(message));
        SdkHost.idle();
    }

    private static Bundle notificationMessage(String body) {
        Bundle message = new Bundle();
        message.putString("from", "1234567890");
        message.putString("gcm.n.e", "1");
        message.putString("gcm.notification.body", body);
        return message;
    }

    private static Bundle dataMessage() {
        Bundle message = new Bundle();
        message.putString("from", "1234567890");
        message.putString("refresh", "cells");
        return message;
    }

    private static List<WorkInfo> workerRuns() throws Exception {
        return WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosByTag(MyFirebaseWorker.class.getName()).get();
    }

    private static NotificationManager notifications() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    @Test
    public void notificationMessageIsShownAndDataMessageRunsTheWorker() throws Exception {
        receive(notificationMessage("New coverage data"));
        Notification shown = shadowOf(notifications()).getNotification(NOTIFICATION_ID);
        assertNotNull(shown);
        assertEquals("New coverage data", shown.extras.getString(Notification.EXTRA_TEXT));
        // Posted on the channel NotificationHelper creates, and it opens the main screen
        assertNotNull(notifications().getNotificationChannel(shown.getChannelId()));
        assertEquals(Arxikh.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(workerRuns().isEmpty());

        receive(dataMessage());
        List<WorkInfo> runs = workerRuns();
        assertEquals(1, runs.size());
        // WorkManager may already have run it
        assertTrue(runs.get(0).getState().toString(), java.util.EnumSet.of(WorkInfo.State.ENQUEUED,
                WorkInfo.State.RUNNING, WorkInfo.State.SUCCEEDED).contains(runs.get(0).getState()));
    }

    @Test
    public void pushSettingOffOrNotificationsDeniedShowNothing() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.notification_push_key), false).commit();
        receive(notificationMessage("Hidden"));
        receive(dataMessage());
        assertNull(shadowOf(notifications()).getNotification(NOTIFICATION_ID));
        assertTrue(workerRuns().isEmpty());

        // Push on, but the user took back the notification permission
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.notification_push_key), true).commit();
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        receive(notificationMessage("Not allowed"));
        assertNull(shadowOf(notifications()).getNotification(NOTIFICATION_ID));
    }
}
