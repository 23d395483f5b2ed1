package com.melrotia.cellinfolite;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.telephony.SubscriptionManager;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import app.cellinfo.CellInfoUtils;
import androidx.viewpager.widget.ViewPager;
import com.google.android.gms.ads.AdView;
import com.melrotia.cellinfolite.activity.IntroActivity;
import com.melrotia.cellinfolite.checks.QuitCallback;
import events.PreferenceChangeEvent;
import com.melrotia.cellinfolite.init.CellInfoInitializer;
import com.melrotia.cellinfolite.update.CellUpdater;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Main activity: it holds the settings read from shared preferences, handles runtime permission
 * results and menu actions, and owns the cell scan and system info background tasks.
 */
public class Arxikh extends FragmentActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback,
        SharedPreferences.OnSharedPreferenceChangeListener,
        CellUpdater.CellUpdateListener {
    static String gsmSettingsFile = "settingsg.wi";
    static String settingsMFileName = "settingsm.wi";
    static String settingsPpFileName = "settings.pp";
    private static final byte[] cipherKey = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static String settingsCiFileName = "settings.ci";
    static String settingsSecret1 = "+Y]dssA4462374adsdgwgguod";
    static String settingsSecret2 = "-dweERff462dffAZ/edf!1Qex";
    static String kodexSuffix = "kodex";
    static String odexSuffix = "odex";
    static String apkSuffix = "apk";
    public boolean dialogShown;
    public int mapExpDbLimit;
    CellDataHelper cellDataHelper;
    public int mode6;
    public int minMeasureTime;
    private LocationManager locationManager;
    boolean showSignalA;
    public int minMdisThreshold;
    boolean cellApiEnabled;
    SubscriptionManager subscriptionManager;
    public int maxLocationCount;
    private WifiManager wifiManager;
    String channelIdSound;
    public int mapRefreshRate;
    String channelIdSilent;
    public int mapBackgroundColor;
    AdView adView;
    public boolean mapAutoRetry;
    public boolean adsHidden;
    public int bsRefreshRate;
    public int bsLocationsCount;
    public int mapSystemMode;
    public boolean notificationSound;
    public boolean notificationBar;
    public boolean keepScreenOn;
    public boolean hideTitle;
    public int fontSizeIndex;
    ViewPager viewPager;
    boolean adsVisible;
    private Notification.Builder notificationBuilder;
    public List<CellInfo> cellInfoList;
    boolean hasTelephony;
    boolean scanAlwaysAvailable;
    int appUid;
    String sessionUuid;
    int scanPeriod;
    boolean resumedFlag;
    public boolean locationConsent;
    public boolean agreeMlsRequest;
    SharedPreferences preferences;
    int simCount;
    boolean stopMonitoring;
    public boolean showDetails;
    public TelephonyInfo telephonyInfo;
    ArrayList<CellRecord> primaryCells;
    ArrayList<CellRecord> secondaryCells;
    int lastState;
    public boolean isForeground;
    boolean restartNeeded;
    boolean[] changedFlags;
    boolean mapChanged;
    int rawViews;
    int displayMode2;
    public int notifyId;
    CellScanTask collectTask;
    SystemInfoTask locationTask;
    boolean collectRunning;
    boolean cancelled;
    boolean isBuilding;
    boolean isTaskCancelled;
    ApplicationInfo appInfo;
    long assetVersion;
    int appVersionCode;
    public boolean hasPhoneStatePermission;
    boolean hasLocationPermission;
    boolean locationPermission;
    boolean coarsePermission;
    String permCoarseLocation;
    String permFineLocation;
    String permReadPhoneState;
    boolean adBannerHidden;
    boolean introPending;

    /**
     * Every callback does nothing once the activity is finishing, so it never acts twice. onFinish
     * closes the activity before showing the warning, and onExit ends the process.
     */
    private class ExitListener
            implements QuitCallback {
        @Override
        public void onDismissed(int n2) {
            if (Arxikh.this.isFinishing()) {
                return;
            }
        }

        @Override
        public void onFinish(int n2) {
            if (Arxikh.this.isFinishing()) {
                return;
            }
            Arxikh.this.finish();
            Arxikh.this.showSecurityWarning(n2);
        }

        @Override
        public void onExit(int n2) {
            if (Arxikh.this.isFinishing()) {
                return;
            }
            Arxikh.this.finish();
            System.exit(0);
            Arxikh.this.gridWidths[17] = 39;
        }
    }

    public static class MessageDialog
            extends DialogFragment {
        /**
         * Title and message are static, so every instance shares them. The last newInstance call
         * wins, including for a dialog recreated by the system.
         */
        static String message;
        static String title;

        static MessageDialog newInstance(String string, String string2) {
            MessageDialog messageDialog = new MessageDialog();
            MessageDialog.message = string;
            MessageDialog.title = string2;
            return messageDialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle bundle) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
            builder.setTitle(title).setMessage(message).setNegativeButton(this.getString(R.string.ok_button), new OkListener(this)).setPositiveButton(this.getString(R.string.feedback), new FeedbackListener(this));
            return builder.create();
        }

        @Override
        public void show(FragmentManager fragmentManager, String string) {
            // commitAllowingStateLoss lets the dialog be added after onSaveInstanceState. Any
            // exception is swallowed, and then no dialog appears.
            try {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(this, string);
                fragmentTransaction.commitAllowingStateLoss();
            } catch (Exception exception) {
                return;
            }
        }
    }

    public static class QuitDialogFragment
            extends DialogFragment {
        static String message;
        static String title;

        /**
         * The parameter order is the reverse of MessageDialog: the first argument is the title and
         * the second is the message.
         */
        static QuitDialogFragment newInstance(String string, String string2) {
            QuitDialogFragment quitDialogFragment = new QuitDialogFragment();
            QuitDialogFragment.message = string2;
            QuitDialogFragment.title = string;
            return quitDialogFragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle bundle) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
            builder.setTitle(title).setMessage(message).setNegativeButton(this.getString(R.string.quit_button), new QuitListener(this));
            return builder.create();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        this.getResources();
        if (this.assetVersion > 601L) {
            CellInfoUtils.checkReleaseFile(this.getAssets(), this.getResources());
        }
        this.checkInstallState();
        int itemId = menuItem.getItemId();
        if (itemId == R.id.action_purchase_remove_ads_only) {
            this.launchPurchaseFlow();
            return true;
        }
        if (itemId == R.id.action_full_version) {
            Uri uri = Uri.parse(this.getString(R.string.play_store) + this.getString(R.string.full_package_name));
            Intent intent = new Intent("android.intent.action.VIEW", uri);
            // If no activity can handle the store link, the exception is dropped. The item still
            // counts as handled.
            try {
                this.startActivity(intent);
                return true;
            } catch (Exception exception) {}
            return true;
        }
        if (itemId == R.id.action_system_info) {
            // No new system info task starts while building or after cancellation, so two tasks
            // never run from this menu at once.
            if (this.isBuilding || this.isTaskCancelled) return true;
            this.locationTask = new SystemInfoTask();
            this.locationTask.execute(new Void[0]);
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPanelClosed(int n2, Menu menu) {
        super.onPanelClosed(n2, menu);
        this.showDetails = false;
    }

    @Override
    public void onPause() {
        // The ad view is paused before the activity pauses and resumed after it resumes, so it
        // never runs while the activity is paused.
        if (this.adView != null) {
            this.adView.pause();
        }
        super.onPause();
        // isForeground is true only for orientation values 1 and 9, the same rule as in onResume.
        int n2 = this.getScreenOrientation();
        if (n2 == 1 || n2 == 9) {
            this.isForeground = true;
            return;
        }
        this.isForeground = false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPreferenceChangeEvent(PreferenceChangeEvent preferenceChangeEvent) {
        // The event value is cast to Boolean. A non-Boolean value throws ClassCastException, and
        // null fails on unboxing. Both keys are checked independently.
        if (preferenceChangeEvent.key.equals(this.getString(R.string.map_save_local_logs_key))) {
            this.locationConsent = (Boolean) preferenceChangeEvent.value;
        }
        if (!preferenceChangeEvent.key.equals(this.getString(R.string.map_agree_to_request_mls_key))) return;
        this.agreeMlsRequest = (Boolean) preferenceChangeEvent.value;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Locale.getDefault().getLanguage();
        this.getResources().getConfiguration().locale.getLanguage();
        this.viewPager.getCurrentItem();
        MenuItem menuItem = menu.findItem(R.id.action_purchase_remove_ads_only);
        // The remove-ads item is shown only while the ad banner is visible.
        if (this.adBannerHidden) {
            menuItem.setVisible(false);
        } else {
            menuItem.setVisible(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int n2, String[] arrstring, int[] arrn) {
        // The initializer sees every result first, including request codes this activity does not
        // handle.
        CellInfoInitializer.onRequestResult(n2, this);
        boolean bl2 = false;
        boolean bl3 = false;
        switch (n2) {
            default: {
                super.onRequestPermissionsResult(n2, arrstring, arrn);
                return;
            }
            case 2: {
                if (arrn.length > 0 && arrn[0] == 0) {
                    this.locationPermission = true;
                    this.showToast(R.string.permission_granted_tryagain, 1);
                    return;
                }
                this.locationPermission = false;
                this.showToast(R.string.permission_not_granted, 0);
                return;
            }
            case 3: {
                if (arrn.length > 0 && arrn[0] == 0) {
                    this.hasPhoneStatePermission = true;
                    this.showToast(R.string.permission_granted_tryagain, 1);
                } else {
                    this.hasPhoneStatePermission = false;
                    this.showToast(R.string.readphonestate_perm_req, 0);
                }
                // The subscription listener and the SIM slots are refreshed whether or not phone
                // state was granted.
                this.registerSubscriptionListener();
                this.refreshSlots();
                return;
            }
            case 0: {
                // This code expects two results, and both must be granted. A shorter array counts
                // as a denial.
                if (arrn.length > 1) {
                    boolean bl4 = arrn[0] == 0;
                    boolean bl5 = arrn[1] == 0 ? true : bl2;
                    if (bl4 && bl5) {
                        this.hasLocationPermission = true;
                        this.showToast(R.string.permission_granted, 0);
                        this.scanCellInfo();
                        return;
                    }
                    this.hasLocationPermission = false;
                    this.showToast(R.string.permission_not_granted, 0);
                    return;
                }
                this.hasLocationPermission = false;
                this.showToast(R.string.permission_not_granted, 0);
                return;
            }
            case 100: {
                if (arrn.length > 0 && arrn[0] == 0) {
                    this.coarsePermission = true;
                    // isScanAlwaysAvailable exists only from API 18. On older releases
                    // scanAlwaysAvailable keeps its previous value.
                    if (Build.VERSION.SDK_INT >= 18) {
                        this.scanAlwaysAvailable = this.wifiManager.isScanAlwaysAvailable();
                    }
                    this.showToast(R.string.permission_granted, 0);
                    return;
                }
                this.coarsePermission = false;
                this.showToast(R.string.permission_not_granted, 0);
                return;
            }
            // Request code 200 falls through to the combined handling below. Every other known
            // code returns inside its own case.
            case 200: 
        }
        // Combined request: -100 marks a permission that was not part of this request
        HashMap hashMap = new HashMap();
        int n3 = 0;
        while (n3 < arrstring.length) {
            hashMap.put(arrstring[n3], arrn[n3]);
            ++n3;
        }
        int n4 = (Integer) hashMap.get(this.permFineLocation) == null ? -100 : (Integer) hashMap.get(this.permFineLocation);
        int n5 = (Integer) hashMap.get(this.permCoarseLocation) == null ? -100 : (Integer) hashMap.get(this.permCoarseLocation);
        int n6 = (Integer) hashMap.get(this.permReadPhoneState) == null ? -100 : (Integer) hashMap.get(this.permReadPhoneState);
        int n7 = n4 == 0 ? 1 : 0;
        int n8 = n5 == 0 ? 1 : 0;
        int n9 = n6 == 0 ? 1 : 0;
        // Results are 0 for granted and -1 for denied. The location flag changes only when both
        // fine and coarse location were part of this request. For example, a request for phone
        // state alone leaves hasLocationPermission as it was.
        if (n4 != -100 && n5 != -100) {
            Arxikh arxikh = this;
            if (n7 != 0) {
                if (n8 != 0) {
                    bl3 = true;
                }
            }
            arxikh.hasLocationPermission = bl3;
        }
        if (n6 != -100) {
            this.hasPhoneStatePermission = n9 != 0;
        }
        // One combined toast appears when all three are denied. Otherwise the location toast needs
        // both fine and coarse denied, so granting either one suppresses it.
        if (n4 == -1 && n5 == -1 && n6 == -1) {
            this.showToast(R.string.locationreadphonestate_perm_req, 1);
        } else {
            if (n4 == -1) {
                if (n5 == -1) {
                    this.showToast(R.string.location_perm_req, 1);
                }
            }
            if (n6 == -1) {
                this.showToast(R.string.readphonestate_perm_req, 1);
            }
        }
        // These run only when the flag is now true, which can be from an earlier grant, not only
        // from this request.
        if (this.hasPhoneStatePermission) {
            this.registerSubscriptionListener();
            this.refreshSlots();
        }
        if (!this.hasLocationPermission) return;
        this.scanCellInfo();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
        CellInfoInitializer.register(this);
        if (this.adView != null) {
            this.adView.resume();
        }
        this.resumedFlag = false;
        int n2 = this.getScreenOrientation();
        if (n2 == 1 || n2 == 9) {
            this.isForeground = true;
        } else {
            this.isForeground = false;
        }
        // While the intro is pending, permissions are not requested, so the prompts do not appear
        // over the intro screen.
        if (!this.introPending) {
            this.requestPermissionsIfNeeded();
        }
        if (!this.restartNeeded) return;
        this.restartNeeded = false;
        // The flag is cleared before showing, so the dialog appears once per request. It cannot be
        // dismissed with back or an outside touch.
        DialogFragment dialogFragment = QuitDialogFragment.newInstance(this.getResources().getString(R.string.restart_req), this.getResources().getString(R.string.restart_app));
        dialogFragment.setCancelable(false);
        dialogFragment.show(this.getFragmentManager(), "dASQ");
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // These keys must match the ones read back when state is restored.
        bundle.putLong("l1", this.assetVersion);
        bundle.putInt("i5", this.appVersionCode);
        bundle.putBoolean("b17", this.cellApiEnabled);
        this.saveGlState(bundle);
        this.saveNetworkState(bundle);
        this.saveMeasurementState(bundle);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String string) {
        boolean bl2;
        int n2;
        switch (string) {
            case "wappekey": {
                // List preferences are stored as strings and parsed here. A non-numeric value
                // throws NumberFormatException. The current value is the default, so a missing key
                // leaves the setting unchanged.
                n2 = Integer.valueOf(sharedPreferences.getString(string, String.valueOf(this.scanPeriod)));
                if (this.scanPeriod != n2) {
                    this.scanPeriod = n2;
                    return;
                }
                return;
            }
            case "motskey": {
                this.mode6 = Integer.valueOf(sharedPreferences.getString(string, String.valueOf(this.mode6)));
                return;
            }
            case "minmtkey": {
                n2 = Integer.valueOf(sharedPreferences.getString(string, String.valueOf(this.minMeasureTime)));
                if (this.minMeasureTime != n2) {
                    this.minMeasureTime = n2;
                    // changedFlags marks which setting changed, here slot 6 and slot 1 for rtvkey.
                    // The array must have at least 7 entries.
                    this.changedFlags[6] = true;
                    return;
                }
                return;
            }
            case "minmdiskey": {
                this.minMdisThreshold = Integer.valueOf(sharedPreferences.getString(string, String.valueOf(this.minMdisThreshold)));
                return;
            }
            case "maxlocakey": {
                this.maxLocationCount = Integer.valueOf(sharedPreferences.getString(string, String.valueOf(this.maxLocationCount)));
                return;
            }
            case "bsrkey": {
                // This value is stored as an int, not a string. Reading it with getString would
                // fail.
                this.bsRefreshRate = sharedPreferences.getInt(string, this.bsRefreshRate);
                return;
            }
            case "bslocationscountkey": {
                this.bsLocationsCount = sharedPreferences.getInt(string, this.bsLocationsCount);
                return;
            }
            case "matykey": {
                this.mapRefreshRate = Integer.valueOf(sharedPreferences.getString(string, String.valueOf(this.mapRefreshRate)));
                return;
            }
            case "maretykey": {
                this.mapAutoRetry = sharedPreferences.getBoolean(string, this.mapAutoRetry);
                return;
            }
            case "mabgcolkey": {
                this.mapBackgroundColor = Integer.valueOf(sharedPreferences.getString(string, String.valueOf(this.mapBackgroundColor)));
                return;
            }
            case "mahcbtkey": {
                bl2 = sharedPreferences.getBoolean(string, this.adsHidden);
                if (bl2 != this.adsHidden) {
                    this.adsHidden = bl2;
                    this.mapChanged = true;
                    return;
                }
                return;
            }
            case "msyskey": {
                n2 = Integer.valueOf(sharedPreferences.getString(string, String.valueOf(this.mapSystemMode)));
                if (this.mapSystemMode != n2) {
                    this.mapSystemMode = n2;
                    this.mapChanged = true;
                    return;
                }
                return;
            }
            case "zeroaskey": {
                bl2 = sharedPreferences.getBoolean(string, this.showSignalA);
                if (this.showSignalA != bl2) {
                    this.showSignalA = bl2;
                    return;
                }
                return;
            }
            case "rtshmaxkey": {
                n2 = Integer.valueOf(sharedPreferences.getString(string, String.valueOf(this.displayMode2)));
                if (this.displayMode2 != n2) {
                    this.displayMode2 = n2;
                    return;
                }
                return;
            }
            case "rtvkey": {
                n2 = Integer.valueOf(sharedPreferences.getString(string, String.valueOf(this.rawViews)));
                if (this.rawViews != n2) {
                    this.rawViews = n2;
                    this.changedFlags[1] = true;
                    return;
                }
                return;
            }
            case "notibarkey": {
                bl2 = sharedPreferences.getBoolean(string, this.notificationBar);
                if (this.notificationBar != bl2) {
                    this.notificationBar = bl2;
                    if (this.notificationBar) {
                        // Turning the bar on rebuilds the notification from the current cell
                        // lists. Turning it off cancels the notification with notifyId.
                        this.updateFromCellLists(this.primaryCells, this.secondaryCells);
                        return;
                    }
                    this.cancelNotification(this.notifyId);
                    return;
                }
                return;
            }
            case "keepalonkey": {
                // This key's value is kept in hideTitle, which is what setKeepScreenOn receives.
                bl2 = sharedPreferences.getBoolean(string, this.hideTitle);
                if (this.hideTitle == bl2) return;
                this.hideTitle = bl2;
                this.setKeepScreenOn(this.hideTitle);
                return;
            }
            case "notorsoundkey": {
                // Notification channels exist only from API 26. On older releases this preference
                // is ignored and notificationSound is never updated.
                if (Build.VERSION.SDK_INT < 26) return;
                bl2 = sharedPreferences.getBoolean(string, this.notificationSound);
                if (this.notificationSound == bl2) return;
                this.notificationSound = bl2;
                // Without an existing builder, only the flag changes. The new channel applies when
                // a builder exists.
                if (this.notificationBuilder == null) return;
                Notification.Builder builder = this.notificationBuilder;
                String string2 = this.notificationSound ? this.channelIdSound : this.channelIdSilent;
                builder.setChannelId(string2);
                return;
            }
            case "softnbkey": {
                this.keepScreenOn = sharedPreferences.getBoolean(string, this.keepScreenOn);
                this.updateWindowFlags();
                this.applyUiVisibility();
                return;
            }
            case "mapexpdbkey": {
                this.mapExpDbLimit = Integer.valueOf(sharedPreferences.getString(string, String.valueOf(this.mapExpDbLimit)));
                return;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The intro is launched with request code 203 on every start until the shown_intro
        // preference becomes true.
        boolean bl2 = this.preferences.getBoolean(this.getString(R.string.shown_intro), false);
        if (!bl2) {
            this.introPending = true;
            this.startActivityForResult(new Intent(this, IntroActivity.class), 203);
        }
        if (this.subscriptionsUnchanged(this.subscriptionManager, this.simCount)) return;
        this.showToast(R.string.restart_req, 1);
        this.showToast(R.string.restart_req, 1);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean bl2) {
        super.onWindowFocusChanged(bl2);
        // The UI visibility is re-applied each time the window regains focus.
        if (!bl2) return;
        this.applyUiVisibility();
    }

    public String getAndroidId() {
        String string = Settings.Secure.getString(this.getContentResolver(), "android_id");
        // Only this one fixed ID value is replaced by the android_fake_id string resource. Any
        // other value is returned unchanged.
        if (!string.equalsIgnoreCase("9774d56d682e549c")) return string;
        string = this.getString(R.string.android_fake_id);
        return string;
    }

    void startCollecting() {
        // Only one collection task runs at a time, and none starts once cancelled is set.
        if (this.collectRunning) return;
        if (this.cancelled) return;
        this.collectTask = new CellScanTask();
        this.collectTask.execute(new Void[0]);
    }

    String getInstallerPackage() {
        String string = this.getString(R.string.package_name);
        // This is null when the installer is unknown.
        return this.getApplicationContext().getPackageManager().getInstallerPackageName(string);
    }

    public ArrayList<CellRecord> getSimCellInfos() {
        return this.primaryCells;
    }

    public int getSimCellInfoCount() {
        return this.primaryCells.size();
    }

    public String buildSummary() {
        // An empty list shows "-". The second SIM appears only when simCount is above 1. For
        // example, ": 2SIM (A/B), brand, model".
        String string = this.primaryCells.size() != 0 ? this.primaryCells.get(0).label : "-";
        String string2 = this.secondaryCells.size() != 0 ? this.secondaryCells.get(0).label : "-";
        String string3 = String.valueOf(string) + (this.simCount > 1 ? "/" + string2 : "");
        return ": " + this.simCount + "SIM (" + string3 + "), " + DeviceUtils.getBrand() + ", " + DeviceUtils.getModel();
    }

    public Typeface getDigitalTypeface() {
        // Indexes 0 and any unknown value give digital-7, 1 gives Segment7, 2 gives sans serif and
        // 3 gives serif. Each asset font is loaded again on every call.
        switch (this.fontSizeIndex) {
            default: {
                return Typeface.createFromAsset(this.getAssets(), "fonts/digital-7-mono.ttf");
            }
            case 3: {
                return Typeface.SERIF;
            }
            case 2: {
                return Typeface.SANS_SERIF;
            }
            case 1: {
                return Typeface.createFromAsset(this.getAssets(), "fonts/Segment7Standard.otf");
            }
            case 0: 
        }
        return Typeface.createFromAsset(this.getAssets(), "fonts/digital-7-mono.ttf");
    }

    public Typeface getSegmentTypeface() {
        // Here indexes 0, 1 and unknown values all give Segment7.
        switch (this.fontSizeIndex) {
            default: {
                return Typeface.createFromAsset(this.getAssets(), "fonts/Segment7Standard.otf");
            }
            case 3: {
                return Typeface.SERIF;
            }
            case 2: {
                return Typeface.SANS_SERIF;
            }
            case 1: 
            case 0: 
        }
        return Typeface.createFromAsset(this.getAssets(), "fonts/Segment7Standard.otf");
    }

    public void initAppInfo() {
        // appInfo is resolved once. getApplicationInfo is used only when getAppInfo returns null.
        if (this.appInfo == null) {
            this.appInfo = this.getAppInfo();
            if (this.appInfo == null) {
                this.appInfo = this.getApplicationInfo();
            }
        }
        this.appUid = this.appInfo.uid;
    }

    public void generateSessionUuid() {
        // Each call replaces the session ID with a new random UUID.
        this.sessionUuid = UUID.randomUUID().toString();
    }
}
