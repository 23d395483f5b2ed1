package com.melrotia.cellinfolite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.telephony.CellIdentityWcdma;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.melrotia.cellinfolite.activity.Rythmiseis;
import com.pelmelix.activity.PermissionRequestActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import host.AppHost;

/**
 * The main activity's own scan and listeners on a two-SIM phone (SIM 1 LTE with two neighbours,
 * SIM 2 UMTS), begun behind the licence check: its stand-in refuses and the activity finishes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHost.class)
public class MainScreenScanTest {

    @BeforeClass
    public static void lteAndUmts() {
        System.setProperty("state", "src/test/resources/main/lte-umts.json");
    }

    @AfterClass
    public static void noState() {
        System.clearProperty("state");
    }

    private static Arxikh start() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Arxikh activity = Robolectric.buildActivity(Arxikh.class, launch).setup().get();
        assertTrue(activity.isFinishing());
        return activity;
    }

    /** One tick of the activity's scan (what RefreshCallback runs), to its end on the main thread. */
    static void tick(Arxikh activity) throws Exception {
        activity.cellDetail = null;
        activity.startCollecting();
        for (int i = 0; i < 200 && (activity.cellDetail == null || activity.collectRunning); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void aScanTickFillsTheHistoryAndTheScanRunsOnAfterARateChange() throws Exception {
        Arxikh activity = start();
        tick(activity);
        assertEquals("TAC: 5120, ECI: 137428993 | PCI: 311", activity.cellDetail);
        assertEquals("nPCI: 88 | 412", activity.neighbourDetail);
        // 2000 ms, the stored rate: 61 samples of history
        assertEquals(61, activity.primarySignal.length);
        assertEquals(-97, activity.primarySignal[0]);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The activity's own notification (notibarkey on): SIM 1's serving signal
        assertEquals("LTE -97 dBm", shadowOf(notifications).getNotification(activity.notifyId).extras.getCharSequence("android.text").toString());

        // The user picks 4 s in Settings and comes back.
        activity.openSettings();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        Rythmiseis screen = Robolectric.buildActivity(Rythmiseis.class, settings.intent).setup().get();
        PreferenceFragmentCompat page = (PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentById(R.id.fl_main_settings);
        page.findPreference(screen.getString(R.string.pref_header_general_key)).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        page = (PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentById(R.id.fl_main_settings);
        ListPreference rate = page.findPreference(screen.getString(R.string.update_rate_key));
        if (rate.callChangeListener("4000")) rate.setValue("4000");
        screen.finish();
        shadowOf(activity).receiveResult(settings.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

        tick(activity);
        assertEquals(31, activity.primarySignal.length);
        assertEquals(-97, activity.primarySignal[0]);
    }

    @Test
    public void thePermissionFlowsResultStartsTheSimListenersAndTheLocationReminder() throws Exception {
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Arxikh activity = start();

        // onResume opened the permission flow (request 204); everything is granted, so it ends at once.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        while (asked.requestCode != 204) asked = shadowOf(activity).getNextStartedActivityForResult();
        PermissionRequestActivity flow = Robolectric.buildActivity(PermissionRequestActivity.class, asked.intent).setup().get();
        assertTrue(flow.isFinishing());
        shadowOf(activity).receiveResult(asked.intent, shadowOf(flow).getResultCode(), shadowOf(flow).getResultIntent());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // SIM 2's listener hears its modem's serving cell.
        assertEquals(8745123, ((CellIdentityWcdma) activity.cellList.get(1).identity).getCid());
        AlertDialog reminder = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(reminder.isShowing());
        assertEquals(activity.getString(R.string.caution), shadowOf(reminder).getTitle().toString());
    }

    @Test
    public void thePermissionFlowOpensOnceThoughItsResultResumesTheScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<Arxikh> screen = Robolectric.buildActivity(Arxikh.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        Arxikh activity = screen.get();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        while (asked.requestCode != 204) asked = shadowOf(activity).getNextStartedActivityForResult();
        PermissionRequestActivity flow = Robolectric.buildActivity(PermissionRequestActivity.class, asked.intent).setup().get();
        // The flow covers the screen; its result comes back as the screen returns to the front.
        screen.pause();
        shadowOf(activity).receiveResult(asked.intent, shadowOf(flow).getResultCode(), shadowOf(flow).getResultIntent());
        screen.resume();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; )
            assertNotEquals(204, next.requestCode);
    }
}
