package com.melrotia.cellinfolite;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import app.cellinfo.CellInfoUtils;
import com.pelmelix.sdk.M2Sdk;
import com.melrotia.cellinfolite.map.layer.SeekBarPreference;

import java.util.List;

/**
 * Settings screen built from header fragments. Four values from the launching intent's extras,
 * cached in "prefs_local1", set which options the fragments enable or disable.
 */
public class Rythmiseis extends PreferenceActivity {
    /**
     * These defaults stand when neither the extras nor the cache supply a value. They match the
     * fallbacks given to the getters in onCreate.
     */
    boolean hardwareNavKeys = true;
    int orientationSetting = 1;
    int simCount = 1;
    int measurementSystem = 0;
    boolean restartNeeded = false;
    int sdkLevel;
    PackageInfo packageInfo;
    CharSequence releaseLabel;
    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static Preference.OnPreferenceChangeListener summaryListener = new PreferenceSummaryListener();

    public Rythmiseis() {
        super();
        sdkLevel = android.os.Build.VERSION.SDK_INT;
    }


    /**
     * True only for two or more SIMs. A count of zero, one or a negative number turns off the
     * dual-SIM options in the general fragment.
     */
    private boolean hasMultipleSims() {
        return (simCount > 1);
    }

    private boolean hasHardwareNavKeys() {
        return hardwareNavKeys;
    }

