/*
 * Builds long plain-text diagnostic reports about the phone's SIMs, cells, location, permissions,
 * WiFi and plotting state, mostly by reading fields and helpers on the shared SignalMonitor,
 * ScanState, CellInfoManager and PermissionChecker instances that the constructor stores.
 * getDebugReport is the main entry point: it builds one string section by section and calls
 * getPhoneTypeReport, getSubscriptionReport and isDualSimMode along the way, while
 * getReflectionReport is a separate report built from reflective dumps. Building the debug report
 * also writes to shared state: it stores fresh memory figures into state.deviceInfo and refreshes
 * the voice flags of the slot 0 TelephonyInfo before reading them. The debug report records the
 * sizes of the two signal lists at entry and checks them again at three points, returning the text
 * so far with an "array size changed" note if either list has changed size.
 */
package com.melrotia.cellinfolite.utility;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;

import androidx.core.content.ContextCompat;

import com.pelmelix.sdk.vo.MNSIDataForSubscriber;
import com.melrotia.cellinfolite.R;
import com.melrotia.cellinfolite.app.Global1;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.cellinfo.AppConstants;
import app.cellinfo.CellInfoUtils;
import app.cellinfo.CellSequencer;
import app.cellinfo.CellSignalInfo;
import app.cellinfo.CellSnapshot;
import app.cellinfo.CellSnapshot2;
import app.cellinfo.ReflectiveTelephony;
import app.cellinfo.TelephonyInfo;
import app.cellinfo.WifiNetworkInfo;
import app.location.model.ScanState;
import app.location.model.SignalMonitor;
import app.monitor2.CellInfoManager;

/**
 * This class builds plain-text diagnostic reports from the signal monitor, the WiFi scan state,
 * the cell info helper and the permission checks. getDebugReport also pushes memory info into
 * state.deviceInfo and refreshes voice flags, so building a report changes shared state.
 */
public class SystemInfoReport {

    /** signal monitor */
    SignalMonitor state;
    /** wifi state monitor */
    ScanState wifiMonitor;
    /** cell info helper */
    CellInfoManager cellHelper;
    /** permission checks */
    PermissionChecker permissions;

    /**
     * default constructor : get the current state of the signal monitor
     */
    public SystemInfoReport() {
        // Holds the instances that getInstance returns at construction time; every report method
        // reads live fields through these references when it is called, so nothing about the
        // report content is fixed here.
        state = SignalMonitor.getInstance();
        wifiMonitor = ScanState.getInstance();
        cellHelper = CellInfoManager.getInstance();

        // The permission checker is queried at report time, sometimes with the given Context and
        // sometimes with Global1.instance, so a permission granted after construction still shows
        // up in later reports.
        permissions = PermissionChecker.getInstance();
    }

    /**
     * get the subscription IDs/slot indexes values depending on API
     *
     * @param sm SubscriptionManager
     * @param index SIM slot index (0 or 1)
     * @return subscription report
     */
    public String getSubscriptionReport(SubscriptionManager sm, int index) {

        // Each branch below appends exactly one line that starts with a newline, so callers can
        // concatenate the result directly after other text. For example, slot index 0 with no
        // active subscription yields "\n*SubInfo SIM1: null". The success line prints the raw
        // index followed by the subscription id, while the other lines print index + 1.
        String subData = "";

        // getActiveSubscriptionInfoForSimSlotIndex and the SubscriptionInfo getters exist only
        // from API 22, so older devices get a fixed "no info" line and these methods are never
        // called.
        if (Build.VERSION.SDK_INT >= 22) {

            // Reading subscription info needs READ_PHONE_STATE; checking first gives a readable
            // line instead of a SecurityException escaping into the report.
            if (permissions.getPhoneStatePermission(Global1.instance)) {

                // A null result means no active subscription sits in that slot, for example an
                // empty second tray.
                SubscriptionInfo si = sm.getActiveSubscriptionInfoForSimSlotIndex(index);

                if (si != null) {

                    subData += "\n*SubInfo SIM ("+index+", "+si.getSubscriptionId()+"): OK";
                    subData += ", Slot: "+ si.getSimSlotIndex();
                    // Display and carrier names are CharSequences that can be null; null prints
                    // the literal "null" instead of calling toString on it, and a present name is
                    // passed through CellInfoUtils.capitalize.
                    subData += ", Carrier Disp: "+ (si.getDisplayName() == null ? "null" : CellInfoUtils.capitalize(si.getDisplayName().toString()));
                    // The country ISO code is upper-cased for display, so "us" appears as "(US)";
                    // a null code prints "(null)".
                    subData += ", Carrier: " + (si.getCarrierName() == null ? "null" : CellInfoUtils.capitalize(si.getCarrierName().toString())) + " (" + (si.getCountryIso() != null ? si.getCountryIso().toUpperCase() : "null") + ")";
                    subData += ", Data Roaming: " + si.getDataRoaming();
                    subData += ", MCC/MNC: " + si.getMcc() + " / " + si.getMnc();

                }
                else {
                    subData += "\n*SubInfo SIM"+ (index + 1) +": null";
                }

            }
            else {
                subData += "\n*SubInfo SIM"+ (index + 1) +": no READ_PHONE_STATE permission";
            }

        }
        else {
            subData += "\n*SubInfo SIM"+ (index + 1) +": no info (smaller than required API 22)";
        }

        return subData;
    }


    /**
     * get the reflection debug info
     *
     * @param activity context
     * @param si1 SIM1 info (if available)
     * @param si2 SIM2 info (if available)
     * @return reflection debug information
     */
    public String getReflectionReport(Context activity, MNSIDataForSubscriber si1, MNSIDataForSubscriber si2) {

        // The report starts with a separator and a localized note, then has four tagged sections:
        // (PL) signal strength, (SS) service state, (SM) SubscriptionManager static methods and
        // (TM) TelephonyManager. Every ReflectiveTelephony call receives class names and
        // strip/exception texts from string resources, plus state.debugFlag, so the dump wording
        // is driven by resources rather than by this method.
        String report = "\n\n==========================\n\n"+activity.getString(R.string.note_on_reflection)+"\n";

        report +="\n";

        /** telephony data, using reflection */
        report += "(PL)\n";
        if (si1 != null) {
            // The SIM1 signal strength dump is added only when SIM1 data exists; with si1 null the
            // (PL) section holds just its tag.
            report += ReflectiveTelephony.dumpSignalStrength(si1.newestSignalStrength, activity.getString(R.string.ss_class), activity.getString(R.string.telephony_refl_remove), activity.getString(R.string.javalang), activity.getString(R.string.exception0), state.debugFlag);
        }
        // A second dump needs both a multi-SIM count and non-null SIM2 data; on a single-SIM
        // device si2 is ignored here even if given.
        if ((state.getSimCount(activity) > 1) && (si2 != null)) {
            report += "\n"+ReflectiveTelephony.dumpSignalStrength(si2.newestSignalStrength, activity.getString(R.string.ss_class), activity.getString(R.string.telephony_refl_remove), activity.getString(R.string.javalang), activity.getString(R.string.exception0), state.debugFlag);
        }
        report += "\n";

        /** service state, using reflection */
        report += "(SS)\n";
        // The whole service-state body depends on si2 being present; when it is null only the
        // "(SS)" tag is written and no trailing newline follows it.
        if (si2 != null) {
            report += ReflectiveTelephony.dumpServiceState(si2.newestServiceState, activity.getString(R.string.servstate_class), activity.getString(R.string.serv_refl_remove), activity.getString(R.string.javalang), activity.getString(R.string.exception0), state.debugFlag);
            if (state.getSimCount(activity) > 1) {
                report += "\n"+ReflectiveTelephony.dumpServiceState(si2.newestServiceState, activity.getString(R.string.servstate_class), activity.getString(R.string.serv_refl_remove), activity.getString(R.string.javalang), activity.getString(R.string.exception0), state.debugFlag);
            }
            report += "\n";
        }

        // The SubscriptionManager class name plus a trailing dot is handed to the static-method
        // dump as a separate argument next to the class name itself.
        String needExcName = activity.getString(R.string.sm_class)+".";

        /** Subscription manager methods, using reflection */
        report += "(SM)\n";
        report += ReflectiveTelephony.dumpStaticMethods(state.getSubscriptionManager(activity), activity.getString(R.string.sm_class), needExcName, activity.getString(R.string.exception1), state.debugFlag);
        report += "\n";

        /** Telephony manager methods reflected */
        report += "(TM)\n";
        // The current READ_PHONE_STATE result is passed into the TelephonyManager dump, so the
        // helper receives the permission state along with the manager instance from state.
        report += ReflectiveTelephony.dumpTelephonyManager(state.getTelephonyManager(activity), activity.getString(R.string.tm_class), permissions.getPhoneStatePermission(Global1.instance), activity.getString(R.string.tm_remove), activity.getString(R.string.javalang), activity.getString(R.string.exception2), state.debugFlag);

        return report;
    }


