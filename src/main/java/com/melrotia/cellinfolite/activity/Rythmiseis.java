/*
 * Hosts the app's settings screens. One activity swaps preference pages in and out of a single
 * container, starting from a header page whose entries each push a page onto the back stack.
 * Launch extras are copied into a private preferences file, and read back from it when they are
 * missing. The extras cover a soft-navigation flag, an orientation code, a signal count and a unit
 * system, and they end up in fields that the pages reach through the activity. A fragment
 * lifecycle callback, registered before the first page is committed, fills in list summaries on
 * each page. The activity also records the crowdsourced-sharing state on create and passes any
 * change to the application object on each pause.
 */
package com.melrotia.cellinfolite.activity;

import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.Preference.OnPreferenceChangeListener;
import androidx.preference.Preference.OnPreferenceClickListener;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreference;

import events.PreferenceChangeEvent;

import org.greenrobot.eventbus.EventBus;

import app.cellinfo.CellInfoUtils;
import app.dialog.StoreDialog;
import app.dialog.TextDialog;
import app.location.model.SignalMonitor;

import com.pelmelix.activity.PermissionRequestActivity;
import com.pelmelix.sdk.M2Sdk;
import com.pelmelix.utility.widget.FitTextView;
import com.melrotia.cellinfolite.R;
import com.melrotia.cellinfolite.app.Global1;
import com.melrotia.cellinfolite.utility.PermissionChecker;

import java.util.HashMap;
import java.util.Map;

import app.chart.AnalyticsTracker;

/**
 * The page classes are static and several of them cast getActivity() to Rythmiseis to read its
 * fields or call its helpers, so those pages must be hosted by this activity.
 */
public class Rythmiseis extends AppCompatActivity {

    // Shows the chosen entry (or the raw value) as the summary of a preference
    private static Preference.OnPreferenceChangeListener bindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {

            // For a list, the stored value is mapped back to its visible entry. A value that is
            // not among the entry values gives index -1 and clears the summary. This includes the
            // text "null" that String.valueOf produces for a list with no value yet.
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                int index = listPreference.findIndexOfValue(stringValue);

                preference
                        .setSummary(index >= 0 ? listPreference.getEntries()[index] : null);

            } else {
                preference.setSummary(stringValue);
            }

