package com.pelmelix.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.melrotia.cellinfolite.R;
import com.pelmelix.activity.PermissionRequestActivity;
import com.pelmelix.sdk.SdkHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import app.location.BackgroundLocationReminder;

/**
 * The background-location reminder as Global1 schedules it: BackgroundLocationReminder enqueues
 * the worker, WorkManager runs it when its delay is over, and it posts (or not) the notification.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class BackgroundPermissionWorkManagerTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        SdkHost.newProcess();
        app = RuntimeEnvironment.getApplication();
        SdkHost.startProcess(app);
        // WorkManager's startup provider is the host's part; a new process starts without one.
        WorkManagerImpl.setDelegate(null);
        WorkManager.initialize(app, new Configuration.Builder().build());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        Intent reminder = new Intent(app, PermissionRequestActivity.class).putExtra("PERMISSION_ACCESS_LOCATION_BACKGROUND", true);
        BackgroundLocationReminder.scheduleBackgroundNotification(app, reminder,
                app.getString(R.string.mu_background_permission_notification_title),
                app.getString(R.string.mu_background_permission_notification_msg),
                app.getString(R.string.mu_background_permission_notification_channel_name),
                app.getString(R.string.mu_background_permission_notification_channel_desc));
    }

    /**
     * WorkManager times the 48 h delay with the wall clock, which Robolectric does not move; so
     * the work is started here as its scheduler starts it once the delay is over.
     */
    private void runScheduledWork() throws Exception {
        assertEquals(WorkInfo.State.ENQUEUED, work().getState());
        WorkManagerImpl.getInstance(app).startWork(work().getId().toString());
        for (int i = 0; i < 500 && work().getState() != WorkInfo.State.SUCCEEDED; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(WorkInfo.State.SUCCEEDED, work().getState());
    }

    private WorkInfo work() throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork("sendAndroid29UpdateNotification").get();
        assertEquals(1, infos.size());
        return infos.get(0);
    }

    @Test
    public void postsReminderWhenBackgroundLocationIsMissing() throws Exception {
        runScheduledWork();

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(nm).getNotification(1);
        assertNotNull(notification);
        assertEquals("Permissions", notification.getChannelId());
        assertNotNull(nm.getNotificationChannel("Permissions"));
        assertEquals(app.getString(R.string.mu_background_permission_notification_title),
                notification.extras.getString(Notification.EXTRA_TITLE));
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PermissionRequestActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("PERMISSION_ACCESS_LOCATION_BACKGROUND", false));
    }

    @Test
    public void postsNothingOnceBackgroundLocationWasGranted() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        runScheduledWork();

        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }
}