    /**
     * get the phone type info
     *
     * @param dataManager telephony manager
     * @param nSIMs number of SIMs
     * @return phone type report
     */
    public String getPhoneTypeReport(TelephonyManager dataManager, int nSIMs) {

        // pInfo collects the phone type lines; slots 0 and 1 are looked up separately in state and
        // either may be null.
        String pInfo = "";
        TelephonyInfo pi = state.getCellInfoById(0);
        TelephonyInfo ps = state.getCellInfoById(1);

        /** Device info */
        if (nSIMs == 1) {
            // With one SIM only one line is written: slot 0's type name if it exists, otherwise
            // slot 1's. The numeric phone type is left out in this case.
            if      (pi != null) { pInfo += "Phone Type : "+ pi.phoneTypeName; }
            else if (ps != null) { pInfo += "Phone Type : "+ ps.phoneTypeName; }
        }
        else {
            // With two or more SIMs each existing slot gets its own line with name and numeric
            // type; if only slot 1 exists, the text starts with a newline.
            if (pi != null) { pInfo += "Current Phone Type 1: "+ pi.phoneTypeName +" ("+ pi.phoneType +")"; }
            if (ps != null) { pInfo += "\nCurrent Phone Type 2: "+ ps.phoneTypeName +" ("+ ps.phoneType +")"; }
        }

        // Neither slot produced a line, so a fixed placeholder line keeps the section from being
        // empty.
        if (pInfo.equals("")) {
            pInfo = "Phone Type : null";
        }

        /** retrieve World Phone configuration if possible */
        if (pi != null) {
            if (permissions.getPhoneStatePermission(Global1.instance)) {
                pInfo += "\nWorld phone : "+ pi.worldPhone;
            }
            else {
                pInfo += "\nWorld phone : no READ_PHONE_STATE permission";
            }
        }

        // enabledF selects the Telephony Yes/No line; only the No case adds further detail.
        if (state.enabledF) {
            pInfo +="\nTelephony: Yes";
        }
        else {
            pInfo +="\nTelephony: No";
            if (permissions.getPhoneStatePermission(Global1.instance)) {
                // With the permission, the device ID and SIM serial are queried; if either is
                // non-null " / has SIM: true" is appended, and if both are null nothing is added.
                // Both calls can throw SecurityException on newer Android versions even with
                // READ_PHONE_STATE, which is caught and shown as " / Exception".
                try {
                    if ((dataManager.getDeviceId() == null) && (dataManager.getSimSerialNumber() == null)) {
                        // no device id and no SIM serial: nothing to add
                    }
                    else {
                        pInfo +=" / has SIM: true";
                    }
                }
                catch (SecurityException se) {
                    pInfo+= " / Exception";
                }
            }
            else {
                pInfo += " / READ_PHONE_STATE not granted";
            }
        }

        return pInfo;
    }

