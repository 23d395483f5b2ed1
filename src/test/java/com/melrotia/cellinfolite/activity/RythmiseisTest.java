package com.melrotia.cellinfolite.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.DialogFragment;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreference;

import android.widget.ListView;

import app.cellinfo.CellInfoUtils;
import app.location.model.SignalMonitor;
import com.melrotia.cellinfolite.Arxikh;
import com.melrotia.cellinfolite.R;
import com.melrotia.cellinfolite.app.Global1;
import com.pelmelix.sdk.M2Sdk;

import events.PreferenceChangeEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import host.AppHost;

/**
 * Settings as the main screen's settings menu item starts them for request 20 (on a two-SIM phone,
 * SIM 1 LTE 226/05, SIM 2 UMTS 226/03): a list's choices, the SIM options, each page, the keys its changes are stored under (the ones the main
 * screen and its loaders read back when request 20's result comes), the events the main screen
 * and the map tab follow, the crowdsourcing switch's question and the About page's targets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHost.class)
public class RythmiseisTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<PreferenceChangeEvent> events = new ArrayList<>();
    private Rythmiseis activity;
    private ActivityController<Arxikh> main;
    private ShadowActivity.IntentForResult request;

    @BeforeClass
    public static void device() {
        System.setProperty("state", "src/test/resources/settings/dual-sim.json");
    }

    @AfterClass
    public static void noDevice() {
        System.clearProperty("state");
    }

    @Subscribe
    public void onPreferenceChange(PreferenceChangeEvent event) {
        events.add(event);
    }

    private void openSettings() {
        activity = Robolectric.buildActivity(Rythmiseis.class, new Intent(app, Rythmiseis.class)).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * The main screen as the launcher starts it, its menu's "Settings" tapped: the settings screen
     * opens for request 20 and the main screen stops, as on a phone.
     */
    private void openSettingsFromTheMainScreen() {
        main = Robolectric.buildActivity(Arxikh.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        MenuBuilder menu = new MenuBuilder(main.get());
        main.get().onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (app.getString(R.string.global_settings).contentEquals(menu.getItem(i).getTitle())) menu.performItemAction(menu.getItem(i), 0);
        while ((request = shadowOf(main.get()).getNextStartedActivityForResult()) != null && request.requestCode != 20) ;
        assertEquals(Rythmiseis.class.getName(), request.intent.getComponent().getClassName());
        main.pause().stop();
        activity = Robolectric.buildActivity(Rythmiseis.class, request.intent).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Back to the page list and out: the main screen comes back in Android's order. */
    private void backToTheMainScreen() {
        activity.onBackPressed();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        activity.onBackPressed();
        main.restart();
        shadowOf(main.get()).receiveResult(request.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        main.resume();
    }

    private PreferenceFragmentCompat page() {
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.fl_main_settings);
    }

    /** Taps the entry of the current page with the key of that string resource. */
    private void tap(int key) {
        page().findPreference(app.getString(key)).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private String toolbarTitle() {
        return ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString();
    }

    /** What a list's dialog does with the entry picked. */
    private static void choose(ListPreference list, String value) {
        if (list.callChangeListener(value)) list.setValue(value);
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static AlertDialog shownDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void eachPageOpensAndBackLeavesSettingsToTheMainScreen() {
        openSettings();
        assertEquals(app.getString(R.string.settings), toolbarTitle());
        int[][] pages = {
                {R.string.pref_header_general_key, R.string.pref_header_general},
                {R.string.pref_header_tabs_key, R.string.pref_header_tabs},
                {R.string.pref_header_appearance_key, R.string.pref_header_appearance},
                {R.string.pref_header_notifications_key, R.string.pref_header_notifications},
                {R.string.pref_header_meas_key, R.string.pref_header_meas},
                {R.string.pref_header_map_key, R.string.pref_header_map},
                {R.string.pref_header_graphs_key, R.string.pref_header_graphs},
                {R.string.pref_header_raw_key, R.string.pref_header_raw},
                {R.string.pref_header_wifi_key, R.string.pref_header_wifi},
                {R.string.pref_header_widget_key, R.string.pref_header_widget},
                {R.string.pref_header_db_key, R.string.pref_header_db},
                {R.string.pref_header_about_key, R.string.pref_header_about}};
        for (int[] each : pages) {
            tap(each[0]);
            assertFalse(page() instanceof Rythmiseis.HeaderPreferenceFragment);
            assertTrue(page().getPreferenceScreen().getPreferenceCount() > 0);
            assertEquals(app.getString(each[1]), toolbarTitle());
            activity.onBackPressed();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertTrue(page() instanceof Rythmiseis.HeaderPreferenceFragment);
            assertEquals(app.getString(R.string.settings), toolbarTitle());
        }
        // Back from the list of pages ends settings: the main screen gets request 20's result
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aListSettingTappedOpensItsChoicesAndTheEntryPickedIsStored() {
        openSettingsFromTheMainScreen();
        tap(R.string.pref_header_general_key);
        tap(R.string.update_rate_key);
        DialogFragment choices = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        ListView list = ((AlertDialog) choices.getDialog()).getListView();
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(choices.isAdded());
        assertEquals("10000", preferences().getString(app.getString(R.string.update_rate_key), null));
        assertEquals("10 s", page().findPreference(app.getString(R.string.update_rate_key)).getSummary());
    }

    @Test
    public void onATwoSimPhoneTheSimOptionsAndTheNavigationButtonsOptionAreEnabled() {
        openSettingsFromTheMainScreen();
        tap(R.string.pref_header_general_key);
        assertTrue(page().findPreference(app.getString(R.string.dualsim_key)).isEnabled());
        assertTrue(page().findPreference(app.getString(R.string.sim_mode_key)).isEnabled());
        activity.onBackPressed();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        tap(R.string.pref_header_appearance_key);
        assertTrue(page().findPreference(app.getString(R.string.soft_navbuttons_key)).isEnabled());
    }

    @Test
    public void theSignalNotificationSwitchedOnIsPostedByTheCellPoll() throws Exception {
        openSettingsFromTheMainScreen();
        tap(R.string.pref_header_notifications_key);
        tap(R.string.notification_topbar_key);
        backToTheMainScreen();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The background cell poll runs on its workers' threads and posts under its own id (the
        // activity's scan, when it ticks first, posts under another)
        int poll = SignalMonitor.getInstance().notificationIdPrimary;
        for (int i = 0; i < 200 && shadowOf(notifications).getNotification(poll) == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        assertTrue(shadowOf(notifications).getNotification(poll).extras.getCharSequence(Notification.EXTRA_TITLE)
                .toString().startsWith("SIM1 :: LTE: 2101-26542081"));
    }

    @Test
    public void changesAreStoredUnderTheKeysTheMainScreenReads() {
        openSettings();
        tap(R.string.pref_header_meas_key);
        ListPreference distance = page().findPreference(app.getString(R.string.min_meas_dis_key));
        String other = distance.getEntryValues()[distance.getEntryValues().length - 1].toString();
        choose(distance, other);
        // The main screen reads it back as a string ("minmdiskey"), and the list shows the entry
        assertEquals(other, preferences().getString("minmdiskey", null));
        assertEquals(distance.getEntries()[distance.getEntryValues().length - 1], distance.getSummary());
        // Switching to US units stores the US defaults in the keys the main screen reads
        choose((ListPreference) page().findPreference(app.getString(R.string.meas_system_key)), "1");
        assertEquals("1", preferences().getString("msyskey", null));
        assertEquals("0", preferences().getString("minmdiskey", null));
        assertEquals("100000", preferences().getString("maxlocakey", null));
        activity.onBackPressed();

        tap(R.string.pref_header_map_key);
        SeekBarPreference range = page().findPreference(app.getString(R.string.best_signal_range_key));
        if (range.callChangeListener(7)) range.setValue(7);
        // The best-signal range is read as an int ("bsrkey"); the title shows half steps
        assertEquals(7, preferences().getInt("bsrkey", -1));
        assertEquals(app.getString(R.string.best_signal_range, 4.0f), range.getTitle().toString());
        activity.onBackPressed();

        tap(R.string.pref_header_general_key);
        boolean screenOn = preferences().getBoolean("keepalonkey", true);
        tap(R.string.keep_scr_always_on_key);
        assertEquals(!screenOn, preferences().getBoolean("keepalonkey", screenOn));
    }

    @Test
    public void mapPrivacySwitchesReachTheMainScreenAndMapTabAsEvents() {
        EventBus.getDefault().register(this);
        try {
            // The main screen has saved its privacy file (it does once the intro is accepted)
            Bundle saved = new Bundle();
            saved.putBoolean("na2", false);
            saved.putBoolean("na3", false);
            CellInfoUtils.writeBundleFile(app, saved, app.getString(R.string.settings_privacy));
            openSettings();
            tap(R.string.pref_header_map_key);
            tap(R.string.map_save_local_logs_key);
            tap(R.string.map_agree_to_request_mls_key);

            assertEquals(2, events.size());
            assertEquals(app.getString(R.string.map_save_local_logs_key), events.get(0).key);
            assertEquals(true, events.get(0).value);
            assertEquals(app.getString(R.string.map_agree_to_request_mls_key), events.get(1).key);
            assertEquals(true, events.get(1).value);
            // Both are also kept in the privacy file the main screen restores at its start
            Bundle privacy = CellInfoUtils.readBundleFile(app, app.getString(R.string.settings_privacy));
            assertTrue(privacy.getBoolean("na2"));
            assertTrue(privacy.getBoolean("na3"));
        } finally {
            EventBus.getDefault().unregister(this);
        }
    }

    @Test
    public void turningCrowdsourcingOffAsksFirstAndOnDoesNot() {
        openSettings();
        tap(R.string.pref_header_general_key);
        SwitchPreference sharing = page().findPreference(app.getString(R.string.crowdsourceddatasharing_key));
        assertTrue(sharing.isChecked());

        // Off asks; keeping sharing leaves it on
        tap(R.string.crowdsourceddatasharing_key);
        AlertDialog question = shownDialog();
        assertTrue(question.isShowing());
        assertTrue(sharing.isChecked());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(sharing.isChecked());
        assertTrue(((Global1) app).isCrowdsourcedSharing());

        // Stopping turns it off, in the app too
        tap(R.string.crowdsourceddatasharing_key);
        question = shownDialog();
        question.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(sharing.isChecked());
        assertFalse(((Global1) app).isCrowdsourcedSharing());

        // On again needs no question
        ShadowDialog.reset();
        tap(R.string.crowdsourceddatasharing_key);
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(sharing.isChecked());
        assertTrue(((Global1) app).isCrowdsourcedSharing());
    }

    @Test
    public void leavingSettingsAppliesTheSharingChoiceToTheSdksCollection() {
        // The intro was accepted with sharing off
        preferences().edit().putBoolean(app.getString(R.string.shown_intro), true)
                .putBoolean(app.getString(R.string.crowdsourceddatasharing_key), false).commit();
        ActivityController<Rythmiseis> settings = Robolectric.buildActivity(Rythmiseis.class, new Intent(app, Rythmiseis.class)).setup();
        activity = settings.get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        tap(R.string.pref_header_general_key);

        tap(R.string.crowdsourceddatasharing_key);
        settings.pause();
        assertTrue(M2Sdk.isSubmittingData());

        settings.resume();
        tap(R.string.crowdsourceddatasharing_key);
        shownDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        settings.pause();
        assertFalse(M2Sdk.isSubmittingData());
    }

    @Test
    public void aboutActionsOpenTheStorePageEmailClipboardAndTexts() throws Exception {
        openSettings();
        tap(R.string.pref_header_about_key);

        tap(R.string.rate_key);
        DialogFragment rate = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dP1stBd");
        assertNotNull(rate);
        ((android.app.AlertDialog) rate.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getString(R.string.package_name), store.getDataString());

        tap(R.string.contactus_key);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        assertEquals(app.getString(R.string.emailaddress), email.getData().getSchemeSpecificPart());

        tap(R.string.m2_uuid_key);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(M2Sdk.getUuid(app), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        String[][] texts = {{"faq_key", "dP1stB", "faq.txt"}, {"licenses_key", "dP1st", "legal.txt"},
                {"ack_key", "dP1stz", "acknowledgements.txt"}, {"release_history_key", "dPup", "releases.txt"}};
        for (String[] text : texts) {
            tap(app.getResources().getIdentifier(text[0], "string", app.getPackageName()));
            DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(text[1]);
            assertNotNull(text[0], dialog);
            String shown = CellInfoUtils.readAssetText(app.getAssets(), text[2], "UTF-8");
            assertFalse(shown.isEmpty());
            assertTrue(text[0], dialog.getDialog().isShowing());
            dialog.dismiss();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
    }
}