            // Returning true lets the preference save the new value; this listener never vetoes a
            // change.
            return true;
        }
    };

    // Attaches the summary listener to each list of a page that has no change listener of its own,
    // and shows its current entry
    private static void bindListSummaries(PreferenceGroup group) {
        // Walks the tree depth first, recursing into categories and nested screens, so lists at
        // any depth are reached.
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            if (preference instanceof PreferenceGroup) {
                bindListSummaries((PreferenceGroup) preference);
            } else if (preference instanceof ListPreference && preference.getOnPreferenceChangeListener() == null) {
                // Lists that already have a listener are skipped, which leaves page-specific
                // handlers such as the unit system list in charge of their own summary. The direct
                // call shows the current entry at once instead of waiting for the first change.
                preference.setOnPreferenceChangeListener(bindPreferenceSummaryToValueListener);
                bindPreferenceSummaryToValueListener.onPreferenceChange(preference, String.valueOf(((ListPreference) preference).getValue()));
            }
        }
    }

    /**
     * Comes from launch extra v1 or its stored copy and is read through isSoftNavEnabled. The
     * appearance page disables its soft navigation option while this is true, which is the
     * default.
     */
    boolean tabsEnabled = true;

    /**
     * Becomes the summary of the release history entry on the about page; it stays empty when the
     * package lookup in onCreate throws.
     */
    CharSequence versionLabel;

    // 0 is metric
    // 1 is US
    int tabsSetting;

    /**
     * Orientation code from launch extra v2 or its stored copy, handed to applyOrientation near
     * the end of onCreate.
     */
    int sortOrder = 1;

    /**
     * Count from launch extra v3 or its stored copy; hasMultipleSims is true only when it is above
     * 1.
     */
    int signalCount = 1;

    boolean flagE = false;

    int sdkVersion = Build.VERSION.SDK_INT;

    /**
     * Sharing state seen at the last create or pause; onPause compares the live state against it
     * so that setDataCollection runs only after a real change.
     */
    boolean sharingEnabled;

    /**
     * Chooses which title onBackPressed restores: the general page title while true, the plain
     * settings title otherwise.
     */
    boolean generalPageOpen;

    /**
     * Set only when the launch extras carry goToTabSettings as true; the header page reads it
     * through isOpenTabs while building itself.
     */
    private boolean openTabs = false;
    /**
     * The empty default means no toast: the header page shows the activate-tab toast only for a
     * non-empty name.
     */
    private String reactiveTabName = "";

    /**
     * Filled in onCreate; a lookup that throws leaves it null.
     */
    PackageInfo packageInfo;
    /**
     * Shared tracker instance obtained in onCreate and used for the events logged there.
     */
    private AnalyticsTracker analytics;

    // Opens an e-mail chooser addressed to the support address
    private static void sendFeedbackEmail(Rythmiseis context, String version, String uuid) {
        // The version in the subject comes from the package manager; when the lookup throws or
        // returns null, the fixed fallback string is used.
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception ignore) {
        }
        String appVersion = "3.03.03";
        if (packageInfo != null) {
            appVersion = packageInfo.versionName;
        }
        @SuppressWarnings("deprecation")
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                context.getResources().getString(R.string.mailto), context.getResources().getString(R.string.emailaddress), null));
        // The subject is the app name, then the version in brackets, then the version argument
        // appended as is. The about page passes empty strings, so with app name X and version name
        // 4.1 the subject reads "X (v.4.1)" and the body is empty.
        String subject = context.getResources().getString(R.string.app_name) + " (v." + appVersion + ")" + version;

        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, uuid);
        // If starting the chooser throws ActivityNotFoundException, a short no-email-clients toast
        // is shown instead.
        try {
            context.startActivity(Intent.createChooser(sendIntent, context.getResources().getString(R.string.send_email)));
        } catch (android.content.ActivityNotFoundException e) {
            context.showToast(R.string.no_email_clients, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Pushes the general page over whatever the container shows and records the step on the back
     * stack, so back returns to the previous page; then sets the general title.
     */
    private void openDataSharingSettings() {
        GeneralPreferenceFragment fragment = new GeneralPreferenceFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fl_main_settings, fragment);
        transaction.addToBackStack(null);
        transaction.commit();

        setToolbarTitle(getString(R.string.pref_header_general));
    }

    /**
     * Builds the same transaction as openDataSharingSettings: a new general page replaces the
     * container content and the step goes on the back stack.
     */
    private void openGeneralSettings() {
        GeneralPreferenceFragment fragment = new GeneralPreferenceFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fl_main_settings, fragment);
        transaction.addToBackStack(null);
        transaction.commit();

        setToolbarTitle(getString(R.string.pref_header_general));
    }

    /**
     * Called once, from onCreate, with the sortOrder field. Case 0 requests portrait directly.
     * Cases 1 and 2 have empty blocks without break and fall through into default, which also
     * requests portrait. So every code, known or not, ends in a portrait request.
     */
    private void applyOrientation(int sortOrder) {

        switch (sortOrder) {

            case 0:

                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;

            case 1: {

            }
            case 2: {

            }
            default: {

                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    @Override
    public void onBackPressed() {

        // The super call pops the top page off the back stack, or finishes the activity when the
        // stack is empty, before the title below is chosen.
        super.onBackPressed();

        // A true flag is consumed here, so the next back press falls to the settings title.
        if (generalPageOpen) {

            setToolbarTitle(getString(R.string.pref_header_general));
            generalPageOpen = false;

        } else {

            /*
              if not generalpage, understand that we are in header page so change as a result the setToolbarTitle
             */
            setToolbarTitle(getString(R.string.settings));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout must supply the toolbar, the toolbar_title view and the fl_main_settings
        // container, which setToolbarTitle and every page transaction look up.
        setContentView(R.layout.activity_settings);

        setToolbarTitle(getString(R.string.settings));

        // Every page's lists show their chosen entry as their summary.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
                // Only preference pages are bound. Their screens already exist here because each
                // page loads its XML during its own onCreate, and this callback fires once that
                // has completed.
                if (f instanceof PreferenceFragmentCompat) {
                    bindListSummaries(((PreferenceFragmentCompat) f).getPreferenceScreen());
                }
            }
        }, false);
        // The callback above is registered before this first commit, so the header page's lists
        // are bound as well. This transaction is not put on the back stack, so back from the
        // header finishes the activity.
        HeaderPreferenceFragment fragment = new HeaderPreferenceFragment();
        // commit only schedules the transaction. The header's onCreatePreferences therefore runs
        // after the rest of this method has already set openTabs and reactiveTabName from the
        // extras.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fl_main_settings, fragment).commit();

        // Logs settings_menu each time the activity is created, before the extras are examined.
        analytics = AnalyticsTracker.getInstance(this);
        analytics.logEvent("settings_menu", null);

        // When the activity is launched without any extras, this whole block is skipped: nothing
        // is stored or read back, and the fields keep their declared defaults.
        Bundle parameters = getIntent().getExtras();

        if (parameters != null) {

            // values from the intent are stored; missing ones are read back from the stored copy
            SharedPreferences stateSharedPreferences = this
                    .getSharedPreferences("prefs_local1", Context.MODE_PRIVATE);

            // Each of v1 to v4 follows the same pattern. A key in the intent overwrites the stored
            // copy, a missing key falls back to the stored copy, and if both are absent the field
            // default stays. Example: launched once with v3=2 and later with only v1, signalCount
            // is still 2.
            if (parameters.containsKey("v1")) {

                tabsEnabled = parameters.getBoolean("v1");
                stateSharedPreferences.edit().putBoolean("v1", tabsEnabled).apply();
            } else {

                if (stateSharedPreferences.contains("v1")) {

                    tabsEnabled = stateSharedPreferences.getBoolean("v1", true);
                }
            }

            if (parameters.containsKey("v2")) {

                sortOrder = parameters.getInt("v2");
                stateSharedPreferences.edit().putInt("v2", sortOrder).apply();
            } else {

                if (stateSharedPreferences.contains("v2")) {

                    // The default passed to getInt is not reached here, because contains was
                    // checked first; the same holds for the other three keys.
                    sortOrder = stateSharedPreferences.getInt("v2", Configuration.ORIENTATION_PORTRAIT);
                }
            }

            if (parameters.containsKey("v3")) {

                signalCount = parameters.getInt("v3");
                stateSharedPreferences.edit().putInt("v3", signalCount).apply();
            } else {

                if (stateSharedPreferences.contains("v3")) {

                    signalCount = stateSharedPreferences.getInt("v3", 1);
                }
            }

            if (parameters.containsKey("v4")) {

                tabsSetting = parameters.getInt("v4");
                stateSharedPreferences.edit().putInt("v4", tabsSetting).apply();
            } else {

                if (stateSharedPreferences.contains("v4")) {

                    tabsSetting = stateSharedPreferences.getInt("v4", 0);
                }
            }

            // This transaction is committed after the header one, so the general page sits above
            // the header and back returns to the header.
            if (parameters != null && parameters.containsKey("openDataSharingSettings")) {

                openDataSharingSettings();
            }

            if (parameters != null && parameters.containsKey("openGeneralSettings")) {

                openGeneralSettings();
            }

            /*
              the header page then opens the tabs settings and names the tab in reactiveTabName
             */
            if (parameters != null && parameters.containsKey("goToTabSettings")) {

                // Only a true value sets the field; false or an absent key leaves openTabs false.
                boolean openTabs = parameters.getBoolean("goToTabSettings");

                if (openTabs) {

                    this.openTabs = true;
                }
            }

            if (parameters != null && parameters.containsKey("reactiveTabName")) {

                // Shown in a toast by the header page, but only when openTabs is also set.
                reactiveTabName = parameters.getString("reactiveTabName");
            }

            // Only logs that settings was opened from a widget; the value stored under the key is
            // not read.
            if (parameters != null && parameters.containsKey("widgetToSettings")) {

                analytics.logEvent("open_settings_widget", null);

            }
        }

        // Runs whether or not extras were present, using the default code 1 when nothing supplied
        // v2.
        applyOrientation(sortOrder);

        // remembered so that onPause can tell whether sharing was toggled
        sharingEnabled = ((Global1) getApplication()).isCrowdsourcedSharing();

        // Reset on every create, so the first back press after launch restores the plain settings
        // title unless a page sets the flag.
        generalPageOpen = false;

        versionLabel = "";

        // Any failure of the package lookup is swallowed and leaves versionLabel empty; with
        // version name 4.1, versionLabel becomes "Release 4.1".
        try {

            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

            if (packageInfo != null) {

                versionLabel = "Release " + packageInfo.versionName;
            }

        } catch (Exception ignore) {

        }
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {

        super.onSaveInstanceState(state);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // Home in the toolbar is handled exactly like the back key, popping one page or finishing
        // the activity.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        final Global1 application = (Global1) getApplication();
        // Compares the application's live sharing state with the state seen at create or at the
        // last pause. Example: sharing was on at create and the general page switched it off, so
        // this pause calls setDataCollection(false) once, and later pauses do nothing until the
        // state changes again.
        final boolean v1 = application.isCrowdsourcedSharing();
        if (sharingEnabled != v1) {
            application.setDataCollection(v1);

        }

        // Stored even when unchanged, so each pause compares against the most recent state.
        sharingEnabled = v1;
    }

    /**
     * Opens the system settings root; if starting it throws, a short problem toast is shown
     * instead.
     */
    public void openSystemSettings() {

        Intent intent;

        try {

            intent = new Intent(android.provider.Settings.ACTION_SETTINGS);

            startActivity(intent);

        } catch (Exception e) {

            showToast(R.string.problem, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Tries three screens in turn, from the roaming page to the wireless page to the settings
     * root, each only if starting the previous one threw; the device-problem toast appears only
     * when all three fail.
     */
    void openRoamingSettings() {

        Intent intent;

        try {

            intent = new Intent(

                    android.provider.Settings.ACTION_DATA_ROAMING_SETTINGS);

            startActivity(intent);

        } catch (Exception e) {

            try {

                intent = new Intent(

                        android.provider.Settings.ACTION_WIRELESS_SETTINGS);

                startActivity(intent);

            } catch (Exception e1) {

                try {

                    intent = new Intent(

                            android.provider.Settings.ACTION_SETTINGS);

                    startActivity(intent);

                } catch (Exception e2) {

                    showToast(R.string.device_problem, Toast.LENGTH_SHORT);
                }
            }
        }
    }

    /**
     * Re-binds the toolbar as the action bar on every call and enables up navigation, which
     * onOptionsItemSelected turns into a back press.
     */
    public void setToolbarTitle(String title) {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The toolbar's own title is always set to the settings string, while the title passed in
        // goes into the toolbar_title view.
        toolbar.setTitle(getString(R.string.settings));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FitTextView fitTextView = (FitTextView) toolbar.findViewById(R.id.toolbar_title);
        fitTextView.setText(title);
    }

    /**
     * The resource id and duration are passed straight to Toast; nothing is shown when the
     * application context is null.
     */
    public void showToast(int sstr, int sfar) {

        if (this.getApplicationContext() != null) {

            Toast.makeText(this.getApplicationContext(), sstr, sfar).show();
        }
    }

    /**
     * General preferences page.
     */
    public static class GeneralPreferenceFragment extends PreferenceFragmentCompat {

        /**
         * Left empty because this page loads its XML in onCreate, after super.onCreate has set up
         * the preference manager.
         */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String s) {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);
            // Every findPreference below expects its key in pref_general; a missing key makes the
            // chained call throw NullPointerException.
            addPreferencesFromResource(R.xml.pref_general);
            setHasOptionsMenu(true);
            AnalyticsTracker analytics = AnalyticsTracker.getInstance(getActivity().getApplicationContext());
            analytics.logEvent("settings_general", null);

            // The dual SIM option is enabled only when getMaxSubscriptionCount returns more than
            // 1. The SIM mode option instead depends on the signal count the activity received at
            // launch.
            final SignalMonitor sm = SignalMonitor.getInstance();

            getPreferenceScreen()
                    .findPreference(getString(R.string.dualsim_key))
                    .setEnabled(

                            sm.getMaxSubscriptionCount(getActivity()) > 1);

            // Example: launched with v3=1 or without v3, hasMultipleSims is false and the SIM mode
            // option is greyed out.
            getPreferenceScreen()
                    .findPreference(getString(R.string.sim_mode_key))
                    .setEnabled(((Rythmiseis) getActivity()).hasMultipleSims());

            // Delegates to the activity's three-step fallback for roaming settings.
            findPreference(getString(R.string.system_network_settings_key))

                    .setOnPreferenceClickListener(

                            new Preference.OnPreferenceClickListener() {

                                @Override
                                public boolean onPreferenceClick(Preference arg0) {

                                    ((Rythmiseis) getActivity()).openRoamingSettings();

                                    return true;
                                }
                            });

            // Delegates to the activity, which shows a toast if the settings root cannot be
            // started.
            findPreference(getString(R.string.system_settings_key))

                    .setOnPreferenceClickListener(

                            new Preference.OnPreferenceClickListener() {

                                @Override
                                public boolean onPreferenceClick(Preference preference) {

                                    ((Rythmiseis) getActivity()).openSystemSettings();

                                    return true;
                                }
                            });

            // switching sharing off asks first; switching it on is applied at once
            final SwitchPreference crowdsourcedSwitch = (SwitchPreference) findPreference(getString(R.string.crowdsourceddatasharing_key));

            crowdsourcedSwitch.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    // A change listener runs before the switch takes its new value, so isChecked
                    // gives the state being left behind: true here means the user is turning
                    // sharing off.
                    Log.i("Pref", "Click - " + crowdsourcedSwitch.isChecked());

                    if (crowdsourcedSwitch.isChecked()) {

                        // The dialog repeats the sharing summary as its message and offers two
                        // buttons: keep and stop.
                        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Dialog);
                        builder.setMessage(R.string.crowdsourceddatasharing_summary)
                                .setTitle(R.string.crowdsourceddatasharing);

                        builder.setPositiveButton(getString(R.string.keep_sharing),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                        // setChecked saves the value on its own, so the switch
                                        // stays on even though this listener vetoed the toggle.
                                        crowdsourcedSwitch.setChecked(true);

                                        Bundle parameters = new Bundle();
                                        parameters.putBoolean("accepted_state", true);
                                        analytics.logEvent("settings_general_crowdsource_yes", parameters);
                                    }
                                }

                        );

                        builder.setNeutralButton(getString(R.string.stop_sharing),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Turns the switch off and tells the application. The
                                        // activity's onPause later notices the changed state and
                                        // calls setDataCollection(false).
                                        crowdsourcedSwitch.setChecked(false);

                                        Bundle parameters = new Bundle();
                                        parameters.putBoolean("accepted_state", false);
                                        analytics.logEvent("settings_general_crowdsource_no", parameters);

                                        Global1.instance.setCrowdsourcedSharing(false);
                                    }
                                });

                        // There is no negative button. If the dialog is dismissed without pressing
                        // a button, neither handler runs and both the switch and sharing stay on.
                        final AlertDialog d = builder.create();
                        d.show();

                        // Returning false vetoes the toggle, so nothing changes until one of the
                        // dialog buttons is pressed.
                        return false;

                    } else {

                        // Turning sharing on needs no confirmation: it is logged as accepted,
                        // stored in the application, and the toggle is allowed.
                        Bundle parameters = new Bundle();
                        parameters.putBoolean("accepted_state", true);
                        analytics.logEvent("settings_general_crowdsource_yes", parameters);

                        Global1.instance.setCrowdsourcedSharing(true);

                        return true;
                    }
                }
            });
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {

            final int id = item.getItemId();

            // Home is consumed without any action here, unlike the other pages that handle it by
            // starting a new settings activity.
            if (id == android.R.id.home) {

                return true;
            }

            return super.onOptionsItemSelected(item);

        }
    }

    /**
     * Top-level list of the settings pages.
     */
    public static class HeaderPreferenceFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle bundle, String s) {
            // Unlike the other pages, the header builds its screen in onCreatePreferences with the
            // root key it is given.
            setPreferencesFromResource(R.xml.main_preferences, s);

            // Captured once for all the click listeners below, each of which sets its title on
            // this activity.
            final Rythmiseis activity = (Rythmiseis) getActivity();

            // opened with goToTabSettings: go straight to the tabs page
            if (Rythmiseis.isOpenTabs(activity)) {

                // The tabs page is pushed while the header is being built, with the header below
                // it on the back stack, so back returns to the header.
                TabsPreferenceFragment fragment = new TabsPreferenceFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.fl_main_settings, fragment);
                transaction.addToBackStack(null);
                transaction.commit();

                activity.setToolbarTitle(getString(R.string.pref_header_tabs));
                // The toast names the tab only when the launch extras supplied a non-empty name.
                if (!Rythmiseis.getReactiveTabName(activity).equals("")) {

                    Toast.makeText(getContext(), getString(R.string.activate_tab_toast, Rythmiseis.getReactiveTabName(activity)), Toast.LENGTH_LONG).show();
                }
            }

            // Every entry below follows the same pattern. It replaces the container with a new
            // page, adds the step to the back stack so back returns here, and sets the matching
            // toolbar title.
            findPreference(getString(R.string.pref_header_general_key)).setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    GeneralPreferenceFragment fragment = new GeneralPreferenceFragment();
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.fl_main_settings, fragment);
                    transaction.addToBackStack(null);
                    transaction.commit();

                    activity.setToolbarTitle(getString(R.string.pref_header_general));

                    return true;
                }
            });

            findPreference(getString(R.string.pref_header_wifi_key)).setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    WifiPreferenceFragment fragment = new WifiPreferenceFragment();
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.fl_main_settings, fragment);
                    transaction.addToBackStack(null);
                    transaction.commit();

                    activity.setToolbarTitle(getString(R.string.pref_header_wifi));

                    return true;
                }
            });

            findPreference(getString(R.string.pref_header_widget_key)).setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    WidgetPreferenceFragment fragment = new WidgetPreferenceFragment();
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.fl_main_settings, fragment);
                    transaction.addToBackStack(null);
                    transaction.commit();

                    activity.setToolbarTitle(getString(R.string.pref_header_widget));

                    return true;
                }
            });

            findPreference(getString(R.string.pref_header_meas_key)).setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    MeasPreferenceFragment fragment = new MeasPreferenceFragment();
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.fl_main_settings, fragment);
                    transaction.addToBackStack(null);
                    transaction.commit();

                    activity.setToolbarTitle(getString(R.string.pref_header_meas));

                    return true;
                }
            });

            findPreference(getString(R.string.pref_header_db_key)).setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    DBPreferenceFragment fragment = new DBPreferenceFragment();
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.fl_main_settings, fragment);
                    transaction.addToBackStack(null);
                    transaction.commit();

                    activity.setToolbarTitle(getString(R.string.pref_header_db));

                    return true;
                }
            });

            // The graphs entry opens the wireless systems page.
            findPreference(getString(R.string.pref_header_graphs_key)).setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    WirelessSysPreferenceFragment fragment = new WirelessSysPreferenceFragment();
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.fl_main_settings, fragment);
                    transaction.addToBackStack(null);
                    transaction.commit();

                    activity.setToolbarTitle(getString(R.string.pref_header_graphs));

                    return true;
                }
            });

            findPreference(getString(R.string.pref_header_raw_key)).setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    RawPreferenceFragment fragment = new RawPreferenceFragment();
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.fl_main_settings, fragment);
                    transaction.addToBackStack(null);
                    transaction.commit();

                    activity.setToolbarTitle(getString(R.string.pref_header_raw));

                    return true;
                }
            });

            findPreference(getString(R.string.pref_header_map_key)).setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    MapPreferenceFragment fragment = new MapPreferenceFragment();
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.fl_main_settings, fragment);
                    transaction.addToBackStack(null);
                    transaction.commit();

                    activity.setToolbarTitle(getString(R.string.pref_header_map));

                    return true;
                }
            });

            // The same tabs page that the goToTabSettings launch extra opens directly.
            findPreference(getString(R.string.pref_header_tabs_key)).setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    TabsPreferenceFragment fragment = new TabsPreferenceFragment();
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.fl_main_settings, fragment);
                    transaction.addToBackStack(null);
                    transaction.commit();

                    activity.setToolbarTitle(getString(R.string.pref_header_tabs));

                    return true;
                }
            });

            findPreference(getString(R.string.pref_header_appearance_key)).setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    AppearancePreferenceFragment fragment = new AppearancePreferenceFragment();
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.fl_main_settings, fragment);
                    transaction.addToBackStack(null);
                    transaction.commit();

                    activity.setToolbarTitle(getString(R.string.pref_header_appearance));

                    return true;
                }
            });

            findPreference(getString(R.string.pref_header_notifications_key)).setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    NotificationPreferenceFragment fragment = new NotificationPreferenceFragment();
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.fl_main_settings, fragment);
                    transaction.addToBackStack(null);
                    transaction.commit();

                    activity.setToolbarTitle(getString(R.string.pref_header_notifications));

                    return true;
                }
            });

            // Last entry; the about page carries the version label the activity built in onCreate.
            findPreference(getString(R.string.pref_header_about_key)).setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    AboutPreferenceFragment fragment = new AboutPreferenceFragment();
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.fl_main_settings, fragment);
                    transaction.addToBackStack(null);
                    transaction.commit();

                    activity.setToolbarTitle(getString(R.string.pref_header_about));

                    return true;
                }
            });
        }
    }

    /**
     * Notification preferences page.
     */
    public static class NotificationPreferenceFragment extends PreferenceFragmentCompat {

        /**
         * Kept as fields so that onResume can clear the three switches when notification
         * permission is missing.
         */
        SwitchPreference topbarSwitch;
        SwitchPreference oreoSoundSwitch;
        SwitchPreference pushSwitch;
        /**
         * Entries that open the system's notification pages instead of holding a value.
         */
        Preference signalChannelPref;
        Preference pushChannelPref;

        /**
         * Sets updateFlag on the SignalMonitor instance, then starts the permission flow
         * (PermissionRequestActivity) with PERMISSION_NOTIFICATION set to true.
         */
        private void requestNotificationAccess() {

            SignalMonitor.getInstance().updateFlag = true;

            Bundle bundle = new Bundle();
            bundle.putBoolean("PERMISSION_NOTIFICATION", true);
            startActivity(new Intent(getContext(), PermissionRequestActivity.class).putExtras(bundle));
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Every key looked up below must exist in pref_notification; a missing key makes the
            // listener setup throw NullPointerException.
            addPreferencesFromResource(R.xml.pref_notification);
            setHasOptionsMenu(true);
            final AnalyticsTracker analytics = AnalyticsTracker.getInstance(getActivity().getApplicationContext());
            analytics.logEvent("settings_notifications", null);

            // the sound switch is only enabled on Android 8.0 and later
            final boolean isMoreThanOreo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
            topbarSwitch = (SwitchPreference) findPreference(getString(R.string.notification_topbar_key));
            oreoSoundSwitch = (SwitchPreference) findPreference(getString(R.string.notification_oreo_sound_key));
            pushSwitch = (SwitchPreference) findPreference(getString(R.string.notification_push_key));

            signalChannelPref = (Preference) findPreference(getString(R.string.signal_state_channel_key));
            pushChannelPref = (Preference) findPreference(getString(R.string.push_notif_channel_key));


            oreoSoundSwitch.setEnabled(isMoreThanOreo);

            // Each of the three switches starts the permission flow when clicked without
            // notification permission, and keeps its new value either way.
            pushSwitch.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    if (!PermissionChecker.getInstance().getNotificationPermission(getContext())) {
                        requestNotificationAccess();
                    }

                    // By the time a click listener runs, the switch has already toggled, so
                    // isChecked gives the new state and the logged event matches what the user
                    // chose.
                    if (pushSwitch.isChecked()) {
                        analytics.logEvent("settings_notif_push_pref_on", null);
                    } else {
                        analytics.logEvent("settings_notif_push_pref_off", null);
                    }

                    return true;
                }
            });

            // Only requests permission when needed; the switch value is saved by the preference
            // itself.
            topbarSwitch.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    if (!PermissionChecker.getInstance().getNotificationPermission(getContext())) {
                        requestNotificationAccess();
                    }

                    return true;
                }
            });

            oreoSoundSwitch.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    if (!PermissionChecker.getInstance().getNotificationPermission(getContext())) {
                        requestNotificationAccess();
                    }

                    return true;
                }
            });

            // Opens the system notification settings, so the user can change channel behaviour
            // outside the app.
            signalChannelPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    Intent intent;
                    Log.v("sammm", "" + PermissionChecker.getInstance().getNotificationPermission(getContext()));

                    // Without permission, the app-level notification page opens; with permission,
                    // the page for the channel whose id is given in the extra opens. Both pages
                    // are named by the package_name string and started as new tasks.
                    if (!PermissionChecker.getInstance().getNotificationPermission(getContext())) {

                        //open app level notification settings
                        intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .putExtra("android.provider.extra.APP_PACKAGE", getString(R.string.package_name));

                    } else {

                        //open specific notification channel settings
                        intent = new Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS")
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .putExtra("android.provider.extra.APP_PACKAGE", getString(R.string.package_name))
                                .putExtra("android.provider.extra.CHANNEL_ID", "NetworkCellChannel1");

                    }

                    // Runs for both branches; the intent carries FLAG_ACTIVITY_NEW_TASK.
                    startActivity(intent);
                    return true;
                }
            });

            pushChannelPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    Intent intent;

                    // Makes the same permission-based choice as the signal channel entry, but
                    // passes the second channel id string.
                    if (!PermissionChecker.getInstance().getNotificationPermission(getContext())) {

                        intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .putExtra("android.provider.extra.APP_PACKAGE", getString(R.string.package_name));

                    } else {

                        intent = new Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS")
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .putExtra("android.provider.extra.APP_PACKAGE", getString(R.string.package_name))
                                .putExtra("android.provider.extra.CHANNEL_ID", "clevertap_channel_id");
                    }

                    startActivity(intent);
                    return true;
                }
            });
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {

            final int id = item.getItemId();

            // Home starts a new Rythmiseis with no extras, so its onCreate skips the extras block
            // and shows the header page.
            if (id == android.R.id.home) {

                Intent intent = new Intent(getActivity(), Rythmiseis.class);
                startActivity(intent);
                return true;
            }

            return super.onOptionsItemSelected(item);
        }

        // clear the switches while notifications are not permitted
        @Override
        public void onResume() {
            super.onResume();

            // After returning from the permission flow or system settings without permission, all
            // three switches are shown off. With permission, their saved values stay.
            if (!PermissionChecker.getInstance().getNotificationPermission(getContext())) {

                topbarSwitch.setChecked(false);
                oreoSoundSwitch.setChecked(false);
                pushSwitch.setChecked(false);
            }
        }

        /**
         * Empty; the page XML was already loaded in onCreate.
         */
        @Override
        public void onCreatePreferences(Bundle bundle, String s) {
        }
    }

    /**
     * Appearance preferences page.
     */
    public static class AppearancePreferenceFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_appearance);
            setHasOptionsMenu(true);
            final AnalyticsTracker analytics = AnalyticsTracker.getInstance(getActivity().getApplicationContext());
            analytics.logEvent("settings_appearance", null);

            // tabsEnabled defaults to true, so the soft navigation option is disabled unless
            // launch extra v1, or its stored copy, is false.
            boolean softNavButtonsEnabled = ((Rythmiseis) getActivity()).isSoftNavEnabled();
            getPreferenceScreen()
                    .findPreference(getString(R.string.soft_navbuttons_key))
                    .setEnabled(!softNavButtonsEnabled);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {

            final int id = item.getItemId();

            if (id == android.R.id.home) {

                Intent intent = new Intent(getActivity(), Rythmiseis.class);
                startActivity(intent);
                return true;
            }

            return super.onOptionsItemSelected(item);
        }

        @Override
        public void onCreatePreferences(Bundle bundle, String s) {
        }
    }

    /**
     * Wireless systems preferences page.
     */
    public static class WirelessSysPreferenceFragment extends PreferenceFragmentCompat {

        /**
         * Only loads its XML and logs the visit; its lists get their summaries from the activity's
         * lifecycle callback.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_wireless_systems);
            setHasOptionsMenu(true);
            AnalyticsTracker analytics = AnalyticsTracker.getInstance(getActivity().getApplicationContext());
            analytics.logEvent("settings_wireless_systems", null);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {

            final int id = item.getItemId();

            if (id == android.R.id.home) {

                Intent intent = new Intent(getActivity(), Rythmiseis.class);
                startActivity(intent);
                return true;
            }

            return super.onOptionsItemSelected(item);
        }

        @Override
        public void onCreatePreferences(Bundle bundle, String s) {
        }

        @Override
        public void onResume() {
            super.onResume();
        }
    }

    /**
     * Measurement preferences page.
     */
    public static class MeasPreferenceFragment extends PreferenceFragmentCompat {
        // Switches the distance and accuracy choices between metric (0) and US units; resets the values when asked
        private void updateUnitEntries(String systemString, boolean turnedOn) {

            // Both lists must exist in pref_measurements for the array swap below.
            final ListPreference mis = (ListPreference) findPreference(getString(R.string.min_meas_dis_key));
            final ListPreference mls = (ListPreference) findPreference(getString(R.string.max_loc_acc_key));

            // Example: systemString "0" selects the metric arrays, while "1" or any other number
            // selects the US arrays; text that is not a number makes Integer.valueOf throw
            // NumberFormatException.
            if ((Integer.valueOf(systemString) == 0)) {

                mis.setEntries(R.array.distance_options);
                mis.setEntryValues(R.array.distance_values);
                mls.setEntries(R.array.max_loc_accuracy_options);
                mls.setEntryValues(R.array.max_loc_accuracy_values);
            } else {

                mis.setEntries(R.array.distance_options_us);
                mis.setEntryValues(R.array.distance_values_us);
                mls.setEntries(R.array.max_loc_accuracy_options_us);
                mls.setEntryValues(
                        R.array.max_loc_accuracy_values_us);
            }

            // Once the arrays are swapped, the old value may not be among the new entry values. On
            // reset, the second pair of calls is written last, leaving the first list at "0" and
            // the second at "100000".
            if (turnedOn) {

                mis.setValue("1");
                mls.setValue("100001");
                mis.setValue("0");
                mls.setValue("100000");
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_measurements);
            setHasOptionsMenu(true);
            AnalyticsTracker analytics = AnalyticsTracker.getInstance(getActivity().getApplicationContext());
            analytics.logEvent("settings_measurements", null);

            ListPreference listPreference = (ListPreference) findPreference(getString(R.string.meas_system_key));

            // This list has its own listener, so bindListSummaries leaves it alone and the summary
            // is written here instead.
            listPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    ((Rythmiseis) getActivity()).tabsSetting = Integer.valueOf(newValue.toString());

                    // A change of system swaps the arrays and also resets the distance and
                    // accuracy values.
                    updateUnitEntries(newValue.toString(), true);

                    // Example: choosing value "1" sets the activity's tabsSetting to 1 and the
                    // summary to US; choosing "0" gives Metric.
                    if (((Rythmiseis) getActivity()).tabsSetting == 0) {

                        preference.setSummary("Metric");
                    } else {
                        preference.setSummary("US");
                    }

                    return true;
                }
            });

            // The keep-logging switch is disabled every time this page is created.
            SwitchPreference switchPreference = (SwitchPreference) findPreference(getString(R.string.keeplogon_key));
            switchPreference.setEnabled(false);
        }

        @Override
        public void onResume() {

            super.onResume();
            // Reapplies the stored system on each resume without resetting values, so the arrays
            // match the stored system. getValue must return a number, because Integer.valueOf
            // throws on null or non-digit text.
            final ListPreference listPreference = (ListPreference) findPreference(getString(R.string.meas_system_key));
            ((Rythmiseis) getActivity()).tabsSetting = Integer.valueOf(listPreference.getValue());
            // Unlike the change listener's fixed Metric and US words, the summary here is the
            // list's own entry text.
            listPreference.setSummary(listPreference.getEntry());
            updateUnitEntries(String.valueOf(((Rythmiseis) getActivity()).tabsSetting), false);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {

            final int id = item.getItemId();

            if (id == android.R.id.home) {

                Intent intent = new Intent(getActivity(), Rythmiseis.class);
                startActivity(intent);
                return true;
            }

            return super.onOptionsItemSelected(item);

        }

        @Override
        public void onCreatePreferences(Bundle bundle, String s) {
        }
    }

    /**
     * Tabs preferences page.
     */
    public static class TabsPreferenceFragment extends PreferenceFragmentCompat {
        /**
         * Only loads its XML and logs the visit; this is the page that goToTabSettings opens
         * directly.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_tabs);
            setHasOptionsMenu(true);
            AnalyticsTracker analytics = AnalyticsTracker.getInstance(getActivity().getApplicationContext());
            analytics.logEvent("settings_tabs", null);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {

            final int id = item.getItemId();

            if (id == android.R.id.home) {

                Intent intent = new Intent(getActivity(), Rythmiseis.class);
                startActivity(intent);
                return true;
            }

            return super.onOptionsItemSelected(item);
        }

        @Override
        public void onCreatePreferences(Bundle bundle, String s) {
        }
    }

    /**
     * Widget preferences page.
     */
    public static class WidgetPreferenceFragment extends PreferenceFragmentCompat {
        /**
         * Loads its XML without logging an analytics event, unlike the other pages.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.widget_settings);
            setHasOptionsMenu(true);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {

            final int id = item.getItemId();

            if (id == android.R.id.home) {

                Intent intent = new Intent(getActivity(), Rythmiseis.class);
                startActivity(intent);
                return true;
            }

            return super.onOptionsItemSelected(item);
        }

        @Override
        public void onCreatePreferences(Bundle bundle, String s) {
        }

        @Override
        public void onResume() {
            super.onResume();
        }
    }

    /**
     * WiFi preferences page.
     */
    public static class WifiPreferenceFragment extends PreferenceFragmentCompat {
        /**
         * Only loads its XML and logs the visit.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_wifi);
            setHasOptionsMenu(true);
            AnalyticsTracker analytics = AnalyticsTracker.getInstance(getActivity().getApplicationContext());
            analytics.logEvent("settings_wifi", null);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {

            final int id = item.getItemId();

            if (id == android.R.id.home) {

                Intent intent = new Intent(getActivity(), Rythmiseis.class);
                startActivity(intent);
                return true;
            }

            return super.onOptionsItemSelected(item);
        }

        @Override
        public void onCreatePreferences(Bundle bundle, String s) {
        }

        @Override
        public void onResume() {
            super.onResume();
        }
    }

    /**
     * Database preferences page.
     */
    public static class DBPreferenceFragment extends PreferenceFragmentCompat {

        private static String TAG = DBPreferenceFragment.class.toString();

        /**
         * Only loads its XML and logs the visit; the view overrides below just pass through to the
         * superclass.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_database);
            setHasOptionsMenu(true);
            AnalyticsTracker analytics = AnalyticsTracker.getInstance(getActivity().getApplicationContext());
            analytics.logEvent("settings_database", null);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {

            final int id = item.getItemId();

            if (id == android.R.id.home) {

                Intent intent = new Intent(getActivity(), Rythmiseis.class);
                startActivity(intent);
                return true;
            }

            return super.onOptionsItemSelected(item);
        }

        @Override
        public void onCreatePreferences(Bundle bundle, String s) {
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
        }

        @Override
        public void onResume() {

            super.onResume();
        }

    }

    /**
     * Raw data preferences page.
     */
    public static class RawPreferenceFragment extends PreferenceFragmentCompat {
        /**
         * Only loads its XML and logs the visit.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_raw);
            setHasOptionsMenu(true);
            AnalyticsTracker analytics = AnalyticsTracker.getInstance(getActivity().getApplicationContext());
            analytics.logEvent("settings_raw_tab", null);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {

            final int id = item.getItemId();
            if (id == android.R.id.home) {

                Intent intent = new Intent(getActivity(), Rythmiseis.class);
                startActivity(intent);
                return true;
            }

            return super.onOptionsItemSelected(item);
        }

        @Override
        public void onCreatePreferences(Bundle bundle, String s) {
        }

        @Override
        public void onResume() {

            super.onResume();
        }
    }

    /**
     * Map preferences page.
     */
    public static class MapPreferenceFragment extends PreferenceFragmentCompat {

        /**
         * Besides loading its XML, this page adjusts two seek bar titles and mirrors two privacy
         * switches into a bundle file.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_map);
            setHasOptionsMenu(true);
            final AnalyticsTracker analytics = AnalyticsTracker.getInstance(getActivity().getApplicationContext());
            analytics.logEvent("settings_map_tab", null);
            // The default preferences receive a second copy of each seek bar value in the
            // listeners below.
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

            // Best Signal Quality Provider
            final SeekBarPreference rangeSeekBar = (SeekBarPreference) findPreference(
                    getResources().getString(R.string.best_signal_range_key));
            prefs.getInt(
                    getResources().getString(R.string.best_signal_range_key), 4);
            // The title shows the value plus one, halved: a stored 4 reads as 2.5 and a stored 0
            // as 0.5, so each step adds 0.5.
            rangeSeekBar.setTitle(getString(R.string.best_signal_range, (rangeSeekBar.getValue() + 1) / 2.0f));
            rangeSeekBar.setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(final Preference preference, final Object newS) {
                            // The title is recomputed from the incoming value, because the seek
                            // bar's own value is updated only after this listener returns true.
                            rangeSeekBar.setTitle(getResources().getString(R.string.best_signal_range, ((int) newS + 1) / 2.0f));
                            // Also writes the value to the default preferences, under the key the
                            // seek bar was found by.
                            prefs.edit().putInt(getResources().getString(R.string.best_signal_range_key), (Integer) newS).apply();
                            Map<String, Object> params = new HashMap<>();
                            // newS/2 + 0.5 is the same number the title shows; for example, 4
                            // gives 2.5.
                            params.put("Range", (Integer) newS / 2.0f + 0.5f);
                            analytics.logEventWithParams("best_signal_range_changed", params);
                            return true;
                        }
                    });

            // Best Signal Quality Location Analyzed
            final SeekBarPreference countSeekBar = (SeekBarPreference) findPreference(
                    getString(R.string.best_signal_locations_count_key));
            prefs.getInt(
                    getString(R.string.best_signal_locations_count_key), 9);

            // The count title shows the value plus one, so a stored 9 reads as 10; the analytics
            // Count below uses the same plus-one value.
            countSeekBar
                    .setTitle(
                            getResources()
                                    .getString(
                                            R.string.best_signal_locations_count,
                                            countSeekBar.getValue() + 1));
            countSeekBar.setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(final Preference preference, final Object newS) {
                            countSeekBar.setTitle(
                                    getResources()
                                            .getString(
                                                    R.string.best_signal_locations_count,
                                                    (int) newS + 1));
                            // Mirrors the count into the default preferences, just as the range
                            // listener does for its value.
                            prefs.edit().putInt(
                                    getResources()
                                            .getString(R.string.best_signal_locations_count_key),
                                    (Integer) newS).apply();
                            Map<String, Object> params = new HashMap<>();
                            params.put("Count", (Integer) newS + 1);
                            analytics.logEventWithParams("best_signal_location_count_changed", params);
                            return true;
                        }
                    });

            // privacy switches, also kept in the privacy bundle file
            final SwitchPreference agreeToRequestMLS = (SwitchPreference) getPreferenceScreen().findPreference(getString(R.string.map_agree_to_request_mls_key));

            // Both switches must exist on the map page's screen; the log line reads saveLogs
            // before the file can override it.
            final SwitchPreference saveLogs = (SwitchPreference) getPreferenceScreen().findPreference(getString(R.string.map_save_local_logs_key));
            Log.d("Prefs", "Save Logs = " + saveLogs.isChecked());
            // Values in the privacy bundle file override the switches' saved state: na2 for save
            // logs and na3 for agreeing to the request. A key missing from the file leaves that
            // switch as saved.
            final Bundle bundle1 = CellInfoUtils.readBundleFile(getActivity(), getString(R.string.settings_privacy));
            if (bundle1 != null) {
                if (bundle1.keySet().contains("na2")) {
                    saveLogs.setChecked(bundle1.getBoolean("na2"));
                }
                if (bundle1.keySet().contains("na3")) {
                    agreeToRequestMLS.setChecked(bundle1.getBoolean("na3"));
                }
            }
            saveLogs.setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(final Preference preference, final Object newS) {
                            // The file is rewritten only when it could be read. With a null
                            // bundle, the switch still saves itself and the event is still posted.
                            if (bundle1 != null) {
                                bundle1.putBoolean("na2", (Boolean) newS);
                                CellInfoUtils.writeBundleFile(getActivity(), bundle1, getString(R.string.settings_privacy));
                            }
                            // Subscribers to PreferenceChangeEvent on the default EventBus receive
                            // the preference key and the new Boolean.
                            EventBus.getDefault().post(
                                    new PreferenceChangeEvent(
                                            getString(R.string.map_save_local_logs_key),
                                            newS));
                            return true;
                        }
                    });
            agreeToRequestMLS.setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(final Preference preference, final Object newS) {
                            // Same handling as the save-logs switch, under key na3 and with its
                            // own preference key in the event.
                            if (bundle1 != null) {
                                bundle1.putBoolean("na3", (Boolean) newS);
                                CellInfoUtils.writeBundleFile(getActivity(), bundle1, getString(R.string.settings_privacy));
                            }
                            EventBus.getDefault().post(
                                    new PreferenceChangeEvent(
                                            getString(R.string.map_agree_to_request_mls_key),
                                            newS));
                            return true;
                        }
                    });
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {

            final int id = item.getItemId();

            if (id == android.R.id.home) {

                Intent intent = new Intent(getActivity(), Rythmiseis.class);
                startActivity(intent);
                return true;
            }

            return super.onOptionsItemSelected(item);
        }

        @Override
        public void onCreatePreferences(Bundle bundle, String s) {
        }

        @Override
        public void onResume() {

            super.onResume();
        }
    }

    /**
     * About preferences page.
     */
    public static class AboutPreferenceFragment extends PreferenceFragmentCompat {

        /**
         * Shared by all the text dialogs on this page; each click overwrites it before its dialog
         * is built.
         */
        String assetText;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_about);
            setHasOptionsMenu(true);
            AnalyticsTracker.getInstance(getActivity().getApplicationContext()).logEvent("settings_about", null);

            findPreference(getString(R.string.rate_key)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference arg0) {

                    try {

                        // Reads the text from the asset named by the please_rate string and shows
                        // it in a store dialog. Only ActivityNotFoundException leads to the error
                        // dialog instead.
                        assetText = CellInfoUtils.readAssetText(getActivity().getAssets(), getString(R.string.please_rate), "UTF-8");

                        StoreDialog.newInstance(assetText, getString(R.string.rateit)).show(getFragmentManager(), "dP1stBd");
                    } catch (android.content.ActivityNotFoundException ex) {

                        // The error dialog takes its message and title from string resources, not
                        // from the asset.
                        TextDialog.newInstance(getString(R.string.google_play_not), getString(R.string.error), true).show(getFragmentManager(), "dPr");
                    }

                    return true;
                }
            });

            findPreference(getString(R.string.contactus_key)).setOnPreferenceClickListener(

                    new Preference.OnPreferenceClickListener() {

                        @Override
                        public boolean onPreferenceClick(Preference arg0) {

                            // Passes empty strings, so the subject ends after the bracketed
                            // version and the mail body is empty.
                            sendFeedbackEmail(((Rythmiseis) getActivity()), "", "");

                            return true;
                        }
                    });

            Preference uuidPref = findPreference(getString(R.string.m2_uuid_key));
            // The UUID is kept as the summary so that the click listener can copy it from there.
            String deviceUuid = M2Sdk.getUuid(getActivity());

            uuidPref.setSummary(deviceUuid);

            uuidPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference arg0) {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    // Copies whatever summary the preference shows, as plain text labelled uuid.
                    ClipData clip = ClipData.newPlainText("uuid", arg0.getSummary());
                    clipboard.setPrimaryClip(clip);

                    // The confirmation toast uses a literal English text, not a string resource.
                    Toast.makeText(getActivity().getApplicationContext(), "Copied UUID to clipboard", Toast.LENGTH_LONG).show();
                    return true;
                }
            });

            findPreference(getString(R.string.appinfo_key))

                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                        @Override
                        public boolean onPreferenceClick(Preference arg0) {
                            Intent intent = new Intent();
                            intent.setAction(

                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

                            // The package name is written literally, so this always opens the
                            // details page of com.melrotia.cellinfolite, whatever package is
                            // running.
                            Uri pr = Uri.fromParts("package", "com.melrotia.cellinfolite", null);

                            intent.setData(pr);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            // Nothing starts once the page is detached. If no app handles the
                            // details screen, the retry toast is shown instead.
                            if (getActivity() != null) {

                                try {
                                    startActivity(intent);
                                } catch (android.content.ActivityNotFoundException ex) {

                                    ((Rythmiseis) getActivity()).showToast(R.string.error_tryagain, Toast.LENGTH_SHORT);
                                }
                            }

                            return true;
                        }
                    });

            findPreference(getString(R.string.privacy_key))

                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                        @Override
                        public boolean onPreferenceClick(Preference arg0) {

                            // Opens the privacy policy address from resources in whatever app
                            // handles ACTION_VIEW. With no handler, the retry toast appears; once
                            // the page is detached, nothing happens.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacypolicy_url)));

                            if (getActivity() != null) {

                                try {
                                    startActivity(intent);
                                } catch (android.content.ActivityNotFoundException ex) {

                                    ((Rythmiseis) getActivity()).showToast(R.string.error_tryagain, Toast.LENGTH_SHORT);
                                }
                            }

                            return true;
                        }
                    });

            findPreference(getString(R.string.terms_key)).

                    setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                        @Override
                        public boolean onPreferenceClick(Preference arg0) {

                            // Same handling as the privacy entry, using the terms address.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.terms_url)));

                            if (getActivity() != null) {

                                try {
                                    startActivity(intent);
                                } catch (android.content.ActivityNotFoundException ex) {

                                    ((Rythmiseis) getActivity()).showToast(R.string.error_tryagain, Toast.LENGTH_SHORT);
                                }
                            }

                            return true;
                        }
                    });

            Preference releaseHistoryPref = findPreference(getString(R.string.release_history_key));
            // versionLabel is already set at this point, because pages are created only after the
            // activity's onCreate has returned.
            releaseHistoryPref.setSummary(((Rythmiseis) getActivity()).versionLabel);

            releaseHistoryPref

                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                        @Override
                        public boolean onPreferenceClick(Preference arg0) {

                            // Returns early when the page is detached, since reading the assets
                            // needs the activity.
                            if (getActivity() == null) {

                                return true;
                            }

                            // The release notes come from the asset named by the releases string
                            // and are decoded as UTF-8.
                            assetText = CellInfoUtils.readAssetText(getActivity().getAssets(), getString(R.string.releases), "UTF-8");

                            TextDialog.newInstance(assetText, getString(R.string.releases_info), true).show(getFragmentManager(), "dPup");

                            return true;
                        }
                    });

            findPreference(getString(R.string.ack_key))

                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                        @Override
                        public boolean onPreferenceClick(Preference arg0) {

                            if (getActivity() == null) {

                                return true;
                            }

                            assetText = CellInfoUtils.readAssetText(getActivity().getAssets(), getString(R.string.ack_info_txt), "UTF-8");

                            TextDialog.newInstance(assetText, getString(R.string.ack_info), true).show(getFragmentManager(), "dP1stz");

                            return true;
                        }
                    });

            findPreference(getString(R.string.licenses_key)).

                    setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                        @Override
                        public boolean onPreferenceClick(Preference arg0) {

                            if (getActivity() == null) {

                                return true;
                            }

                            assetText = CellInfoUtils.readAssetText(getActivity().getAssets(), getString(R.string.legal_info_txt), "UTF-8");

                            TextDialog.newInstance(assetText, getString(R.string.legal_info), true).show(getFragmentManager(), "dP1st");

                            return true;
                        }
                    });

            findPreference(getString(R.string.faq_key)).

                    setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                        @Override
                        public boolean onPreferenceClick(Preference arg0) {

                            if (getActivity() == null) {

                                return true;
                            }

                            assetText = CellInfoUtils.readAssetText(getActivity().getAssets(), getString(R.string.faq_txt), "UTF-8");

                            TextDialog.newInstance(assetText, getString(R.string.faq), true).show(getFragmentManager(), "dP1stB");

                            return true;
                        }
                    });

            findPreference(getString(R.string.manual_key)).

                    setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                        @Override
                        public boolean onPreferenceClick(Preference arg0) {

                            // Same handling as the privacy entry, using the manual address.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.manual_url)));

                            if (getActivity() != null) {

                                try {
                                    startActivity(intent);
                                } catch (android.content.ActivityNotFoundException ex) {

                                    ((Rythmiseis) getActivity()).showToast(R.string.error_tryagain, Toast.LENGTH_SHORT);
                                }
                            }

                            return true;
                        }
                    });
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {

            final int id = item.getItemId();

            if (id == android.R.id.home) {

                // Home starts a new settings activity without extras, which opens on the header
                // page.
                Intent intent = new Intent(getActivity(), Rythmiseis.class);
                startActivity(intent);
                return true;
            }

            return super.onOptionsItemSelected(item);

        }

        @Override
        public void onCreatePreferences(Bundle bundle, String s) {
        }
    }

    /**
     * These static accessors let the static page classes read the activity's private fields
     * through a given instance.
     */
    static boolean isOpenTabs(Rythmiseis activity) {
        return activity.openTabs;
    }

    /**
     * Holds the empty default unless the launch extras carried reactiveTabName.
     */
    static String getReactiveTabName(Rythmiseis activity) {
        return activity.reactiveTabName;
    }

    /**
     * True only for a signal count of 2 or more, so the default of 1 keeps the SIM mode option
     * disabled.
     */
    private boolean hasMultipleSims() {
        return signalCount > 1;
    }

    /**
     * Returns tabsEnabled unchanged, with default true when v1 was never supplied.
     */
    private boolean isSoftNavEnabled() {
        return tabsEnabled;
    }


}
