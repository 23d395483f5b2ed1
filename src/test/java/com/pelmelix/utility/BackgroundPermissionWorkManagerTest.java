package com.pelmelix.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.melrotia.cellinfolite.Arxikh;
import com.melrotia.cellinfolite.R;
import host.AppHost;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The background-location reminder: Global1's start (AppHost, on a device with fine but not
 * background location) schedules the reminder work; when its delay is over Android starts the
 * process again, Application first, and WorkManager runs the worker, which posts (or not) the
 * notification.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHost.class)
public class BackgroundPermissionWorkManagerTest {
    private Application app;

    @BeforeClass
    public static void device() {
        System.setProperty("state", "src/test/resources/app/device.json");
    }

    @AfterClass
    public static void noDevice() {
        System.clearProperty("state");
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * WorkManager times the 48 h delay with the wall clock, which Robolectric does not move; so
     * the work is started here, in the new process, as its scheduler starts it once the delay is over.
     */
    private void runScheduledWorkInNewProcess() throws Exception {
        assertEquals(WorkInfo.State.ENQUEUED, work().getState());
        AppHost.restart(app);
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
        runScheduledWorkInNewProcess();

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(nm).getNotification(1);
        assertNotNull(notification);
        assertEquals("Permissions", notification.getChannelId());
        assertNotNull(nm.getNotificationChannel("Permissions"));
        assertEquals(app.getString(R.string.mu_background_permission_notification_title),
                notification.extras.getString(Notification.EXTRA_TITLE));
        // It opens the main screen Global1 names, which asks again for background location
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Arxikh.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void postsNothingOnceBackgroundLocationWasGranted() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        runScheduledWorkInNewProcess();

        StringBuilder posted = new StringBuilder();
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            posted.append(n.getChannelId()).append(": ").append(n.extras.get(Notification.EXTRA_TITLE)).append('\n');
        }
        assertEquals(posted.toString(), 0, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }
}