    /**
     * debug details to send to developer
     *
     * @param activity parent app
     * @param sim1Info SIM1 info (if available)
     * @param sim2Info SIM2 info (if available)
     * @param cellInfoList all cell list API 17 -- SIM 1
     * @param cellInfoListS all cell list API 17 -- SIM 2
     * @param cellLocation existing cell location 1 API 1
     * @param cellLocationS existing cell location 2 API 1
     * @param neighbors old neighbors
     * @param one signal values SIM 1
     * @param two signal values SIM 2
     * @param operatorIDs operator label (MCC/MNC)
     * @param ready whether the reflection based values are included
     * @return debug details
     */
    public String getDebugReport(Context activity, MNSIDataForSubscriber sim1Info, MNSIDataForSubscriber sim2Info, List<CellSnapshot> cellInfoList, List<CellSnapshot> cellInfoListS, CellLocation cellLocation, CellLocation cellLocationS, List<NeighboringCellInfo> neighbors, List<CellSignalInfo> one, List<CellSignalInfo> two, ArrayList<String> operatorIDs, boolean ready) {

        // listX and listY record the sizes of the two signal lists at entry. The three "array size
        // changed" checks later compare these against the current sizes and return early if either
        // list has grown or shrunk while the report was being built. listC records the cell info
        // count from state for the SIM1 data block near the end.
        int listA = 0; // api 17 SIM 1
        int listS = 0; // api 17 SIM 2
        int listC = state.getCellInfoCount();
        int listX = one.size();
        int listY = two.size();

        // Null API 17 lists count as size 0, so the later size checks on listA and listS never
        // dereference a null list.
        if (cellInfoList != null)  { listA = cellInfoList.size(); }
        if (cellInfoListS != null) { listS = cellInfoListS.size(); }

        // When the SIM2 list has entries, listA is clamped down to its size; for example listA 8
        // and listS 5 give listA 5, while listA 3 and listS 5 leave it at 3. With listS 0 listA is
        // left unchanged. listA then decides whether the cell list sections are written.
        if (listS > 0) {
            if (listA > listS) {
                listA = listS;
            }
        }

        String info = "";

        /** system text */
        Resources resources = activity.getResources();

        // A new MemoryInfo is filled through CellInfoUtils.getRamInfo and stored into
        // state.deviceInfo before buildReport runs, so the device block includes current memory
        // figures. This changes shared state; any exception is swallowed, and the report then uses
        // whatever memory info deviceInfo already held.
        try {
            ActivityManager am = (ActivityManager) activity.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            state.deviceInfo.setMemoryInfo(CellInfoUtils.getRamInfo(am, mi));
        }
        catch (Exception e) {
            // memory info is optional
        }

        info += state.deviceInfo.buildReport(false);

        // The soft keys line appears only when autoScale is off.
        if (!state.autoScale) {
            info += "Soft keys ON: "+ state.alertFlag +"\n";
        }

        /** device info */
        info += "\n==========================\n\n"+resources.getString(R.string.note_on_debuginfo);

        /** GPS check */
        boolean locationEnabled = false;
        // Location counts as enabled when either the GPS or the network provider is on; with no
        // LocationManager in state it stays false.
        if (state.locationManager != null) {
            if (state.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || state.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationEnabled = true;
            }
        }

        info +="\n";
        // The Android API line is written only while cellCount is below 23; otherwise the line is
        // left out.
        if (state.cellCount < 23) {
            info +="\nAndroid API : "+ state.cellCount;
        }
        info +="\nIs Location Enabled : "+ locationEnabled;
        info +="\nCourse Location access : "+ permissions.getCoarseLocationPermission(activity);
        info +="\nFine Location access : "+ permissions.getFineLocationPermission(activity);
        info +="\nBackground Location access : "+ permissions.getBackgroundLocationPermission(activity);
        info +="\nPhone State access : "+ permissions.getPhoneStatePermission(activity);
        info +="\nWrite access : "+ permissions.getStoragePermission(activity);
        info +="\nWiFi State access : "+ permissions.getWifiStatePermission(activity);

        // This line joins separator, enabledG and the ready flag; the same "|R" marker is used
        // again below for the reflection-based network type.
        info += "\nAPI : "+ state.separator +" |R "+ state.enabledG +", "+ ready;

        info += "\n\nAgree to save Map state : "+ state.mapStateAgreed;
        info += "\nAgree to allow saving Logs : "+ state.saveLocalLogs;
        info += "\nAgree to connect to DB : "+ state.agreeToRequestMls;
        // The "Show dialog again" value is the negation of state.resumed.
        info += "\nShow dialog again : "+ (!state.resumed);

        /** telephony info */
        info += "\n\n"+ getPhoneTypeReport(state.getTelephonyManager(activity.getApplicationContext()), state.getSimCount(activity));

        /** voice and video capabilities */
        TelephonyInfo pi = state.getCellInfoById(0);
        // updateVoiceFlags refreshes the slot 0 TelephonyInfo from resources and the telephony
        // manager before its voice, video, VoLTE and WiFi calling fields are read, so this block
        // writes to shared state and the lines reflect values taken now. Without slot 0 info the
        // whole block is skipped.
        if (pi != null) {

            pi.updateVoiceFlags(resources, state.getTelephonyManager(activity.getApplicationContext()));
            info +="\nVoice call capable : "+ pi.voiceCapable;
            info +="\nVideo call available : "+ pi.videoTelephonyText;
            info +="\nVoLTE available : "+ pi.volteText;
            info +="\nWiFi calling available : "+ pi.wifiCallingText;
        }

        info += "\n\nAirplane Mode : "+ AppConstants.isAirplaneModeOn(activity);
        info += "\nNetwork : "+ state.connected;
        // From API 30 getNetworkType requires READ_PHONE_STATE, so on those versions the type
        // suffix is added only with the permission; without it the line stays as just the
        // connected flag. Older versions always get the suffix.
        if (Build.VERSION.SDK_INT > 29) {
            if (permissions.getPhoneStatePermission(Global1.instance)) {
                info += "-" + state.connected + " / Type = " + state.getTelephonyManager(activity.getApplicationContext()).getNetworkType() + " (" + AppConstants.networkTypeName(state.getTelephonyManager(activity.getApplicationContext()).getNetworkType()) + ")";
            }
        }
        else {
            info += "-"+ state.connected +" / Type = "+ state.getTelephonyManager(activity.getApplicationContext()).getNetworkType() +" ("+ AppConstants.networkTypeName(state.getTelephonyManager(activity.getApplicationContext()).getNetworkType()) +")";
        }

        // With ready set, the network type from ReflectiveTelephony is appended only when its
        // first element lies between 1 and 19; for example 13 adds " |R 13 (name)", while 0 or 20
        // add nothing.
        if (ready) {
            int[] netData = ReflectiveTelephony.getNetworkTypes(resources, state.getTelephonyManager(activity.getApplicationContext()), 2);

            if ((netData[0] > 0) && (netData[0] <= 19)) {
                info += " |R " + netData[0] + " (" + AppConstants.networkTypeName(netData[0]) + ")";
            }
        }

        ConnectivityManager cm = state.getConnectivityManager(activity.getApplicationContext());
        // A null active network prints "Data : OFF"; an active network that is neither WiFi nor
        // mobile adds no Data line at all.
        NetworkInfo activeNet = cm.getActiveNetworkInfo();

        if (activeNet != null) {
            if (activeNet.getType() == ConnectivityManager.TYPE_WIFI) {
                info += "\nData : WiFi";
            }
            else if (activeNet.getType() == ConnectivityManager.TYPE_MOBILE) {
                info += "\nData : Mobile";
            }
        }
        else {
            info += "\nData : OFF";
        }

        // First size check: if another party has changed either signal list since entry, the
        // report stops here with marker (1) instead of reading entries that may no longer exist.
        if ((listX == one.size()) && (listY == two.size())) {
            // proceed with cellular info
        }
        else {
            return info + "\n\narray size changed (1)... try system info again";
        }

        if (listX > 0) {
            // A "USINGSIGL" marker in the serving entry's log text triggers the quantized-dBm
            // reliability note.
            if (one.get(0).log.contains("USINGSIGL")) {
                info += "\n\nReliability : dBm values are quantized (due to manufacturer restriction)";
            }
        }

        // The raw getCellLocation result is printed only with fine location permission; a
        // SecurityException shows as "SE" and any other exception as "EX".
        if (permissions.getFineLocationPermission(activity)) {
            try {
                info += "\n-- getCellLocation = " + state.getTelephonyManager(activity.getApplicationContext()).getCellLocation();
            } catch (SecurityException se) {
                info += "\n-- getCellLocation = SE";
            } catch (Exception e) {
                info += "\n-- getCellLocation = EX";
            }
        }

        info += "\n-- ";

        CellLocation cl = null;

        // When the caller supplied no legacy location, the telephony manager is asked directly
        // (with fine location only) and a result is labeled "null; ALT_TRY ::". Any location that
        // is not a CdmaCellLocation is labeled GSM, so the label is a two-way split.
        if (cellLocation == null) {
            try {
                if (permissions.getFineLocationPermission(activity)) {
                    cl = state.getTelephonyManager(activity.getApplicationContext()).getCellLocation();
                }
            }
            catch (Exception e) {
                cl = null;
            }

            if (cl == null) {
                info += "null; null";
            }
            else {
                info += "null; ALT_TRY :: " + (cl instanceof CdmaCellLocation ? "CDMA" : "GSM") + " - " + cl.toString();
            }
        }
        else {
            info += (cellLocation instanceof CdmaCellLocation ? "CDMA" : "GSM") +" - "+ cellLocation.toString();
        }

        // Each legacy neighbor prints its toString, then its network type name, then LAC, CID, PSC
        // and RSSI. On API 30+ the type name needs READ_PHONE_STATE, checked here against 0, which
        // is PackageManager.PERMISSION_GRANTED; without it only the numeric fields follow the "> "
        // marker.
        if (neighbors != null) {
            info += "\n-- N size: "+ neighbors.size();
            for (int i = 0; i < neighbors.size(); i++) {
                info += "\n-- #" + (i + 1) + ": " + neighbors.get(i).toString() + " > ";
                if (Build.VERSION.SDK_INT > 29) {
                    if (ContextCompat.checkSelfPermission(activity, "android.permission.READ_PHONE_STATE") == 0)
                        info += AppConstants.networkTypeName(neighbors.get(i).getNetworkType()) +", ";
                }
                else {
                    info += AppConstants.networkTypeName(neighbors.get(i).getNetworkType()) +", ";
                }
                info += neighbors.get(i).getLac() + ", " + neighbors.get(i).getCid() + ", " + neighbors.get(i).getPsc() + ", " + neighbors.get(i).getRssi();
            }
        }
        else {
            info += "\n-- N size: null";
        }

        // The second legacy location appears only on multi-SIM devices and, unlike SIM1, has no
        // direct fallback lookup when it is null.
        if (state.getSimCount(activity) > 1) {

            info += "\n\nCell2 (API 1)";

            info += "\n-- ";

            if (cellLocationS == null) {
                info += "null; null";
            }
            else {
                info += (cellLocationS instanceof CdmaCellLocation ? "CDMA" : "GSM") +" - "+ cellLocationS.toString();
            }

        }

        info += "\n";

        /** All cell info (log) */
        info += "\nCell (API 17) : "+ (cellInfoList == null ? "null" : cellInfoList.size()) +" :: "+  (cellInfoListS == null ? "null" : listS);

        // The neighbor and change lines appear only when listA is positive; maxLevel equal to 1
        // selects the RSSI label, any other value RSCP.
        if (listA > 0) {

            info += "\nNeighbor dBm: "+ (state.maxLevel == 1 ? "RSSI" : "RSCP") +" (is RSCP: "+ state.resetFlag +":"+ cellHelper.isMissingCells(one, two, 1) +"-"+ cellHelper.isMissingCells(one, two, 2) +")";

            try {
                // wifiStates and mobileStates are read at indexes 0 and 1; a shorter list or a
                // null element makes the lookup or unboxing throw, which is caught and shown as
                // "--".
                boolean oldOne = state.wifiStates.get(0);
                boolean oldTwo = state.wifiStates.get(1);
                info += "\nCellList old change: "+ oldOne +", "+ oldTwo;
            }
            catch (Exception e) {
                info += "\nCellList old change: --";
            }

            try {
                info += "\nCellList new change: "+ state.mobileStates.get(0) +", "+ state.mobileStates.get(1);
            }
            catch (Exception e) {
                info += "\nCellList new change: --";
            }
        }

        info += "\n";

        info += "\n-------------- API17 cell list ( "+ (cellInfoList == null ? "null" : cellInfoList.size()) +" :: "+  (cellInfoListS == null ? "null" : listS) +" ) --------------\n";

        // The sequencer orders the SIM1 cells; its orderedIndex is used only when its size matches
        // the list size. For example, three cells with orderedIndex [2, 0, 1] are printed in list
        // order with labels "2", "0", "1"; on a size mismatch every cell is formatted with a null
        // label.
        CellSequencer helperLegacyA = new CellSequencer(cellInfoList, state.getCellInfoCount(), state.lowSignalFlag, 1);

        if (listA > 0) {

            boolean isOrdered = cellInfoList.size() == helperLegacyA.orderedIndex.size();
            int subscriptionIndex = 0;

            info += "\n";

            for (CellSnapshot cell : cellInfoList) {
                // convert to a fixed format
                CellSnapshot2 formattedCell = new CellSnapshot2(cell, 0);
                if (isOrdered) {
                    info += "- "+ formattedCell.format(String.valueOf(helperLegacyA.orderedIndex.get(subscriptionIndex))) +"\n";
                }
                else {
                    info += "- "+ formattedCell.format(null) +"\n";
                }
                subscriptionIndex++;
            }

            // cell string info: each registered cell and the first cell after it
            if (listS > 0) {
                info += "\nS>\n";
                boolean regFound = false;

                for (CellSnapshot cell : cellInfoListS) {

                    if (cell.isRegistered()) {
                        info += "\n>"+cell.toString()+"\n";
                        regFound = true;
                    }
                    else if (regFound) {
                        info += ">" + cell.toString() + "\n";
                        regFound = false;
                    }

                }

            }
            else {
                info += "\nO>\n";
                boolean regFound = false;

                for (CellSnapshot cell : cellInfoList) {

                    if (cell.isRegistered()) {
                        info += "\n>"+cell.toString()+"\n";
                        regFound = true;
                    }
                    else if (regFound) {
                        info += ">" + cell.toString() + "\n";
                        regFound = false;
                    }

                }
            }
        }
        else {
            info += "\n";
        }

        // With logFlag set and both lists non-empty, the SIM2 list gets its own ordered listing
        // with a separate sequencer, followed by the same registered-plus-follower output.
        if (state.logFlag) {
            if ((listA > 0) && (listS > 0)) {

                CellSequencer helperLegacyS = new CellSequencer(cellInfoListS, state.getCellInfoCount(), state.lowSignalFlag, 1);

                info += "\n-------------- API17 cell list S ( "+ cellInfoList.size() +" :: "+  (cellInfoListS == null ? "null" : listS) +" ) --------------\n";

                if (listA > 0) {

                    boolean isOrdered = cellInfoListS.size() == helperLegacyS.orderedIndex.size();
                    int subscriptionIndex = 0;

                    info += "\n";

                    for (CellSnapshot cell : cellInfoListS) {
                        // convert to a fixed format
                        CellSnapshot2 formattedCell = new CellSnapshot2(cell, 0);
                        if (isOrdered) {
                            info += "- "+ formattedCell.format(String.valueOf(helperLegacyS.orderedIndex.get(subscriptionIndex))) +"\n";
                        }
                        else {
                            info += "- "+ formattedCell.format(null) +"\n";
                        }
                        subscriptionIndex++;
                    }

                    // cell string info: each registered cell and the first cell after it
                    if (listS > 0) {
                        info += "\n";
                        boolean regFound = false;
                        for (CellSnapshot cell : cellInfoListS) {

                            if (cell.isRegistered()) {
                                info += "\n>"+cell.toString()+"\n";
                                regFound = true;
                            }
                            else if (regFound) {
                                info += ">" + cell.toString() + "\n";
                                regFound = false;
                            }

                        }

                    }
                    else {
                        info += "\n> --\n";
                    }

                }
                else {
                    info += "\n";
                }
            }
        }

        /** API 24+, cell info from each telephony manager */
        if (Build.VERSION.SDK_INT >= 24) {

            // From API 24 each per-subscription manager is queried directly. For the first
            // manager, fine location is checked against the passed Context; for the second,
            // against Global1.instance. Without permission the list stays null and its count
            // prints as 0.
            TelephonyManager[] tm = state.getTelephonyManagers(activity);

            if (tm.length > 0) {

                List<CellInfo> allInfoList = null;

                if (permissions.getFineLocationPermission(activity)) {
                    allInfoList = AppConstants.getAllCellInfo(tm[0]);
                }

                int localCellList = 0;
                if (allInfoList == null) {
                    localCellList = 0;
                }
                else {
                    localCellList = allInfoList.size();
                }

                info += "\n-------------- new cell list 1 ["+ state.getSubscriptionIds(activity)[0] +"] ("+ localCellList +") --------------\n";

                if (localCellList > 0 ) {
                    int cellPosition = 0;
                    String allCellInfo = "";
                    for (CellInfo ci: allInfoList) {
                        // For the first manager, all registered cells plus the first ten positions
                        // are printed; for example, 15 cells with a registered cell at index 12
                        // print indexes 0 to 9 and 12.
                        if (ci.isRegistered() || (cellPosition < 10)) {
                            allCellInfo += ci.toString()+"\n";
                        }
                        cellPosition++;
                    }

                    info += allCellInfo;
                }

            }

            if (tm.length > 1) {

                List<CellInfo> allInfoList = null;

                if (permissions.getFineLocationPermission(Global1.instance)) {
                    allInfoList = AppConstants.getAllCellInfo(tm[1]);
                }

                int localCellList = 0;
                if (allInfoList == null) {
                    localCellList = 0;
                }
                else {
                    localCellList = allInfoList.size();
                }

                info += "\n-------------- new cell list 2 ["+ state.getSubscriptionIds(activity)[1] +"] ("+ localCellList +") --------------\n";

                if (localCellList > 0 ) {
                    int cellPosition = 0;
                    String allCellInfo = "";
                    for (CellInfo ci: allInfoList) {
                        // The second manager's list prints only the first three positions plus any
                        // registered cells, so it is shorter than the first list.
                        if (ci.isRegistered() || (cellPosition < 3)) {
                            allCellInfo += ci.toString()+"\n";
                        }
                        cellPosition++;
                    }

                    info += allCellInfo;
                }

            }

        }

        // The SIM1 detail block is inside a try: any exception appends a SIM1 header with
        // "cellInfoList = null" after whatever text had already been added, and the report then
        // continues with SIM2.
        try {

            TelephonyInfo psi = state.getCellInfoById(0);

            // The full SIM1 block requires at least one signal entry and a connected state;
            // otherwise the shorter branch below prints only SIM and list status, without operator
            // or signal entries.
            if ((listX > 0) && state.connected) {
                info += "\n--------------1---------------\nnoNetwork = "+ one.get(0).noNetwork;

                if (psi != null) {
                    info+= "\nOperator : "+psi.carrierName +" (api: "+ state.getTelephonyManager(activity.getApplicationContext()).getNetworkOperatorName() +")";
                }
                else {
                    info += "\nOperator : (api: "+ state.getTelephonyManager(activity.getApplicationContext()).getNetworkOperatorName() +")";
                }

                // The first caller-supplied operator ID is shown next to the serving entry's
                // operatorId when the list has one; otherwise only the entry's own value is
                // printed.
                if ((operatorIDs != null) && (operatorIDs.size() > 0)) {
                    info+= "\noperatorID : "+ operatorIDs.get(0) +" / "+one.get(0).operatorId;
                }
                else {
                    info+= "\noperatorID : "+ one.get(0).operatorId;
                }

                if (psi != null) {

                    info+= "\nSIM1 ok : "+psi.isOtherPhoneType;
                    info+= "\nSIM1 state : "+psi.simState +" ("+psi.simStateName+")";
                    info+= "\nSIM1 service state : "+ psi.serviceState +" ("+ CellInfoUtils.getServiceStateName(psi.serviceState)+")";

                }
                else {
                    info+= "\nSIM1 ok : false";
                    info+= "\nSIM1 state : no Phone Info!";
                    info+= "\nSIM1 service state : no Phone Info!";
                }

                if (cellInfoList == null) {
                    info+= "\n\ncellInfoList = null";
                }
                else {
                    info+= "\n\ncellInfoList : "+ listX +" / "+cellInfoList.size();
                }

                if (cellInfoListS == null) {
                    info+= "\ncellInfoListS = null";
                }
                else {
                    info+= "\ncellInfoListS : "+ listX +" / "+ cellInfoListS.size();
                }

                info+= "\n\nnNeighbors : "+  state.slotCounter;
                info+= "\nnNeighbors same : "+ state.signalRank;
                // In the full branch the neighbor data value also needs SIM1's enabled flag; the
                // short branch below checks only firstSim.
                if ((state.firstSim == 1) && state.getSimEnabledFlags(activity)[0]) {
                    info+= "\nnNeighbors data : "+ state.cellIndex;
                }
                else {
                    info+= "\nnNeighbors data : -";
                }
                info+= "\nisCDMA : "+ state.scanning;

                if (listX != 0) {
                    info+= "\n\nS ("+ one.get(0).typeLabel +": "+ one.get(0).sourceLabel +": "+ state.sampleTotal +") - "+ one.get(0).log;
                    info+= (one.get(0).level == -1 ? "\n\n SIGLm1" : "");
                    if (state.testFlag) {
                        info += "\n";
                        info += "\nS detail: "+one.get(0).toString();
                    }
                }

                // Entries 1 to 4 become neighbor lines. For example, listX 7 gives max 5, prints i
                // = 1..4, then "[.......]" because 7 is greater than 5. A level of -1 adds the
                // SIGLm1 marker, and testFlag adds each entry's full toString.
                int max = Math.min(listX, 5);
                for (int i = 1; i < max; i++) {
                    info+= "\n\nN ("+ one.get(i).typeLabel +": "+ one.get(i).sourceLabel +": #"+ i +") - "+ one.get(i).log;
                    info+= (one.get(i).level == -1 ? "\n\n SIGLm1" : "");

                    if (state.testFlag) {
                        info += "\n";
                        info += "\nN ("+one.get(i).typeLabel +": "+ one.get(i).sourceLabel +": #"+ i +") - "+ one.get(i).toString();
                    }

                }

                if (listX > max) {
                    info+= "\n\n [.......]";
                }
            }
            else {

                info += "\n--------------1---------------";

                if (psi != null) {
                    info+= "\nSIM1 ok : "+psi.isOtherPhoneType;
                    info+= "\nSIM1 state : "+psi.simState +" ("+psi.simStateName+")";
                    info+= "\nSIM1 service state : "+ psi.serviceState +" ("+ CellInfoUtils.getServiceStateName(psi.serviceState)+")";
                }
                else {
                    info+= "\nSIM1 ok : false";
                    info+= "\nSIM1 state : no Phone Info!";
                    info+= "\nSIM1 service state : no Phone Info!";
                }

                if (cellInfoList == null) {
                    info+= "\n\ncellInfoList = null";
                }
                else {
                    info+= "\n\ncellInfoList : "+ listX +" / "+cellInfoList.size();
                }

                if (cellInfoListS == null) {
                    info+= "\ncellInfoListS = null";
                }
                else {
                    info+= "\ncellInfoListS : "+ listX +" / "+ cellInfoListS.size();
                }

                info+= "\n\nnNeighbors : "+  state.slotCounter;
                info+= "\nnNeighbors same : "+ state.signalRank;

                if (state.firstSim == 1) {
                    info+= "\nnNeighbors data : "+ state.cellIndex;
                }
                else {
                    info+= "\nnNeighbors data : -";
                }
                info+= "\nisCDMA : "+ state.scanning;

            }

        }
        catch (Exception e) {
            info += "\n--------------1---------------\ncellInfoList = null";
        }

        info += "\n";

        try {

            TelephonyInfo psi = state.getCellInfoById(1);

            // SIM2 mirrors the SIM1 block using listY, the two list and the slot 1 info; the
            // operator ID needs a second element in operatorIDs.
            if ((listY > 0) && state.connected) {
                info += "\n--------------2---------------\nnoNetwork = "+ two.get(0).noNetwork;

                if (psi != null) {
                    info+= "\nOperator : "+psi.carrierName;
                }
                else {
                    info +="\nOperator : --";
                }

                if ((operatorIDs != null) && (operatorIDs.size() > 1)) {
                    info+= "\noperatorID : "+ operatorIDs.get(1) +" / "+two.get(0).operatorId;
                }
                else {
                    info+= "\noperatorID : "+ two.get(0).operatorId;
                }

                if (psi != null) {
                    info+= "\nSIM2 ok : "+psi.isOtherPhoneType;
                    info+= "\nSIM2 state : "+psi.simState +" ("+psi.simStateName+")";
                    info+= "\nSIM2 service state : "+ psi.serviceState +" ("+ CellInfoUtils.getServiceStateName(psi.serviceState)+")";
                }
                else {
                    info+= "\nSIM2 ok : false";
                    info+= "\nSIM2 state : no Phone Info!";
                    info+= "\nSIM2 service state : no Phone Info!";
                }

                if (cellInfoList == null) {
                    info += "\n\ncellInfoList = null";
                }
                else {
                    // When cellInfoList has exactly listX entries the line shows "0 / size"; for
                    // example 6 and 6 gives "0 / 6", otherwise listY is printed before the size.
                    if(cellInfoList.size() == listX) {
                        info += "\n\ncellInfoList : 0 / "+cellInfoList.size();
                    }
                    else {
                        info += "\n\ncellInfoList : "+listY+" / "+cellInfoList.size();
                    }
                }

                info+= "\n\nnNeighbors2 : "+  state.channelCount;
                info+= "\nnNeighbors same2 : "+ state.bandCount;
                // The second neighbor data value needs firstSim 2, more than one SIM and SIM2's
                // enabled flag, all three together.
                if ((state.firstSim == 2) && ((state.getSimCount(activity) > 1) && state.getSimEnabledFlags(activity)[1])) {
                    info+= "\nnNeighbors data2 : "+ state.levelIndex;
                }
                else {
                    info+= "\nnNeighbors data2 : -";
                }
                info+= "\nisCDMA2 : "+ state.monitoring;

                if (listY != 0) {
                    info+= "\n\nS ("+ two.get(0).typeLabel +": "+ two.get(0).sourceLabel +": "+ state.sampleCounter +") - "+ two.get(0).log;
                    info+= (two.get(0).level == -1 ? "\n\n SIGLm1" : "");
                    if (state.testFlag) {
                        info += "\n";
                        info += "\nS detail: " + two.get(0).toString();
                    }
                }

                int max = Math.min(listY, 5);
                for (int i = 1; i < max; i++) {
                    info+= "\n\nN ("+ two.get(i).typeLabel +": "+ two.get(i).sourceLabel +": #"+ i +") - "+ two.get(i).log;
                    info+= (two.get(i).level == -1 ? "\n\n SIGLm1" : "");

                    if (state.testFlag) {
                        info += "\n";
                        info += "\nN (" + two.get(i).typeLabel + ": " + two.get(i).sourceLabel + ": #" + i + ") - " + two.get(i).toString();
                    }

                }

                if (listY > max) {
                    info+= "\n\n [.......]";
                }

            }
            else {

                info += "\n--------------2---------------";

                if (psi != null) {
                    // The "dual ok" tag is chosen when the device has more than one SIM and the
                    // SIM2 signal list is empty; any other combination prints "dual check".
                    info += "\nSIM2 ok : " + psi.isOtherPhoneType + " ( " + ((state.getSimCount(activity) > 1) && (listY == 0) ? "dual ok" : "dual check") + " )";
                    info += "\nSIM2 state : " + psi.simState + " (" + psi.simStateName + ")";
                    info += "\nSIM2 service state : " + psi.serviceState + " (" + CellInfoUtils.getServiceStateName(psi.serviceState) + ")";
                } else {
                    // Without slot 1 info, a single-SIM device gets no SIM2 status lines at all.
                    if (state.getSimCount(activity) > 1) {
                        info += "\nSIM2 ok : false";
                        info += "\nSIM2 state : no Phone Info!";
                        info += "\nSIM2 service state : no Phone Info!";
                    }
                }

                if (cellInfoList == null) {
                    info += "\n\ncellInfoList = null";
                }
                else {
                    if(cellInfoList.size() == listX) {
                        info += "\n\ncellInfoList : 0 / "+cellInfoList.size();
                    }
                    else {
                        info += "\n\ncellInfoList : "+listY+" / "+cellInfoList.size();
                    }
                }

                info += "\n\nnNeighbors2 : " + state.channelCount;
                info += "\nnNeighbors same2 : " + state.bandCount;
                if ((state.firstSim == 2) && ((state.getSimCount(activity) > 1) && state.getSimEnabledFlags(activity)[1])) {
                    info += "\nnNeighbors data2 : " + state.levelIndex;
                }
                else {
                    info+= "\nnNeighbors data2 : -";
                }

                info += "\nisCDMA2 : " + state.monitoring;

            }

        }
        catch (Exception e) {
            info += "\n--------------2---------------\ncellInfoList2 = null";
        }

        info += "\n";

        /** SIM monitor info */
        info +=  "\n--------------- sim(s) ----------------\n";

        // This line gives the device model, the default locale language and state.labelA.
        info += "\n"+ state.deviceInfo.deviceModel +", "+ Locale.getDefault().getLanguage()+"/"+ state.labelA +", ";

        info += "\nCell (API 17) : "+ (cellInfoList == null ? "null" : cellInfoList.size()) +" :: "+  (cellInfoListS == null ? "null" : cellInfoListS.size());

        int[] slotIndexes = state.getSimSlotIndexes(activity);
        int[] subscriptionIDs = state.getSubscriptionIds(activity);

        // With two SIMs the slot indexes and subscription ids are concatenated without separators;
        // slots 0 and 1 with subscriptions 3 and 4 give " (01, 34)". Any other count shows only
        // the first pair.
        if (state.getSimCount(activity) == 2) {
            info += " ("+ slotIndexes[0]  +""+ slotIndexes[1] +", "+ subscriptionIDs[0] +""+ subscriptionIDs[1] +")";
        }
        else {
            info += " ("+ slotIndexes[0] +","+ subscriptionIDs[0] +")";
        }

        // Subscriber values are appended only on API 22+; the second value also needs SIM2 data
        // and exactly two SIMs, and missing SIM1 data prints ", ()".
        if (Build.VERSION.SDK_INT >= 22) {

            if ((sim1Info != null) && (subscriptionIDs.length > 0)){
                if ((sim2Info != null) && (state.getSimCount(activity) == 2)) {
                    info += ", ("+ sim1Info.subscriber +" , "+ sim2Info.subscriber +")";
                }
                else {
                    info += ", (" + sim1Info.subscriber +")";
                }
            }
            else {
                info += ", ()";
            }

        }

        info += "\nOperator IDs: ";

        // Each operator ID is followed by ", ", so the list ends with a trailing separator; a null
        // list prints "null".
        if (operatorIDs != null) {
            for (int k = 0; k < operatorIDs.size(); k++) {
                info += operatorIDs.get(k) +", ";
            }
        }
        else {
            info += "null";
        }

        info += "\n";
        info += "\nA: "+ state.lacCode +" >> SIM: "+ state.getSimEnabledFlags(activity)[0] + (state.getSimCount(activity) > 1 ? ("/"+state.getSimEnabledFlags(activity)[1]) : "");
        info += "\nB: "+ state.lacCode +" >> SIM: "+ state.getSimEnabledFlags(activity)[0] + (state.getSimCount(activity) > 1 ? ("/"+state.getSimEnabledFlags(activity)[1]) : "");

        // With ready set, the multi-SIM flag comes from TelephonyInfo's fallback and direct
        // checks. Otherwise API 22+ compares the active subscription count with 1, so a count of 2
        // prints true, and older versions print "--".
        if (ready) {
            info += "\nisMultiSimEnabled = "+ TelephonyInfo.isMultiSimEnabledFallback(resources, state.getTelephonyManager(activity.getApplicationContext()), false) +" (function: "+ TelephonyInfo.isMultiSimEnabled(resources, state.getTelephonyManager(activity.getApplicationContext()))+")";
        }
        else {
            if (Build.VERSION.SDK_INT >= 22) {
                info += "\nisMultiSimEnabled = "+ (state.getSubscriptionManager(activity.getApplicationContext()).getActiveSubscriptionInfoCount() > 1);
            }
            else {
                info += "\nisMultiSimEnabled = --";
            }
        }

        // numServingCells is shown with the visible-cell counts of both signal lists, only when
        // the SIM1 API 17 list is non-null.
        if (cellInfoList != null) {
            info += "\nnumServingCells(List) = "+state.numServingCells+" ("+CellInfoUtils.getVisibleCellCount(one, false)+" + "+CellInfoUtils.getVisibleCellCount(two, false)+")";
        }

        info += "\n";
        // On multi-SIM devices the Dual SIM line reports isDualSimMode; a second call decides
        // whether the "Use Dual SIM Mode" line is written at all.
        if (state.getSimCount(activity) > 1) {
            info +="\nDual SIM Android: "+ isDualSimMode(cellLocation, one, two);
        }
        else {
            info +="\nSingle SIM Android: Yes";
        }

        if (isDualSimMode(cellLocation, one, two)) {
            info +="\nUse Dual SIM Mode: "+ state.isMultiSim(activity);
        }

        info +="\n--show SIM: #"+ state.firstSim;
        info +="\nUse WiFi Mode: "+ ScanState.getInstance().isActive();

        info +="\n";

        /** debug lines */
        info +="\nSIM(tm): "+ state.getTelephonyManager(activity.getApplicationContext()).getNetworkOperatorName()+", ";

        // Same API 30+ rule as above: the operator and network type suffix needs READ_PHONE_STATE
        // there, otherwise only the operator name line is written.
        if (Build.VERSION.SDK_INT > 29) {
            if (permissions.getPhoneStatePermission(Global1.instance)) {
                info += state.getTelephonyManager(activity.getApplicationContext()).getNetworkOperator() + ", networkType: " + state.getTelephonyManager(activity.getApplicationContext()).getNetworkType() + " (" + AppConstants.networkTypeName(state.getTelephonyManager(activity.getApplicationContext()).getNetworkType()) + ")";
            }
        }
        else {
            info += state.getTelephonyManager(activity.getApplicationContext()).getNetworkOperator() +", networkType: "+ state.getTelephonyManager(activity.getApplicationContext()).getNetworkType() +" ("+ AppConstants.networkTypeName(state.getTelephonyManager(activity.getApplicationContext()).getNetworkType())+")";
        }

        // SIM states come from TelephonyInfo per SIM count; one SIM prints a single name, more
        // print the first two names joined by "-".
        int[] simStates = TelephonyInfo.getSimStates(resources, state.getTelephonyManager(activity.getApplicationContext()), state.getSimCount(activity));
        String stateText = "";

        if (state.getSimCount(activity) == 1) {
            stateText += AppConstants.getSimStateName(simStates[0], resources);
        } else {
            stateText += AppConstants.getSimStateName(simStates[0], resources)+"-"+AppConstants.getSimStateName(simStates[1], resources);
        }

        info +="\nSIM state : "+ state.getTelephonyManager(activity.getApplicationContext()).getSimState() +" ("+ AppConstants.getSimStateName(state.getTelephonyManager(activity).getSimState(), resources) +") -- "+ stateText;
        info +="\nSIM roaming : "+ state.getTelephonyManager(activity).isNetworkRoaming();
        // getDataState may throw; the fallback prints the fixed code -1001 together with whatever
        // name getDataStateName gives for it, so the line is always present.
        try {
            info +="\nSIM data state : "+ state.getTelephonyManager(activity).getDataState() +" ("+ CellInfoUtils.getDataStateName(state.getTelephonyManager(activity).getDataState()) +")";
        }
        catch (Exception e) {
            info +="\nSIM data state : "+ -1001 +" ("+ CellInfoUtils.getDataStateName(-1001) +")";
        }

        // The notification line shows ON/OFF and cellTag; multi-SIM devices also append tagText.
        info +="\nNotification ("+ (state.notificationsEnabled ? "ON" : "OFF") +"): "+ state.cellTag;
        if (state.getSimCount(activity) > 1) {
            info +=" -- "+ state.tagText;
        }

        info +="\n";

        // Second size check, marker (2), before the per-SIM sections index the signal lists again.
        if ((listX == one.size()) && (listY == two.size())) {
            // proceed with cellular info
        }
        else {
            return info + "\n\narray size changed (2)... try system info again";
        }

        /** get phone data */
        pi = state.getCellInfoById(0);

        // get data
        if (listC > 0) {
            info+= "\nSIM1 state : "+pi.simState +" ("+pi.simStateName+")";
            info+= "\nSIM1 service state : "+ pi.serviceState +" ("+ CellInfoUtils.getServiceStateName(pi.serviceState)+")";

            if (sim1Info != null) {
                // "(R)" appends the service state value that TelephonyInfo reads from SIM1's
                // newest service state for slot 0.
                info += " | (R) : " + TelephonyInfo.getServiceStateValue(resources, sim1Info.newestServiceState, state.getTelephonyManager(activity), state.getSimCount(activity), 0);
            }

            info+= "\nSIM1 roaming : "+pi.roaming;
            info+= "\nSIM1 active : "+ state.getSimEnabledFlags(activity)[0];
        }

        if (sim1Info != null) {
            // The SIM1 signal strength line uses the caller's data; without it the slot is printed
            // as 0 with the first subscription id from state.
            info += "\nSIM1 ("+sim1Info.simSlot+", "+sim1Info.subscriber+"): "+sim1Info.newestSignalStrength.toString();
        }
        else {
            info += "\nSIM1 ("+0+", "+state.getSubscriptionIds(activity)[0]+"): null";
        }

        // get VU
        if (listX != 0) {
            // The VU line is taken from the serving entry; xARFCN and band are added only on API
            // 24+.
            info+= "\nSIM1 VU: SIGL = "+one.get(0).level +", ASU = "+one.get(0).asu+", dBm = "+one.get(0).signalDbm +", MCC = "+one.get(0).mcc +", MNC = "+one.get(0).mnc +", area = "+one.get(0).lac
                    +", cellid = "+one.get(0).cid +", primaryLabel = "+one.get(0).psc +(Build.VERSION.SDK_INT >= 24 ? (" (xARFCN/Band = "+one.get(0).arfcn+"/"+one.get(0).band+")") : "");
        }
        else {
            info+= "\nSIM1 VU: null";
        }

        if (cellLocation != null) {
            info+= "\nCellLocation1: "+cellLocation.toString();
        }
        else {
            info+= "\nCellLocation1: null";
        }

        TelephonyManager[] tm = state.getTelephonyManagers(activity);

        // The direct location for SIM1 follows the same permission rules as elsewhere: fine
        // location for the location itself and, on API 30+, READ_PHONE_STATE for the network type.
        // Without fine location only the network type is shown, and on API 30+ only when
        // READ_PHONE_STATE is also granted.
        if (tm.length > 0) {

            if (permissions.getFineLocationPermission(activity)) {
                try {
                    if (Build.VERSION.SDK_INT > 29) {
                        if (permissions.getPhoneStatePermission(Global1.instance)) {
                            info += "\nCellLocation1(N): " + (tm[0].getCellLocation() == null ? "null location" : tm[0].getCellLocation().toString()) + " / NW: " + AppConstants.networkTypeName(tm[0].getNetworkType());
                        }
                    }
                    else {
                        info += "\nCellLocation1(N): " + (tm[0].getCellLocation() == null ? "null location" : tm[0].getCellLocation().toString()) + " / NW: " + AppConstants.networkTypeName(tm[0].getNetworkType());
                    }
                }
                catch (SecurityException se) {
                    info += "\nCellLocation1(N): SE";
                }
                catch (Exception e) {
                    info += "\nCellLocation1(N): EX";
                }

            }
            else {
                if (Build.VERSION.SDK_INT > 29) {
                    if (permissions.getPhoneStatePermission(Global1.instance)) {
                        info += "\nCellLocation1(N): NO LOCATION PERMISSION / NW: " + AppConstants.networkTypeName(tm[0].getNetworkType());
                    }
                }
                else {
                    info += "\nCellLocation1(N): NO LOCATION PERMISSION / NW: " + AppConstants.networkTypeName(tm[0].getNetworkType());
                }
            }
        }
        else {
            info += "\nCellLocation1(N): 0";
        }

        // Three views of SIM1: (r) from the serving signal entry, (n) from the network side of the
        // slot 0 info and (f) from its SIM side.
        if (listX > 0) {
            info += "\nSIM1(r): "+ one.get(0).registered +", "+one.get(0).operatorId +" (MCC/MNC: "+ one.get(0).mcc +"/"+ one.get(0).mnc +"), NW: "+ one.get(0).networkType+" ("+ AppConstants.networkTypeName(one.get(0).networkType) +") sigstr: "+one.get(0).technology;
        }
        else {
            info += "\nSIM1(r): empty list";
        }

        TelephonyInfo psi = state.getCellInfoById(0);

        if (psi != null) {
            info+= "\nSIM1(n): "+ psi.carrierName +", "+ psi.networkOperator +" (MCC/MNC: "+psi.networkMcc +"/"+ psi.networkMnc +"), "+psi.country +", NW: "+ psi.networkType +" ("+ AppConstants.networkTypeName(psi.networkType)+"), sigstr: "+ psi.networkGenerationName;
            info+= "\nSIM1(f): "+ psi.operatorName +", "+ psi.simOperator + " (MCC/MNC: "+ psi.simMcc +"/"+ psi.simMnc+"), "+psi.country2;
        }
        else {
            info+= "\nSIM1(n,f): no phone info";
        }

        info += getSubscriptionReport(state.getSubscriptionManager(activity), 0);

        if (psi != null) {
            info+= "\nSIM1 data state : "+psi.dataState +" ("+ CellInfoUtils.getDataStateName(psi.dataState)+")";
        }

        info += "\n";

        // lacCode is printed here only on single-SIM devices.
        if (state.getSimCount(activity) == 1) {
            info += "\n" + state.lacCode;
        }

        TelephonyInfo ps = state.getCellInfoById(1);

        // get data
        if (ps != null) {
            info+= "\nSIM2 state : "+ps.simState +" ("+ps.simStateName+")";
            info+= "\nSIM2 service state : "+ ps.serviceState +" ("+ CellInfoUtils.getServiceStateName(ps.serviceState)+")";

            if (sim2Info != null) {
                info += " | (R) : " + TelephonyInfo.getServiceStateValue(resources, sim2Info.newestServiceState, state.getTelephonyManager(activity), state.getSimCount(activity), 1);
            }

            info+= "\nSIM2 roaming : "+ps.roaming;
            if (state.getSimCount(activity) > 1) {
                info += "\nSIM2 active : "+ state.getSimEnabledFlags(activity)[1];
            }
        }

        if (sim2Info != null) {
            info += "\nSIM2 ("+ sim2Info.simSlot +", "+ sim2Info.subscriber +"): "+ sim2Info.newestServiceState.toString();
        }
        else {
            if (state.getSimCount(activity) > 1) {
                info += "\nSIM2 ("+1+", "+ state.getSubscriptionIds(activity)[1] +"): null";
            }
            else {
                info += "\nSIM2: ph null";
            }
        }

        if (listY != 0) {
            // The label reads OFF when the device is not multi-SIM and the shown SIM is not 2,
            // otherwise ON; it comes from localized strings and is upper-cased.
            String dual = (activity.getString((!state.isMultiSim(activity) && (state.firstSim != 2) ? R.string.off : R.string.on))).toUpperCase();
            info+= "\nSIM2 VU ("+ dual +"): SIGL = "+two.get(0).level +", ASU = "+two.get(0).asu+", dBm = "+two.get(0).signalDbm +", MCC = "+two.get(0).mcc +", MNC = "+two.get(0).mnc +", area = "+two.get(0).lac
                    +", cellid = "+two.get(0).cid +", primaryLabel = "+two.get(0).psc +(Build.VERSION.SDK_INT >= 24 ? (" (xARFCN/Band = "+two.get(0).arfcn+"/"+two.get(0).band+")") : "");
        }
        else {
            info += "\nSIM2 VU: null";
        }

        if (cellLocationS != null) {
            info+= "\nCellLocation2: "+cellLocationS.toString();
        }
        else {
            info+= "\nCellLocation2: null";
        }

        if (tm.length > 1) {

            if (permissions.getFineLocationPermission(activity)) {
                try {
                    if (Build.VERSION.SDK_INT > 29) {
                        if (permissions.getPhoneStatePermission(Global1.instance)) {
                            info += "\nCellLocation2(N): " + (tm[1].getCellLocation() == null ? "null location" : tm[1].getCellLocation().toString()) + " / NW type: " + AppConstants.networkTypeName(tm[1].getNetworkType());
                        }
                    }
                    else {
                        info += "\nCellLocation2(N): " + (tm[1].getCellLocation() == null ? "null location" : tm[1].getCellLocation().toString()) + " / NW type: " + AppConstants.networkTypeName(tm[1].getNetworkType());
                    }
                }
                catch (SecurityException se) {
                    info += "\nCellLocation2(N): SE";
                }
                catch (Exception e) {
                    info += "\nCellLocation2(N): EX";
                }

            }
            else {
                // Without fine location the SIM2 network type is shown on API 29 and below, or on
                // newer versions when READ_PHONE_STATE is granted (0 being PERMISSION_GRANTED).
                if ((Build.VERSION.SDK_INT <= 29) || (ContextCompat.checkSelfPermission(activity, "android.permission.READ_PHONE_STATE") == 0)) {
                    info += "\nCellLocation2(N): NO LOCATION PERMISSION / NW type: " + AppConstants.networkTypeName(tm[1].getNetworkType());
                }
            }

        }

        if (listY > 0) {
            info += "\nSIM2(r): "+ two.get(0).registered +", "+two.get(0).operatorId +" (MCC/MNC: "+ two.get(0).mcc +"/"+ two.get(0).mnc +"), NW: "+two.get(0).networkType +" ("+ AppConstants.networkTypeName(two.get(0).networkType) +"), sigstr: "+ two.get(0).technology;
        }
        else {
            info += "\nSIM2(r): empty list";
        }

        ps = state.getCellInfoById(1);

        if (ps != null) {
            info+= "\nSIM2(n): "+ ps.carrierName +", "+ ps.networkOperator +" (MCC/MNC: "+ps.networkMcc +"/"+ ps.networkMnc +"), "+ps.country +", NW: "+ ps.networkType +" ("+ AppConstants.networkTypeName(ps.networkType)+"), sigstr: "+ ps.networkGenerationName;
            info+= "\nSIM2(f): "+ ps.operatorName +", "+ ps.simOperator + " (MCC/MNC: "+ ps.simMcc +"/"+ ps.simMnc+"), "+ ps.country2;
        }
        else {
            info+= "\nSIM2(n,f): no phone info";
        }

        info += getSubscriptionReport(state.getSubscriptionManager(activity), 1);

        if (ps != null) {
            info+= "\nSIM2 data state : "+ps.dataState +" ("+ CellInfoUtils.getDataStateName(ps.dataState)+")";
        }

        info += "\n";

        /** WiFi info */
        info+= "\n--------------- WiFi----------------\n";
        // The WiFi block reads scan state from wifiMonitor and the level thresholds from
        // state.levels. The range label uses sampleRate minus one, so a sampleRate of 5 prints
        // "[0-4]".
        info+= "\nWifi enabled: "+ wifiMonitor.wifiEnabled;
        info+= "\nWifi connected: "+ wifiMonitor.connected;
        info+= "\nWifi state: "+ WifiNetworkInfo.wifiStateName(wifiMonitor.radioState);
        info+= "\nWifi scan available: "+ wifiMonitor.locationEnabled;
        info+= "\nWifi start scan: "+ wifiMonitor.active +" ("+wifiMonitor.scanInterval+")";
        info+= "\nWifi scan list size: "+ (wifiMonitor.scanResults == null ? "null" : wifiMonitor.scanResults.size());
        info+= "\nWifi levels [0-"+ (wifiMonitor.sampleRate - 1) +"]: ";
        for (int i = 0; i < state.levels.length; i++) {
            info+= state.levels[i] +", ";
        }
        info+= "\nWifi 5GHz band support: "+ wifiMonitor.band5GhzSupported;

        info +="\n";

        if (state.wifiNetworks.size() > 0) {
            // At most two access points are described. An SSID longer than four characters is cut
            // to its first four plus "...", so "HomeNetwork" prints "Home..."; shorter or null
            // SSIDs are printed whole followed by "...".
            int wifiCounter = 2; // return just two APs

            if (state.wifiNetworks.size() <= wifiCounter) {
                wifiCounter = state.wifiNetworks.size();
            }

            for (int i = 0; i < wifiCounter; i++) {
                info += (state.wifiNetworks.get(i).ssid != null && state.wifiNetworks.get(i).ssid.length() > 4)
                        ? "\nSSID: " + state.wifiNetworks.get(i).ssid.substring(0, 4) + "..." : "\nSSID: " + state.wifiNetworks.get(i).ssid + "...";
                info += "\nconnected: " +state.wifiNetworks.get(i).connected;
                // The quality shown in parentheses is computed from the RSSI against state.levels,
                // next to the level stored on the entry and its own maximum minus one.
                info += "\nRSSI: " + state.wifiNetworks.get(i).rssi + " dBm, level(" + WifiNetworkInfo.signalQuality(state.wifiNetworks.get(i).rssi, state.levels) + "): " + state.wifiNetworks.get(i).level + " [0-" + (state.wifiNetworks.get(i).maxLevel - 1) + "]";
                info += "\nchannel: " + state.wifiNetworks.get(i).channel + ", frequency: " + state.wifiNetworks.get(i).frequency + " MHz";
                // Channel width is read only on API 23+, and link speed only for the connected
                // network.
                if (Build.VERSION.SDK_INT >= 23) {
                    info += "\nchannelWidth: " + WifiNetworkInfo.channelWidthLabel(state.wifiNetworks.get(i).channelWidth, true);
                }

                if (state.wifiNetworks.get(i).connected) {
                    info += "\nlinkSpeed: " + state.wifiNetworks.get(i).linkSpeed + " Mbps";
                }

                info += "\ncapabilities: " + state.wifiNetworks.get(i).capabilities + " (" + state.wifiNetworks.get(i).security + ")";

                info += "\n";
            }

        }

        // LTE bands (API 24+)
        if (state.lowSignalFlag && (Build.VERSION.SDK_INT >= 24)) {
            if ((state.levelMap.size() > 0) || (state.rangeMap.size() > 0) || (state.rateMap.size() > 0)) {
                info += "\n-------------- Bands ---------------\n";
                if (state.levelMap.size() > 0) {
                    info += "\nLTE EARFCN/Band(s):\n";
                    for (int i = 0; i < state.levelMap.size(); i++) {
                        info += "\n   " + state.levelMap.keyAt(i) + " / " + state.levelMap.valueAt(i);
                    }

                    info += "\n";
                }

                if (state.rangeMap.size() > 0) {
                    info += "\nUMTS UARFCN/Band(s):\n";
                    for (int i = 0; i < state.rangeMap.size(); i++) {
                        info += "\n   " + state.rangeMap.keyAt(i) + " / " + state.rangeMap.valueAt(i);
                    }

                    info += "\n";
                }

                if (state.rateMap.size() > 0) {
                    info += "\nGSM ARFCN/Band(s):\n";
                    for (int i = 0; i < state.rateMap.size(); i++) {
                        info += "\n   " + state.rateMap.keyAt(i) + " / " + state.rateMap.valueAt(i);
                    }

                    info += "\n";
                }
            }
        }

        /** LTE info */
        info += "\n--------------Graphs---------------\n";
        info +="\nLTE Thresholds Type: "+ state.defaultSim;

        info +="\n";
        // Third size check, marker (3), before the plot lines read entries 0 and 1 of the lists.
        if ((listX == one.size()) && (listY == two.size())) {
            // proceed with cellular info
        }
        else {
            return info + "\n\narray size changed (3)... try system info again";
        }

        /** plot test info */
        info += "\n--------------- Plot ---------------";

        // The plot line follows firstSim: 1 shows SIM1 serving and first neighbor dBm, 2 shows
        // SIM2's, and any other value prints no SIM line.
        if (state.firstSim == 1) {
            info += "\nSIM1:: ";
            if (listX > 0) {
                info+= "S: "+one.get(0).signalDbm;
            }
            if (listX > 1) {
                info+=", N1: "+one.get(1).signalDbm;
            }
        }
        else if (state.firstSim == 2) {
            info += "\nSIM2:: ";
            if (listY > 0) {
                info+= "S: "+two.get(0).signalDbm;
            }
            if (listY > 1) {
                info+=", N1: "+two.get(1).signalDbm;
            }
        }

        info+= "\nbounds: ["+ state.maxLimit+", "+ state.minLimit +"] (["+ state.maxValue +", "+state.minValue +"])";
        info+= "\nticks: "+ state.byteCount +" / "+ state.mode;

        return info;
    }

    /*
     * whether the device runs in dual SIM mode
     */
    public boolean isDualSimMode(CellLocation cellLocation, List<CellSignalInfo> list1, List<CellSignalInfo> list2) {

        // dualMode starts false and is set only when more than one SIM is counted; the SIM count
        // is taken from Global1.instance, not from a caller context.
        boolean dualMode = false;

        // With no legacy location and no cells from getCellsA, the SIM count alone decides.
        if ((cellLocation == null) && (state.getCellsA() == null)) {
            if (state.getSimCount(Global1.instance) > 1) {
                dualMode = true;
            }
        }
        else {
            // On API 21 the SIM count alone decides as well; on other versions at least one signal
            // list must also have entries. For example, 2 SIMs on API 28 with a location and both
            // lists empty give false.
            if (Build.VERSION.SDK_INT == 21) {
                if (state.getSimCount(Global1.instance) > 1) {
                    dualMode = true;
                }
            }
            else {
                if ((state.getSimCount(Global1.instance) > 1) && ((list1.size() > 0) || (list2.size() > 0))) {
                    dualMode = true;
                }
            }
        }

        return dualMode;
    }


}
