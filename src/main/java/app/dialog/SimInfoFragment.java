/*
 * Shows a read-only page of device facts and per-SIM details, and redraws it whenever the user or
 * the app asks. onViewCreated binds the views, wires the click handlers and makes the first draw.
 * After that, updateInfo is the one drawing routine, called again from onResume, the refresh
 * paths, the IMEI checkbox and two EventBus subscriptions held from onCreate to onDestroy. Slot
 * data comes from the SignalMonitor singleton, which supplies TelephonyInfo records for slots 0
 * and 1, a slot count and a scanning flag. The hideImei flag, kept across recreation in the saved
 * state, decides whether identifiers are drawn at all; the phone-state permission decides whether
 * drawn identifiers are tinted red.
 */
package app.dialog;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import app.cellinfo.CellInfoUtils;
import app.cellinfo.TelephonyInfo;
import app.location.model.SignalMonitor;
import com.pelmelix.activity.PermissionRequestActivity;
import events.UpdateDataEvent;
import events.ViewConfigEvent;
import com.melrotia.cellinfolite.R;
import com.melrotia.cellinfolite.utility.PermissionChecker;
import events.LocationPermissionEvent;

import org.greenrobot.eventbus.ThreadMode;

/*
 * This class displays device information and information about SIM cards.
 */
public class SimInfoFragment extends Fragment {

    /**
     * The button and the text view both call refresh(), so tapping either gives the same
     * permission check, redraw and toast.
     */
    private Button refreshButton;
    private TextView refreshTextView;
    // SIM 2
    private TextView phoneNumber2;
    private TextView simCountry2;
    private TextView simOperator2;
    private TextView simOperatorId2;
    private TextView cardNo2;
    private TextView simState2;
    private TextView serviceState2;
    private TextView roaming2;
    private TextView imei2;
    private TextView imsi2;
    private TextView phoneType2;
    private TextView imeiLabel2;
    /**
     * Fields without a 2 suffix belong to the first displayed slot, which holds slot 1's data when
     * slot 0 has no record.
     */
    private TextView simOperator;
    private TextView simOperatorId;
    private TextView cardNo;
    private TextView simState;
    private TextView serviceState;
    private TextView roaming;
    private TextView sim1Info;
    private TextView imeiLabel;
    private TextView phoneTypeLabel;
    private TextView phoneTypeLabel2;
    /**
     * The second-slot header and table are hidden when the slot count is 1 and made visible for
     * any other count.
     */
    private TextView sim2Header;
    private TableLayout sim2Table;
    private TableRow imeiRow2;
    private TableRow phoneTypeRow2;
    private TableRow imsiRow;
    private TableRow imeiRow;
    private TableRow cardNoRow;
    /**
     * Shared source of the per-slot records, the slot count and the scanning flag; updateInfo
     * reads it afresh on every call rather than caching records here.
     */
    SignalMonitor telephonyInfo = SignalMonitor.getInstance();
    /**
     * Starts true, so identifiers show the grey "not shown" text until the user unchecks the box;
     * a saved value from onCreateView replaces this default.
     */
    private boolean hideImei = true;

    private CheckBox hideImeiCheckBox;

    private TableRow imsiRow2;
    private TableRow cardNoRow2;

    private TextView deviceModel, hardware, imei, imsi, phoneNumber, simCountry, androidVersion,
            cpuArchitecture;

    private TextView phoneType, worldPhoneTv, voiceCapableTv, videoCapableTv,
            videoEnableTv, volteCapableTv, wifiCallCapableTv, battery;

    private TextView ramTotal, ramFree, ramThreshold, ramLow;

    /**
     * Container for the permission request button; updatePermissionVisibility shows it only while
     * the phone-state permission is missing.
     */
    private View readPhoneStateHolder;
    private Button requestPermissionButton;

