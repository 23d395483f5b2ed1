package com.melrotia.cellinfolite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.ActionMenuView;
import android.widget.ListPopupWindow;

import androidx.fragment.app.DialogFragment;

import com.pelmelix.activity.PermissionRequestActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowViewConfiguration;

import java.util.concurrent.TimeUnit;

import app.location.BackgroundLocationReminder;
import host.AppHost;

/**
 * The main screen's menu and reminders on a one-SIM phone (NR 219/10). The licence stand-in's
 * refusal has the activity finishing when setup() returns; where a finishing activity shows no
 * dialog the test begins behind the check: the started activity is taken back from finishing (the
 * stand-in unchanged), as one whose licence answer has not come yet.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHost.class)
public class MainMenuTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void oneSim() {
        System.setProperty("state", "src/test/resources/main/one-sim.json");
    }

    @AfterClass
    public static void noState() {
        System.clearProperty("state");
    }

    private Arxikh start(Intent intent) {
        Arxikh activity = Robolectric.buildActivity(Arxikh.class, intent).setup().get();
        // What the start opened (the permission flow, the licence refusal's warning) is not the menu's.
        shadowOf(app).clearNextStartedActivities();
        return activity;
    }

    private Arxikh start() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Behind the check: the started activity taken back from finishing, the stand-in unchanged. */
    private static void behindTheCheck(Arxikh activity) {
        shadowOf(activity).resetIsFinishing();
    }

    /** The menu key's shortcut to an item: the options menu is made and the item invoked. */
    private static void tap(Arxikh activity, int item) {
        assertTrue(activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, item, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * A 411 dp phone without a menu key: the bar shows above the tabs with the Settings icon, which
     * opens the settings for request 20, and its overflow reaches System info, which opens with its
     * Feedback button.
     */
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void withoutAMenuKeyTheActionBarReachesTheMenu() throws Exception {
        ShadowViewConfiguration.setHasPermanentMenuKey(false);
        Arxikh activity = start();
        behindTheCheck(activity);
        assertTrue(activity.getActionBar().isShowing());
        ActionMenuView bar = host.Start.find(activity.getWindow().getDecorView(), ActionMenuView.class);
        View settings = null;
        for (int i = 0; i < bar.getChildCount(); i++)
            if (activity.getString(R.string.global_settings).contentEquals(bar.getChildAt(i).getContentDescription())) settings = bar.getChildAt(i);
        settings.performClick();
        ShadowActivity.IntentForResult request;
        while ((request = shadowOf(activity).getNextStartedActivityForResult()) != null && request.requestCode != 20) ;
        assertEquals(com.melrotia.cellinfolite.activity.Rythmiseis.class.getName(), request.intent.getComponent().getClassName());

        // The overflow button, the bar's last view.
        assertTrue(bar.getChildAt(bar.getChildCount() - 1).performClick());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(bar.isOverflowMenuShowing());
        ListPopupWindow overflow = shadowOf(app).getLatestListPopupWindow();
        android.widget.ListView items = overflow.getListView();
        for (int i = 0; i < items.getCount(); i++)
            if (activity.getString(R.string.system_info).contentEquals(((android.view.MenuItem) items.getItemAtPosition(i)).getTitle()))
                assertTrue(overflow.performItemClick(i));
        DialogFragment info = null;
        for (int i = 0; i < 200 && info == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            info = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dq39");
        }
        AlertDialog shown = (AlertDialog) info.getDialog();
        assertTrue(shown.isShowing());
        assertEquals(activity.getString(R.string.feedback), shown.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void powerAsksFirstCancelStaysQuitExits() {
        Arxikh activity = start();
        behindTheCheck(activity);
        tap(activity, activity.first_item);
        AlertDialog ask = (AlertDialog) ((android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag("dA351")).getDialog();
        assertTrue(ask.isShowing());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(activity.isFinishing());
        assertFalse(ask.isShowing());

        tap(activity, activity.first_item);
        ask = (AlertDialog) ((android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag("dA351")).getDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Finishing with exiting set: onDestroy ends the process.
        assertTrue(activity.isFinishing());
        assertTrue(activity.exiting);
    }

    @Test
    public void fullVersionOpensTheFullAppsStorePage() {
        Arxikh activity = start();
        tap(activity, R.id.action_full_version);
        assertEquals("market://details?id=com.melrotia.cellinfo", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void theBackgroundLocationReminderReachesTheBackgroundStage() {
        // The reminder's notification opens the intent the app start scheduled it with.
        Arxikh activity = start(BackgroundLocationReminder.getPendingIntent());
        behindTheCheck(activity);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        DialogFragment reask = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("reask");
        assertTrue(reask.getDialog().isShowing());
        reask.getDialog().findViewById(R.id.allowAccessButton).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionRequestActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("PERMISSION_ACCESS_LOCATION_BACKGROUND", false));
    }
}