    private void enableHomeUp() {
        // Show the Up button in the action bar.
        ActionBar myActionBar = getActionBar();
        if (myActionBar != null) {
            myActionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Tries roaming settings, then wireless settings, then the top settings screen. Each step is
     * reached only if the one before throws, usually because no activity handles that action. The
     * toast appears only when all three fail.
     */
    void openDataRoamingSettings() {
        Intent myIntent;
        try {
            myIntent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);

            startActivity(myIntent);
        } catch (Exception ex) {
            try {
                myIntent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                startActivity(myIntent);
            } catch (Exception ex2) {
                try {
                    myIntent = new Intent(Settings.ACTION_SETTINGS);
                    startActivity(myIntent);
                } catch (Exception ex3) {
                    showToast(R.string.device_problem, Toast.LENGTH_SHORT);
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // PreferenceActivity asks this before creating a fragment whose name arrives in an intent.
        // A new fragment class must be listed here, or opening its header throws.
        return PreferenceFragment.class.getName().equals(fragmentName)
                || GeneralPreferenceFragment.class.getName().equals(fragmentName)
                || WifiPreferenceFragment.class.getName().equals(fragmentName)
                || MeasPreferenceFragment.class.getName().equals(fragmentName)
                || DBPreferenceFragment.class.getName().equals(fragmentName)
                || RawPreferenceFragment.class.getName().equals(fragmentName)
                || MapPreferenceFragment.class.getName().equals(fragmentName)
                || WirelessSysPreferenceFragment.class.getName().equals(fragmentName)
                || TabsPreferenceFragment.class.getName().equals(fragmentName)
                || AppearancePreferenceFragment.class.getName().equals(fragmentName)
                || NotificationPreferenceFragment.class.getName().equals(fragmentName)
                || AboutPreferenceFragment.class.getName().equals(fragmentName);

    }


    /**
     * {@inheritDoc}
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<Header> target) {
        // Every fragment class named in pref_headers must also be accepted by isValidFragment.
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        enableHomeUp();

        //get available UI settings
        Bundle settingsBundle = getIntent().getExtras();
        // The cache is read only when the intent carries extras. With no extras at all, the field
        // defaults stand even if values were cached earlier.
        if (settingsBundle != null) {
            // This private file is separate from the default shared preferences that the fragments
            // bind to.
            SharedPreferences sp = getSharedPreferences("prefs_local1", MODE_PRIVATE);
            // Each key follows the same rule: an extra overrides the value and is cached, and a
            // missing extra falls back to the cached value. A later launch that omits a key
            // therefore keeps the last value passed.
            if (settingsBundle.containsKey("v1")) {
                hardwareNavKeys = settingsBundle.getBoolean("v1");
                sp.edit().putBoolean("v1", hardwareNavKeys).apply();
            } else {
                if (sp.contains("v1"))
                    hardwareNavKeys = sp.getBoolean("v1", true);

            }
            if (settingsBundle.containsKey("v2")) {
                orientationSetting = settingsBundle.getInt("v2");
                sp.edit().putInt("v2", orientationSetting).apply();
            } else {
                if (sp.contains("v2"))
                    orientationSetting = sp.getInt("v2", 1);

            }
            if (settingsBundle.containsKey("v3")) {
                simCount = settingsBundle.getInt("v3");
                sp.edit().putInt("v3", simCount).apply();
            } else {
                if (sp.contains("v3"))
                    simCount = sp.getInt("v3", 1);

            }
            if (settingsBundle.containsKey("v4")) {
                measurementSystem = settingsBundle.getInt("v4");
                sp.edit().putInt("v4", measurementSystem).apply();
            } else {
                if (sp.contains("v4"))
                    measurementSystem = sp.getInt("v4", 0);
            }
        }
        // This runs after the extras and cache are read, so the orientation in effect is the
        // resolved value.
        applyOrientation(orientationSetting);


        // The label stays empty if package info cannot be read. The about fragment shows it as a
        // summary, so it must never be null.
        releaseLabel = "";
        try {
            packageInfo = getPackageManager().getPackageInfo(
                    getPackageName(), 0);
            if (packageInfo != null)
                releaseLabel = "Release " + packageInfo.versionName;
        } catch (Exception ex) {
            //ignore
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onHeaderClick(Header header, int position) {
        super.onHeaderClick(header, position);
    }


    @Override
    public boolean onIsMultiPane() {
        // Headers and their content appear side by side only on extra-large screens.
        return isTablet(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Up closes this activity instead of moving to a parent.
            finish();
            return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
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
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method.
     *
     * @see #summaryListener
     */
    private static void bindSummary(Preference p) {
        // Set the listener to watch for value changes.
        p.setOnPreferenceChangeListener(summaryListener);

        // Trigger the listener immediately with the preference's
        // current value.
        summaryListener.onPreferenceChange(
                p,
                PreferenceManager.getDefaultSharedPreferences(p.getContext())
                        .getString(p.getKey(), ""));
    }

    /**
     * Helper method to determine if the device has an extra-large screen. For
     * example, 10" tablets are extra-large.
     */
    private static boolean isTablet(Context context) {
        // The mask keeps only the size bits, so the other layout flags cannot change the result.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    // every setting currently locks the screen to portrait
    private void applyOrientation(int orientation) {
        switch (orientation) {
            case 1:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case 2:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            default:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }


    public void openSettings() {
        Intent myIntent;
        try {
            myIntent = new Intent(Settings.ACTION_SETTINGS);
            startActivity(myIntent);
        } catch (Exception ex) {
            showToast(R.string.problem, Toast.LENGTH_SHORT);
        }
    }

    private void sendFeedbackEmail(String reportType, String body) {
        String version = null;
        PackageInfo packageInfo = null;
        String version_name_default = "3.03.03";
        try {
            packageInfo = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (Exception e) {
            //do nothing
        }
        if (packageInfo != null)
            version = packageInfo.versionName;
        else
            version = version_name_default;

        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(getResources().getString(R.string.mailto),
                getResources().getString(R.string.emailaddress), null));
        i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name) +
                " (v." + version + ")" + reportType);
        i.putExtra(Intent.EXTRA_TEXT, body);
        try {
            startActivity(Intent.createChooser(i, getResources().getString(R.string.send_email)));
        } catch (ActivityNotFoundException ex) {
            showToast(R.string.no_email_clients, Toast.LENGTH_SHORT);
        }
    }

    void openLocaleSettings() {
        Intent myIntent;
        try {
            myIntent = new Intent(Settings.ACTION_LOCALE_SETTINGS);
            startActivity(myIntent);
        } catch (Exception ex) {
            showToast(R.string.problem, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Shows nothing if the application context is null.
     */
    public void showToast(int notifMessage, int duration) {
        Context appContext = getApplicationContext();
        if (appContext != null) {
            Toast myToast = Toast.makeText(appContext, notifMessage, duration);
            myToast.show();
        }
    }

    /**
     * This fragment shows the about preferences.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class AboutPreferenceFragment extends PreferenceFragment {
        String mainMessage;


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_about);
            setHasOptionsMenu(true);

            // findPreference returns null for a key missing from pref_about. Every key used below
            // must exist in that XML, or setting the listener throws NullPointerException.
            Preference button1 = (Preference) findPreference(getString(R.string.rate_key));
            button1.setOnPreferenceClickListener(new RateClickListener(this));

            button1 = (Preference) findPreference(getString(R.string.contactus_key));
            button1.setOnPreferenceClickListener(new ContactUsClickListener(this));

            button1 = (Preference) findPreference(getString(R.string.m2_uuid_key));
            // The summary shows the SDK UUID for this install.
            button1.setSummary(M2Sdk.getUuid(getActivity()));
            button1.setOnPreferenceClickListener(new UuidClickListener(this));

            button1 = (Preference) findPreference(getString(R.string.appinfo_key));
            button1.setOnPreferenceClickListener(new AppInfoClickListener(this));

            button1 = (Preference) findPreference(getString(R.string.privacy_key));
            button1.setOnPreferenceClickListener(new PrivacyClickListener(this));

            button1 = (Preference) findPreference(getString(R.string.terms_key));
            button1.setOnPreferenceClickListener(new TermsClickListener(this));

            button1 = (Preference) findPreference(getString(R.string.release_history_key));
            // The cast requires this fragment to be hosted by Rythmiseis. The label is the one
            // built in the host's onCreate.
            button1.setSummary(((Rythmiseis) getActivity()).releaseLabel);
            button1.setOnPreferenceClickListener(new ReleaseHistoryClickListener(this));

            button1 = (Preference) findPreference(getString(R.string.ack_key));
            button1.setOnPreferenceClickListener(new AckClickListener(this));

            button1 = (Preference) findPreference(getString(R.string.licenses_key));
            button1.setOnPreferenceClickListener(new LicensesClickListener(this));

            button1 = (Preference) findPreference(getString(R.string.faq_key));
            button1.setOnPreferenceClickListener(new FaqClickListener(this));

            button1 = (Preference) findPreference(getString(R.string.manual_key));
            button1.setOnPreferenceClickListener(new ManualClickListener(this));

        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                // This ID represents the Home or Up button.
                startActivity(new Intent(getActivity(), Rythmiseis.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * This fragment shows notification preferences only.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class NotificationPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_notification);
            setHasOptionsMenu(true);

            // On releases before O the sound option stays visible but cannot be changed.
            boolean isOreo = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);
            Preference notificationOreo = (Preference) findPreference(getString(R.string.notification_oreo_sound_key));
            notificationOreo.setEnabled(isOreo);


        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                // This ID represents the Home or Up button.
                startActivity(new Intent(getActivity(), Rythmiseis.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * This fragment shows appearance preferences only.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class AppearancePreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_appearance);
            setHasOptionsMenu(true);

            // Exactly one language entry stays on screen. From N onward the in-app list is removed
            // and the link to system language settings is kept; earlier releases keep the list and
            // drop the link.
            boolean isNougat = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N);
            if (isNougat) {
                PreferenceScreen ps = getPreferenceScreen();
                Preference pref = (Preference) ps.findPreference(getString(R.string.language_key));
                getPreferenceScreen().removePreference(pref);
                pref = (Preference) findPreference(getString(R.string.system_language_key));
                pref.setOnPreferenceClickListener(new SystemLanguageClickListener(this));
            } else {
                PreferenceScreen ps = getPreferenceScreen();
                Preference pref = (Preference) ps.findPreference(getString(R.string.system_language_key));
                getPreferenceScreen().removePreference(pref);
                Preference listpref = findPreference(getString(R.string.language_key));
                bindSummary(listpref);
            }
            Preference listpref = findPreference(getString(R.string.fonts_key));
            bindSummary(listpref);
            Preference navbuttons = (Preference) getPreferenceScreen()
                    .findPreference(getString(R.string.soft_navbuttons_key));
            // Soft navigation buttons can be changed only on devices reported to lack hardware
            // navigation keys.
            navbuttons.setEnabled(!((Rythmiseis) getActivity()).hasHardwareNavKeys());
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                // This ID represents the Home or Up button.
                startActivity(new Intent(getActivity(), Rythmiseis.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * This fragment shows wireless system preferences only.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class WirelessSysPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_wireless_systems);
            setHasOptionsMenu(true);

            Preference listpref = findPreference(getString(R.string.lte_thres_type_key));
            bindSummary(listpref);
            listpref = findPreference(getString(R.string.umts_neighbors_dBm_type_key));
            bindSummary(listpref);
        }

        @Override
        public void onResume() {
            super.onResume();

        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                // This ID represents the Home or Up button.
                startActivity(new Intent(getActivity(), Rythmiseis.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * This fragment shows map preferences only.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class MapPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_map);
            setHasOptionsMenu(true);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            final SeekBarPreference sbp = (SeekBarPreference) findPreference(getResources().getString(R.string.best_signal_range_key));
            // An unset value defaults to 4. The summary shows (progress + 1) / 2 in half steps:
            // progress 0 shows 0.5, and 4 shows 2.5.
            int signalMeters = prefs.getInt(getResources().getString(R.string.best_signal_range_key), 4);
            sbp.setProgress(signalMeters);
            sbp.setSummaryText(getString(R.string.best_signal_range, (sbp.getProgress() + 1) / 2f));
            sbp.setChangeListener(new TeldaRixRangeChangeListener(this, sbp, prefs));

            final SeekBarPreference sbp2 = (SeekBarPreference) findPreference(getString(R.string.best_signal_locations_count_key));
            // An unset value defaults to 9. The summary adds one to the seek bar progress.
            int locationsMax = prefs.getInt(getString(R.string.best_signal_locations_count_key), 9);
            sbp2.setSummaryText(getResources().getString(R.string.best_signal_locations_count, sbp2.getProgress() + 1));
            sbp2.setProgress(locationsMax);

            sbp2.setChangeListener(new TeldaRixCountChangeListener(this, sbp2, prefs));

            Preference listpref = findPreference(getString(R.string.map_type_key));
            bindSummary(listpref);
            listpref = findPreference(getString(R.string.map_bg_color_key));
            bindSummary(listpref);
            final SwitchPreference m_switch1 = (SwitchPreference) getPreferenceScreen()
                    .findPreference(getString(R.string.map_agree_to_request_mls_key));
            final SwitchPreference m_switch2 = (SwitchPreference) getPreferenceScreen()
                    .findPreference(getString(R.string.map_save_local_logs_key));
            Log.d("Prefs", "Save Logs = " + m_switch2.isChecked());
            // The privacy bundle may be null. When present, key "na2" sets the save-logs switch
            // and "na3" sets the MLS request switch, overriding their stored state. Absent keys
            // leave the switches as they are.
            final Bundle settingsBundle1 = CellInfoUtils.readBundleFile(getActivity(),
                    getString(R.string.settings_privacy));
            if (settingsBundle1 != null) {
                if (settingsBundle1.keySet().contains("na2"))
                    m_switch2.setChecked(settingsBundle1.getBoolean("na2"));
                if (settingsBundle1.keySet().contains("na3"))
                    m_switch1.setChecked(settingsBundle1.getBoolean("na3"));
            }
            // Both listeners receive the same bundle object, which may be null.
            m_switch2.setOnPreferenceChangeListener(new SaveLogsChangeListener(this, settingsBundle1));

            m_switch1.setOnPreferenceChangeListener(new AgreeMlsChangeListener(this, settingsBundle1));
        }

        @Override
        public void onResume() {
            super.onResume();

        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                // This ID represents the Home or Up button.
                startActivity(new Intent(getActivity(), Rythmiseis.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * This fragment shows raw data tab preferences only.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class RawPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_raw);
            setHasOptionsMenu(true);
            Preference listpref = findPreference(getString(R.string.rawtab_views_key));
            bindSummary(listpref);
            listpref = findPreference(getString(R.string.rawtab_showmax_neighbors_key));
            bindSummary(listpref);
        }

        @Override
        public void onResume() {
            super.onResume();

        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                // This ID represents the Home or Up button.
                startActivity(new Intent(getActivity(), Rythmiseis.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * This fragment shows database preferences only.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class DBPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_database);
            setHasOptionsMenu(true);

            Preference listpref = findPreference(getString(R.string.map_export_db_key));
            bindSummary(listpref);


        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View myView = super.onCreateView(inflater, container, savedInstanceState);

            return myView;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                // This ID represents the Home or Up button.
                startActivity(new Intent(getActivity(), Rythmiseis.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        @Override
        public void onResume() {
            super.onResume();

        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {

            super.onViewCreated(view, savedInstanceState);
        }
    }

    /**
     * This fragment shows measurement preferences only.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class MeasPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_measurements);
            setHasOptionsMenu(true);

            Preference listpref = findPreference(getString(R.string.motion_sensor_key));
            bindSummary(listpref);

            listpref = findPreference(getString(R.string.min_meas_time_key));
            bindSummary(listpref);
            listpref = findPreference(getString(R.string.min_meas_dis_key));
            bindSummary(listpref);
            listpref = findPreference(getString(R.string.max_loc_acc_key));
            bindSummary(listpref);
            listpref = findPreference(getString(R.string.meas_system_key));
            bindSummary(listpref);
            // A preference holds only one change listener. This replaces the summary listener that
            // bindSummary attached just above, so only the summary set by that first call remains.
            ListPreference listPreference = (ListPreference) findPreference(getString(R.string.meas_system_key));
            listPreference.setOnPreferenceChangeListener(new MeasSystemChangeListener(this));

            final SwitchPreference noLoss = (SwitchPreference) findPreference(getString(R.string.keeplogon_key));
            // This switch is always shown disabled, whatever its stored value.
            noLoss.setEnabled(false);

        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                // This ID represents the Home or Up button.
                startActivity(new Intent(getActivity(), Rythmiseis.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Integer.valueOf throws NumberFormatException if the stored value is null or not a
            // number. Every entry value for this list must therefore be numeric.
            ListPreference lp = (ListPreference) findPreference(getString(R.string.meas_system_key));
            ((Rythmiseis) getActivity()).measurementSystem = Integer.valueOf(lp.getValue());
            lp.setSummary(lp.getEntry());
            applyUnitOptions(String.valueOf(((Rythmiseis) getActivity()).measurementSystem), false);
        }

        /**
         * A value of 0 selects the metric lists, and any other number selects the US lists. With
         * override set, both lists are reset to "0" and "100000". Those values must appear in both
         * the metric and US entry values.
         */
        final void applyUnitOptions(String option, boolean override) {
            ListPreference lp1 = (ListPreference) findPreference(getString(R.string.min_meas_dis_key));
            ListPreference lp2 = (ListPreference) findPreference(getString(R.string.max_loc_acc_key));
            int measurementSystem = Integer.valueOf(option);
            if (measurementSystem == 0) { //metric, default
                lp1.setEntries(R.array.distance_options);
                lp1.setEntryValues(R.array.distance_values);
                lp2.setEntries(R.array.max_loc_accuracy_options);
                lp2.setEntryValues(R.array.max_loc_accuracy_values);
            } else {
                lp1.setEntries(R.array.distance_options_us);
                lp1.setEntryValues(R.array.distance_values_us);
                lp2.setEntries(R.array.max_loc_accuracy_options_us);
                lp2.setEntryValues(R.array.max_loc_accuracy_values_us);
            }
            if (override) {
                lp1.setValue("0");
                lp2.setValue("100000");
            }
            // getEntry matches the current value against the new entry values. A stored value
            // missing from the swapped list leaves the summary blank.
            lp1.setSummary(lp1.getEntry());
            lp2.setSummary(lp2.getEntry());
        }

    }


    /**
     * This fragment shows tab preferences only.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class TabsPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_tabs);
            setHasOptionsMenu(true);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                // This ID represents the Home or Up button.
                startActivity(new Intent(getActivity(), Rythmiseis.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * This fragment shows Wi-Fi preferences only.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class WifiPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_wifi);
            setHasOptionsMenu(true);
            Preference listpref = findPreference(getString(R.string.wifi_ap_scan_period_key));
            bindSummary(listpref);

        }

        @Override
        public void onResume() {
            super.onResume();

        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                // This ID represents the Home or Up button.
                startActivity(new Intent(getActivity(), Rythmiseis.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * This fragment shows general preferences only.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class GeneralPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);
            setHasOptionsMenu(true);

            // Bind the summaries of list preferences to their values.
            bindSummary(findPreference(getString(R.string.sim_mode_key)));
            bindSummary(findPreference(getString(R.string.update_rate_key)));


            // Dual-SIM and SIM mode are enabled together, and only when the host reports more than
            // one SIM.
            getPreferenceScreen()
                    .findPreference(getString(R.string.dualsim_key))
                    .setEnabled(((Rythmiseis) getActivity()).hasMultipleSims());
            getPreferenceScreen()
                    .findPreference(getString(R.string.sim_mode_key))
                    .setEnabled(((Rythmiseis) getActivity()).hasMultipleSims());

            Preference settings_screen = (Preference) findPreference(getString(R.string.system_network_settings_key));
            settings_screen.setOnPreferenceClickListener(new NetworkSettingsClickListener(this));

            settings_screen = (Preference) findPreference(getString(R.string.system_settings_key));
            settings_screen.setOnPreferenceClickListener(new SystemSettingsClickListener(this));


        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                // This ID represents the Home or Up button.
                startActivity(new Intent(getActivity(), Rythmiseis.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }
}