    /**
     * Must run after bindViews, because every listener is set on a view that bindViews looks up;
     * onViewCreated calls them in that order.
     */
    private void setListeners() {
        requestPermissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without the permission the user is sent to a separate request activity; with it,
                // the page just redraws.
                if (!PermissionChecker.getInstance().getPhoneStatePermission(getContext())) {
                    Bundle args = new Bundle();
                    // The extra is added only on API 23 and above, where runtime permission
                    // requests exist; on older releases the activity receives an empty bundle.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        args.putBoolean("PERMISSION_READ_PHONE_STATE", true);
                    }
                    startActivity(new Intent(getActivity(), PermissionRequestActivity.class).putExtras(args));
                    // Replaces the default activity transition with the app's fade-in and fade-out
                    // animations.
                    getActivity().overridePendingTransition(R.anim.activity_fade_in,
                            R.anim.activity_fade_out);
                } else {
                    // Reached when the permission is already granted, so a confirmation toast and
                    // a fresh draw replace the request.
                    showToast(R.string.permission_granted, Toast.LENGTH_SHORT);
                    updateInfo();
                }
            }
        });

        hideImeiCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox's new state becomes the flag before the redraw, so the next
                // updateInfo call shows or hides identifiers to match; the flag is persisted only
                // in onSaveInstanceState.
                hideImei = ((CheckBox) v).isChecked();
                updateInfo();
            }
        });

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh();
            }
        });

        refreshTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refresh();
            }
        });
    }

    /**
     * Uses the application context and does nothing when the fragment is detached, so callers need
     * no null check of their own.
     */
    public void showToast(int resID, int length) {
        if (getActivity() != null)
            Toast.makeText(getActivity().getApplicationContext(), resID, length).show();
    }


    /**
     * Redraws every row from the current SignalMonitor state, the permission state and hideImei.
     * It does this in stages: labels by slot count, the first slot's rows, the second slot's rows
     * when the count is 2, then the device, memory, battery and voice-capability rows. Rows whose
     * source record is null are mostly left untouched, so they keep whatever they showed before.
     */
    public void updateInfo() {

        if (getActivity() == null) return;
        // With no slot records nothing is redrawn, and the page keeps its previous contents or the
        // layout's initial text.
        if (telephonyInfo.getCellInfoCount() == 0) return;

        PermissionChecker permissionChecker = PermissionChecker.getInstance();

        TelephonyInfo info0, info1;
        String dash = getString(R.string.one_dash);
        String readPhoneStatePermReq = getString(R.string.read_phone_state_perm_req);

        // The count picks the label set: 1 gives the unnumbered labels and hides the second-slot
        // table, and any other count gives the numbered labels for both slots.
        int tele_count = telephonyInfo.getCellInfoCount();
        // The scanning flag is read once here and used for both slots' no-service test.
        boolean scan = telephonyInfo.scanning;

        info0 = telephonyInfo.getCellInfoById(0);
        info1 = telephonyInfo.getCellInfoById(1);

        if (info0 == null) {
            // only the second slot has data: show it in the first place
            info0 = info1;
            // After the swap, info1 holds the slot-0 lookup that was just found null; the
            // second-slot block re-reads slot 1 before using info1.
            info1 = telephonyInfo.getCellInfoById(0);
        }
        if (tele_count == 1) {
            // The MEID label is used only when the type name is exactly "CDMA"; a null record, a
            // null name or a name such as "GSM" gives the IMEI label.
            if (info0 == null || info0.phoneTypeName == null
                    || !info0.phoneTypeName.equals("CDMA")) {
                imeiLabel.setText(getString(R.string.imei));
            } else imeiLabel.setText(getString(R.string.meid));

            phoneTypeLabel.setText(getString(R.string.phone_type));
            sim1Info.setText(getString(R.string.sim_info));
            sim2Header.setVisibility(View.GONE);
            sim2Table.setVisibility(View.GONE);
            imeiRow2.setVisibility(View.GONE);
            phoneTypeRow2.setVisibility(View.GONE);

        } else {
            // Each slot's label is chosen on its own, so one CDMA slot and one GSM slot get "MEID
            // 1" and "IMEI 2" style labels side by side.
            if (info0 == null || info0.phoneTypeName == null
                    || !info0.phoneTypeName.equals("CDMA")) {
                imeiLabel.setText(getString(R.string.imei1));
            } else imeiLabel.setText(getString(R.string.meid1));
            if (info1 == null || info1.phoneTypeName == null
                    || !info1.phoneTypeName.equals("CDMA")) {
                imeiLabel2.setText(getString(R.string.imei2));
            } else imeiLabel2.setText(getString(R.string.meid2));

            phoneTypeLabel.setText(getString(R.string.phone_type1));
            phoneTypeLabel2.setText(getString(R.string.phone_type2));
            sim1Info.setText(getString(R.string.sim_info1));
            sim2Header.setVisibility(View.VISIBLE);
            sim2Table.setVisibility(View.VISIBLE);

            imeiRow2.setVisibility(View.VISIBLE);
            phoneTypeRow2.setVisibility(View.VISIBLE);
        }

        // Each identifier row has three outcomes: grey "not shown" when hidden or when there is no
        // record, the plain value when the permission is granted, and the value tinted red when it
        // is not.
        if (!hideImei && info0!= null) {
            if (permissionChecker.getPhoneStatePermission(getContext())) {
                imei.setText(info0.imei);
            } else
                imei.setText(CellInfoUtils.colorSpan(info0.imei, Color.RED));
        } else {
            imei.setText(CellInfoUtils.colorSpan(getActivity().getString(R.string.not_shown), Color.GRAY));
        }
        // The country is set only when a record exists; otherwise the row keeps its earlier text.
        if (info0 != null) simCountry.setText(info0.country2);

        if (!hideImei && info0 != null) {
            if (permissionChecker.getPhoneStatePermission(getContext())) {
                cardNo.setText(info0.serialNumber);
            } else
                cardNo.setText(CellInfoUtils.colorSpan(info0.serialNumber, Color.RED));
        } else {
            cardNo.setText(CellInfoUtils.colorSpan(getActivity().getString(R.string.not_shown), Color.GRAY));
        }

        if (!hideImei && info0 != null) {
            if (permissionChecker.getPhoneStatePermission(getContext())) {
                imsi.setText(info0.subscriberId);
            } else
                imsi.setText(CellInfoUtils.colorSpan(info0.subscriberId, Color.RED));
        } else {
            imsi.setText(CellInfoUtils.colorSpan(getActivity().getString(R.string.not_shown), Color.GRAY));
        }

        if (!hideImei && info0 != null) {
            if (permissionChecker.getPhoneStatePermission(getContext())) {
                phoneNumber.setText(info0.phoneNumber);
            } else
                phoneNumber.setText(CellInfoUtils.colorSpan(info0.phoneNumber, Color.RED));
        } else {
            phoneNumber.setText(CellInfoUtils.colorSpan(getActivity().getString(R.string.not_shown), Color.GRAY));
        }

        if (info0 != null) {
            simOperator.setText(info0.operatorName);
            // The MCC/MNC suffix is dropped when simMcc is -1. For example, simOperator "12345"
            // with MCC 123 and MNC 45 gives "12345 (MCC: 123, MNC: 45)", while simMcc -1 gives
            // just "12345".
            String mccmnc = info0.simOperator + (info0.simMcc == -1 ? "" :
                    (" (MCC: " + info0.simMcc + ", MNC: " + info0.simMnc + ")"));
            simOperatorId.setText(mccmnc);
        }
        SpannableString phoneTypeText;
        if (info0 != null && info0.phoneTypeName != null) {
            // The type name is passed to colorOutsideMatch along with the list of known type names
            // and dark grey; a missing record or name shows the plain dash instead.
            phoneTypeText = CellInfoUtils.colorOutsideMatch(info0.phoneTypeName,
                    "NONE/GSM/CDMA/SIP",
                    Color.DKGRAY);
        } else
            phoneTypeText = new SpannableString(dash);
        phoneType.setText(phoneTypeText);
        if (info0 != null) {
            // The SIM state text gets the positive flag only for SIM_STATE_READY, and the service
            // text only for STATE_IN_SERVICE.
            simState.setText(CellInfoUtils.colorByFlag(info0.simState == TelephonyManager.SIM_STATE_READY,
                    info0.simStateName));

            String serviceStatus = CellInfoUtils.getServiceStateName(info0.serviceState);
            // A SIM in an unknown or absent state counts as having no service only while no scan
            // is running; during a scan, that state alone does not blank the roaming row.
            boolean no_service = !scan && (info0.simState == TelephonyManager.SIM_STATE_UNKNOWN ||
                    info0.simState == TelephonyManager.SIM_STATE_ABSENT);
            serviceState.setText(CellInfoUtils.colorByFlag(info0.serviceState == ServiceState.STATE_IN_SERVICE,
                    serviceStatus));
            // Roaming shows yes or no only when the service state is neither out of service nor
            // powered off and no_service is false. For example, IN_SERVICE with a READY SIM shows
            // yes or no, while OUT_OF_SERVICE shows the dash. The flag is passed negated, with
            // "no" as the first string.
            if (info0.serviceState != ServiceState.STATE_OUT_OF_SERVICE
                    && info0.serviceState != ServiceState.STATE_POWER_OFF && !no_service) {
                roaming.setText(CellInfoUtils.colorPair(!info0.roaming,
                        getString(R.string.no),
                        getString(R.string.yes)));
            } else
                roaming.setText(dash);
        }
        // The second slot is filled only when the count is exactly 2; with a count of 1 its table
        // stays hidden.
        if (tele_count == 2) {

            // Slot 1 is read directly here, so this section shows slot 1's record whatever the
            // swap above did.
            info1 = telephonyInfo.getCellInfoById(1);
            // This uses the same three-way rule as the first slot: hidden or missing, plain with
            // permission, red without.
            if (info1 != null && !hideImei) {
                if (permissionChecker.getPhoneStatePermission(getContext())) {
                    imei2.setText(info1.imei);
                } else
                    imei2.setText(CellInfoUtils.colorSpan(info1.imei, Color.RED));
            } else
                imei2.setText(CellInfoUtils.colorSpan(getActivity().getString(R.string.not_shown), Color.GRAY));
            if (info1 != null) simCountry2.setText(info1.country2);

            if (info1 != null && !hideImei) {
                if (permissionChecker.getPhoneStatePermission(getContext())) {
                    cardNo2.setText(info1.serialNumber);
                } else
                    cardNo2.setText(CellInfoUtils.colorSpan(info1.serialNumber, Color.RED));
            } else
                cardNo2.setText(CellInfoUtils.colorSpan(getActivity().getString(R.string.not_shown), Color.GRAY));

            if (info1 != null && !hideImei) {
                if (permissionChecker.getPhoneStatePermission(getContext())) {
                    imsi2.setText(info1.subscriberId);
                } else
                    imsi2.setText(CellInfoUtils.colorSpan(info1.subscriberId, Color.RED));
            } else
                imsi2.setText(CellInfoUtils.colorSpan(getActivity().getString(R.string.not_shown), Color.GRAY));

            if (info1 != null && !hideImei) {
                if (permissionChecker.getPhoneStatePermission(getContext())) {
                    phoneNumber2.setText(info1.phoneNumber);
                } else
                    phoneNumber2.setText(CellInfoUtils.colorSpan(info1.phoneNumber, Color.RED));
            } else
                phoneNumber2.setText(CellInfoUtils.colorSpan(getActivity().getString(R.string.not_shown), Color.GRAY));
            if (info1 != null) {
                simOperator2.setText(info1.operatorName);
                String mccmnc = info1.simOperator + (info1.simMcc == -1 ? "" :
                        (" (MCC: " + info1.simMcc + ", MNC: " + info1.simMnc + ")"));
                simOperatorId2.setText(mccmnc);
            }

            SpannableString phoneTypeText2;
            if (info1 != null && info1.phoneTypeName != null) {
                phoneTypeText2 = CellInfoUtils.colorOutsideMatch(info1.phoneTypeName,
                        "NONE/GSM/CDMA/SIP",
                        Color.DKGRAY);
            } else
                phoneTypeText2 = new SpannableString(dash);
            phoneType2.setText(phoneTypeText2);

            if (info1 != null) {
                simState2.setText(CellInfoUtils.colorByFlag(info1.simState == TelephonyManager.SIM_STATE_READY,
                        info1.simStateName));
                String serviceStatus = CellInfoUtils.getServiceStateName(info1.serviceState);
                boolean no_service = !scan && (info1.simState == TelephonyManager.SIM_STATE_UNKNOWN ||
                        info1.simState == TelephonyManager.SIM_STATE_ABSENT);
                serviceState2.setText(CellInfoUtils.colorByFlag(info1.serviceState == ServiceState.STATE_IN_SERVICE,
                        serviceStatus));
                if (info1.serviceState != ServiceState.STATE_OUT_OF_SERVICE
                        && info1.serviceState != ServiceState.STATE_POWER_OFF && !no_service) {
                    roaming2.setText(CellInfoUtils.colorPair(!info1.roaming,
                            getString(R.string.no),
                            getString(R.string.yes)));
                } else
                    roaming2.setText(dash);
            }

        }
        // The device rows do not depend on SIM records and are redrawn on every call that passes
        // the early returns.
        deviceModel.setText(CellInfoUtils.getDeviceName());

        hardware.setText(CellInfoUtils.capitalize(Build.HARDWARE));

        SpannableString mobileprovidername0 = CellInfoUtils.getDeviceInfo();
        androidVersion.setText(mobileprovidername0);

        // Recognised architecture families get a prefix. For example, "armv7l" becomes "ARM
        // (armv7l)" and "x86_64" becomes "x86 (x86_64)", while a value matching none of the tests,
        // such as "aarch64", is shown unchanged.
        String cpuArch = System.getProperty("os.arch");
        if (cpuArch != null) {
            if (cpuArch.toLowerCase().contains("arm")) cpuArch = "ARM (" + cpuArch + ")";
            else if (cpuArch.toLowerCase().contains("x86")) cpuArch = "x86 (" + cpuArch + ")";
            else if (cpuArch.toLowerCase().contains("mips")) cpuArch = "MIPS (" + cpuArch + ")";
            cpuArchitecture.setText(cpuArch);
        } else cpuArchitecture.setText(dash);

        // Any exception in the memory block is swallowed, leaving the RAM rows as they were.
        try {
            ActivityManager activityManager = (ActivityManager) getActivity().getApplicationContext().
                    getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mem_info;
            mem_info = new ActivityManager.MemoryInfo();
            // The four getters share one MemoryInfo, and each refills it through getMemoryInfo
            // before reading its own field.
            ramTotal.setText(getTotalRam(activityManager, mem_info));

            ramFree.setText(getFreeRam(activityManager, mem_info));

            ramThreshold.setText(getThresholdRam(activityManager, mem_info));

            ramLow.setText(getLowMemory(activityManager, mem_info));
        } catch (Exception ignored) {
        }

        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Passing a null receiver returns the current sticky ACTION_BATTERY_CHANGED intent without
        // registering anything, so nothing needs unregistering later.
        Intent batteryStatus = getActivity().registerReceiver(null, ifilter);

        int level = -1;
        int scale = -1;
        int charging = 0;
        // -1001 marks that no battery intent was read; together with -1 for level and scale, it
        // selects the "n/a" text below.
        int status = -1001;
        try {
            if (batteryStatus != null) {
                level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // A full battery counts as charging too, so a plugged-in, full battery also gets
                // the " (charging)" suffix.
                charging = (status == BatteryManager.BATTERY_STATUS_CHARGING ||
                        status == BatteryManager.BATTERY_STATUS_FULL) ? 1 : 0;
            }

        } catch (Exception ignored) {
            level = -1;
            scale = -1;
            status = -1001;
        }
        // The percentage keeps one decimal place. For example, level 57 and scale 100 give 57.0%,
        // and level 1 and scale 3 give 0.3333 × 1000 = 333.33, rounded to 333 and divided by 10 to
        // give 33.3%.
        String batteryLife = (level != -1 && scale != -1 && status != -1001) ?
                ((Math.round(((float) level / (float) scale) * 100.0f * 10) / 10.0f) + "%" +
                        (charging != 0 ? " (charging)" : "")) : "n/a";
        battery.setText(batteryLife);

        // The voice-capability rows come from the first non-null record, slot 0 first and slot 1
        // as a fallback; with neither, these rows keep their earlier text.
        TelephonyInfo telephonyInfo1 = telephonyInfo.getCellInfoById(0);
        if (telephonyInfo1 == null) {
            telephonyInfo1 = telephonyInfo.getCellInfoById(1);
        }

        if (telephonyInfo1 != null) {
            // The flags are refreshed from the resources and the telephony manager before any of
            // them is read, so each draw reflects the current device settings.
            telephonyInfo1.updateVoiceFlags(getResources(), telephonyInfo.getTelephonyManager(getContext()));
            voiceCapableTv.setText(CellInfoUtils.colorPair(telephonyInfo1.voiceCapable,
                    getString(R.string.yes), getString(R.string.no)));
            String videoTelephony = telephonyInfo1.videoTelephonyText;
            // A capability whose text equals the dash string shows the dash instead of yes or no;
            // the same test repeats for video calling, VoLTE and Wi-Fi calling.
            if (videoTelephony != null && videoTelephony.equals(dash)) {
                videoCapableTv.setText(dash);
            } else {
                videoCapableTv.setText(CellInfoUtils.colorPair(telephonyInfo1.videoTelephonyAvailable
                        , getString(R.string.yes), getString(R.string.no)));
            }

            String videoCalling = telephonyInfo1.videoCallingText;
            if (videoCalling != null && videoCalling.equals(dash)) {
                videoEnableTv.setText(dash);
            } else {
                videoEnableTv.setText(CellInfoUtils.colorPair(telephonyInfo1.videoCallingAvailable
                        , getString(R.string.yes), getString(R.string.no)));
            }


            String volte = telephonyInfo1.volteText;
            if (volte != null && volte.equals(dash)) {
                volteCapableTv.setText(dash);
            } else {
                volteCapableTv.setText(CellInfoUtils.colorPair(telephonyInfo1.volteAvailable
                        , getString(R.string.yes), getString(R.string.no)));
            }

            String wifiCalling = telephonyInfo1.wifiCallingText;
            if (wifiCalling != null && wifiCalling.equals(dash)) {
                wifiCallCapableTv.setText(dash);
            } else {
                wifiCallCapableTv.setText(CellInfoUtils.colorPair(telephonyInfo1.wifiCallingAvailable
                        , getString(R.string.yes), getString(R.string.no)));
            }
            // The world-phone value is drawn only with the phone-state permission; otherwise the
            // row shows the permission-required message in red.
            if (PermissionChecker.getInstance().getPhoneStatePermission(getContext())) {
                worldPhoneTv.setText(CellInfoUtils.colorPair(telephonyInfo1.worldPhone,
                        getString(R.string.yes), getString(R.string.no)));
            } else {
                worldPhoneTv.setText(CellInfoUtils.colorSpan(readPhoneStatePermReq, Color.RED));
            }
        }
    }

    /**
     * MAIN thread mode delivers the event on the UI thread, so updateInfo can touch views whatever
     * thread posted it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateDataEvent(UpdateDataEvent updateCellData) {
        // Data updates for page 9 redraw the tables, like view-config events below.
        if (!updateCellData.appliesTo(9)) {
            return;
        }
        updateInfo();
    }

    /**
     * View-configuration changes are filtered by the same appliesTo(9) test as data updates before
     * redrawing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangeViewCongifEvent(ViewConfigEvent viewConfigEvent) {

        if (!viewConfigEvent.appliesTo(9)) {
            return;
        }
        updateInfo();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPermissionsAccepted(LocationPermissionEvent locationPermissionEvent) {
        // Only events whose type field equals 2 trigger a refresh; all other permission events are
        // ignored here.
        if (locationPermissionEvent.type == 2) {
            refresh();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Registering in onCreate and unregistering in onDestroy keeps the three subscriptions
        // active for the whole fragment lifetime, including while its view is being recreated.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        // The fragment unregisters before the base class tears down, so no event is delivered
        // during destruction.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The saved flag is restored before inflation, so bindViews can apply it to the checkbox
        // when the views are bound.
        if (savedInstanceState != null) {
            hideImei = savedInstanceState.getBoolean("a");
        }
        return inflater.inflate(R.layout.pager_fixedinfo, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The order matters: views must be bound before the listeners are attached and before
        // updateInfo writes to them.
        bindViews(view);
        setListeners();
        updateInfo();
    }

    /**
     * Looks up every view the page uses, syncs the checkbox and the permission holder with the
     * current state, and on Android 10 and above hides the IMEI, IMSI and card-number rows.
     */
    void bindViews(View v) {
        sim1Info = v.findViewById(R.id.tv_sim1_info);
        imeiLabel = v.findViewById(R.id.tv_imei1);
        phoneTypeLabel = v.findViewById(R.id.tv_phonetype1);
        deviceModel = v.findViewById(R.id.model);
        imei = v.findViewById(R.id.imei);
        imsi = v.findViewById(R.id.imsi);
        phoneNumber = v.findViewById(R.id.phonenumber);
        phoneType = v.findViewById(R.id.phonetype);
        androidVersion = v.findViewById(R.id.android_version);
        hardware = v.findViewById(R.id.hw);
        cpuArchitecture = v.findViewById(R.id.cpu_architecture);
        ramTotal = v.findViewById(R.id.ram_total);
        ramFree = v.findViewById(R.id.ram_free);
        ramThreshold = v.findViewById(R.id.ram_thres);
        ramLow = v.findViewById(R.id.ram_low);

        imeiRow = v.findViewById(R.id.row_imei);
        imsiRow = v.findViewById(R.id.row_imsinum);
        cardNoRow = v.findViewById(R.id.row_cardnum);
        battery = v.findViewById(R.id.battery);
        simCountry = v.findViewById(R.id.simcountry);
        simOperator = v.findViewById(R.id.simoperator);
        simOperatorId = v.findViewById(R.id.simoperatorid);
        cardNo = v.findViewById(R.id.cardno);
        simState = v.findViewById(R.id.simstate);
        serviceState = v.findViewById(R.id.servicestate);
        roaming = v.findViewById(R.id.roaming);
        imeiLabel2 = v.findViewById(R.id.tv_imei2);
        phoneTypeLabel2 = v.findViewById(R.id.tv_phonetype2);
        sim2Header = v.findViewById(R.id.sim2_header);
        sim2Table = v.findViewById(R.id.sim2_table);
        imeiRow2 = v.findViewById(R.id.row_imei2);
        phoneTypeRow2 = v.findViewById(R.id.row_phonetype2);
        simCountry2 = v.findViewById(R.id.simcountry2);
        phoneNumber2 = v.findViewById(R.id.phonenumber2);
        imsi2 = v.findViewById(R.id.imsi2);
        simOperator2 = v.findViewById(R.id.simoperator2);
        simOperatorId2 = v.findViewById(R.id.simoperatorid2);
        phoneType2 = v.findViewById(R.id.phonetype2);
        imei2 = v.findViewById(R.id.imei2);
        cardNo2 = v.findViewById(R.id.cardno2);
        simState2 = v.findViewById(R.id.simstate2);
        serviceState2 = v.findViewById(R.id.servicestate2);
        roaming2 = v.findViewById(R.id.roaming2);
        imsiRow2 = v.findViewById(R.id.row_imsinum2);
        cardNoRow2 = v.findViewById(R.id.row_cardnum2);
        worldPhoneTv = v.findViewById(R.id.world_phone_tv);
        voiceCapableTv = v.findViewById(R.id.voice_capable_tv);
        videoCapableTv = v.findViewById(R.id.video_capable_tv);
        videoEnableTv = v.findViewById(R.id.video_enable_tv);
        volteCapableTv = v.findViewById(R.id.volte_capable_tv);
        wifiCallCapableTv = v.findViewById(R.id.wificall_capable_tv);
        hideImeiCheckBox = v.findViewById(R.id.hideIMEI);
        // The checkbox is set from the field rather than the other way round, so a restored
        // hideImei value shows up in the UI.
        hideImeiCheckBox.setChecked(hideImei);

        requestPermissionButton = v.findViewById(R.id.btn_request_readphonestate);
        readPhoneStateHolder = v.findViewById(R.id.read_phone_state_button_holder);
        // This needs readPhoneStateHolder, so it is called only after that view has been looked
        // up.
        updatePermissionVisibility();
        refreshButton = (Button) v.findViewById(R.id.refresh_fixed_info);
        refreshTextView = v.findViewById(R.id.refresh_textview_devicesimtab);
        // updateInfo later sets imeiRow2 visible or gone according to the slot count, so only the
        // other five rows keep the GONE set here for good.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            imeiRow.setVisibility(View.GONE);
            imsiRow.setVisibility(View.GONE);
            cardNoRow.setVisibility(View.GONE);
            imeiRow2.setVisibility(View.GONE);
            imsiRow2.setVisibility(View.GONE);
            cardNoRow2.setVisibility(View.GONE);
        }

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (getActivity() != null) getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Refills memInfo and formats its available-memory byte count; the result is null if the call
     * or the formatting throws.
     */
    public String getFreeRam(ActivityManager activityManager, ActivityManager.MemoryInfo memInfo) {
        String freeRam = null;
        try {
            activityManager.getMemoryInfo(memInfo);
            freeRam = CellInfoUtils.formatBytes(memInfo.availMem);
        } catch (Exception ignored) {
        }
        return freeRam;
    }


    /**
     * Refills memInfo and turns the lowMemory flag into yes or no, passing the negated flag with
     * "no" first, the same pattern as the roaming row; the result is null on any exception.
     */
    public SpannableString getLowMemory(ActivityManager activityManager, ActivityManager.MemoryInfo memInfo) {
        SpannableString lowram = null;
        try {
            activityManager.getMemoryInfo(memInfo);
            lowram = CellInfoUtils.colorPair(!memInfo.lowMemory,
                    getString(R.string.no),
                    getString(R.string.yes)
            );
        } catch (Exception ignored) {

        }
        return lowram;
    }

    /**
     * Refills memInfo and formats the threshold byte count; the result is null if anything throws.
     */
    public String getThresholdRam(ActivityManager activityManager, ActivityManager.MemoryInfo memInfo) {
        String ramThreshold = null;
        try {
            activityManager.getMemoryInfo(memInfo);
            ramThreshold = CellInfoUtils.formatBytes(memInfo.threshold);
        } catch (Exception ignored) {

        }
        return ramThreshold;
    }

    /**
     * Refills memInfo and formats the total-memory byte count; the result is null if anything
     * throws.
     */
    public String getTotalRam(ActivityManager activityManager, ActivityManager.MemoryInfo memInfo) {
        String totalRam = null;
        try {
            activityManager.getMemoryInfo(memInfo);
            totalRam = CellInfoUtils.formatBytes(memInfo.totalMem);
        } catch (Exception ignored) {

        }
        return totalRam;
    }

    /**
     * The permission holder is updated first, so the request button disappears as soon as the
     * permission is granted; the redraw and the confirmation toast follow.
     */
    public void refresh() {
        updatePermissionVisibility();
        updateInfo();
        showToast(R.string.data_refreshed, Toast.LENGTH_SHORT);
    }

    public void updatePermissionVisibility() {
        // Only the read-phone-state permission is checked; the holder is hidden when it is granted
        // and shown otherwise.
        if (PermissionChecker.getInstance().getPhoneStatePermission(getContext())) {
            readPhoneStateHolder.setVisibility(View.GONE);
        } else {
            readPhoneStateHolder.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume redraws the page, so values that changed while the fragment was paused show
        // up on return.
        updateInfo();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores the checkbox state under the same "a" key that onCreateView reads back.
        outState.putBoolean("a", hideImei);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {

        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
