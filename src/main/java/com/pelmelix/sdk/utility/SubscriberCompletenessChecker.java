/*
 * Decides whether a MobileNetworkSignalInfo sample for one SIM slot is complete, and on rejection
 * reports a short reason code through AnalyticsTracker. Each slot has a static event list that any
 * caller can append to. When a check fails, that slot's whole list is written out as error logs
 * before the reason is reported. checkCompleteness checks, in fixed order, the sample and its cell
 * tower data, the cell id for the data network type, signal strength for the voice network type,
 * then location, and stops at the first failure.
 */
package com.pelmelix.sdk.utility;

import android.content.Context;
import android.util.SparseArray;

import app.chart.AnalyticsTracker;
import com.pelmelix.sdk.vo.MobileNetworkSignalInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SubscriberCompletenessChecker {
    /**
     * This map is static and keyed by slot number, so events from any instance or static call land
     * in the same per-slot list; copy-on-write lists let the log be iterated while others append.
     */
    private static SparseArray<CopyOnWriteArrayList<String>> subscriberLogs = new SparseArray<>();
    private Context context;
    /**
     * Holds the reason code of the most recent failed check on this instance; the helpers set it
     * and checkCompleteness reports it.
     */
    private String lastFailureReason = "";
    public SubscriberCompletenessChecker(Context context) {
        this.context = context;
    }


    private void logSubscribers(int subSlot){
        M2SdkLogger logger = M2SdkLogger.getLogger();
        List<String> subLog = getSubscriberList(subSlot);
        if (subLog != null) {
            for (String event : subLog) {
                logger.e("mnsi_auto_checker_log","Subscriber " + subSlot + " " +  event);
            }
        }
    }

    /**
     * Creates an empty list for a slot on first access, so this never returns null and a slot with
     * no events yields an empty list.
     */
    private static List<String> getSubscriberList(int subSlot) {
        if (subscriberLogs.get(subSlot) == null) {
            subscriberLogs.put(subSlot, new CopyOnWriteArrayList<>());
        }
        return subscriberLogs.get(subSlot);
    }

    /**
     * Returns true only if every check passes; the call is appended to the slot's log first, so it
     * shows up in the dump printed on failure.
     */
    public boolean checkCompleteness(int subSlot, MobileNetworkSignalInfo mnsi) {
        logSubscriberEvent(subSlot, "mnsi_auto_checker_log checkMNSICompleteness");
        AnalyticsTracker er = AnalyticsTracker.getInstance(context);
        // cellTowerInfo must be tested here because checkNetworkCellIds dereferences it without
        // its own check. The reason reported on this path is whatever an earlier failed check on
        // this instance left, or the field's initial value.
        if (mnsi == null || mnsi.cellTowerInfo == null) {
            logSubscribers(subSlot);
            er.logException(null, lastFailureReason);
            return false;
        }
        // Order matters: a sample failing both the cell id and the dbm checks reports only the
        // cell id reason.
        if (!checkNetworkCellIds(mnsi)) {
            logSubscribers(subSlot);
            er.logException(null, lastFailureReason);
            return false;
        }
        if (!checkVoiceNetworkDbm(mnsi)) {
            logSubscribers(subSlot);
            er.logException(null, lastFailureReason);
            return false;
        }
        // Location is checked last and sets its reason here rather than in a helper.
        if (mnsi.latitude == null || mnsi.longitude == null) {
            logSubscribers(subSlot);
            lastFailureReason = "missing_location_mnsi_checker";
            er.logException(null, lastFailureReason);
            return false;
        }
        M2SdkLogger.getLogger().d("mnsi_auto_checker_log", "checkMNSICompleteness Pass SimSlot " + subSlot);
        return true;
    }

    /**
     * Every sample needs dbm and a non-empty voice type, plus one strength field chosen by that
     * type, ignoring case. For example, "UMTS" requires wcdmaDbm and "gsm" requires gsmDbm. A type
     * in none of the groups passes once dbm is present.
     */
    private boolean checkVoiceNetworkDbm(MobileNetworkSignalInfo mobileNetworkSignalInfo) {
        if (mobileNetworkSignalInfo.dbm == null || mobileNetworkSignalInfo.getVoiceNetworkTypeString() == null || mobileNetworkSignalInfo.getVoiceNetworkTypeString().equals("")) {
            lastFailureReason = "missing_dbm_mnsi_checker";
            return false;
        } else if (mobileNetworkSignalInfo.getVoiceNetworkTypeString().equalsIgnoreCase("hspa") || mobileNetworkSignalInfo.getVoiceNetworkTypeString().equalsIgnoreCase("hspap") || mobileNetworkSignalInfo.getVoiceNetworkTypeString().equalsIgnoreCase("ehrpd") || mobileNetworkSignalInfo.getVoiceNetworkTypeString().equalsIgnoreCase("evdo_a") || mobileNetworkSignalInfo.getVoiceNetworkTypeString().equalsIgnoreCase("evdo_b") || mobileNetworkSignalInfo.getVoiceNetworkTypeString().equalsIgnoreCase("evdo_o") || mobileNetworkSignalInfo.getVoiceNetworkTypeString().equalsIgnoreCase("hsupa") || mobileNetworkSignalInfo.getVoiceNetworkTypeString().equalsIgnoreCase("hsdpa") || mobileNetworkSignalInfo.getVoiceNetworkTypeString().equalsIgnoreCase("umts") || mobileNetworkSignalInfo.getVoiceNetworkTypeString().equalsIgnoreCase("td_scdma")) {
            if (mobileNetworkSignalInfo.wcdmaDbm == null) {
                lastFailureReason = "missing_wcdmaDbm_mnsi_checker";
                return false;
            }
        } else if (mobileNetworkSignalInfo.getVoiceNetworkTypeString().equalsIgnoreCase("cdma") || mobileNetworkSignalInfo.getVoiceNetworkTypeString().equalsIgnoreCase("edge") || mobileNetworkSignalInfo.getVoiceNetworkTypeString().equalsIgnoreCase("iden") || mobileNetworkSignalInfo.getVoiceNetworkTypeString().equalsIgnoreCase("gprs") || mobileNetworkSignalInfo.getVoiceNetworkTypeString().equalsIgnoreCase("1xrtt") || mobileNetworkSignalInfo.getVoiceNetworkTypeString().equalsIgnoreCase("gsm")) {
            if (mobileNetworkSignalInfo.gsmDbm == null) {
                lastFailureReason = "missing_gsmDbm_mnsi_checker";
                return false;
            }
        } else if (mobileNetworkSignalInfo.getVoiceNetworkTypeString().equalsIgnoreCase("nr")) {
            if (mobileNetworkSignalInfo.nrDbm == null) {
                lastFailureReason = "missing_nrDbm_mnsi_checker";
                return false;
            }
        } else if (mobileNetworkSignalInfo.getVoiceNetworkTypeString().equalsIgnoreCase("lte")) {
            if (mobileNetworkSignalInfo.lteDbm == null) {
                lastFailureReason = "missing_lteDbm_mnsi_checker";
                return false;
            }
        }
        return true;
    }

    /**
     * This is static so code without a checker instance can record events; the slot's list is
     * created on first use.
     */
    public static void logSubscriberEvent(int subSlot, String subEvent){
        if (subscriberLogs.get(subSlot) == null) {
            subscriberLogs.put(subSlot, new CopyOnWriteArrayList<>());
        }
        if (subscriberLogs.get(subSlot) != null) {
            subscriberLogs.get(subSlot).add(subEvent);
        }
    }

    /**
     * Empties the slot's list but keeps the list object; checkCompleteness never calls this, so a
     * slot's log grows until some caller does.
     */
    public static void clearSubscriberLog(int subSlot) {
        List<String> subLog = getSubscriberList(subSlot);
        if(subLog != null) {
            subLog.clear();
        }
    }

    /**
     * Chooses the required id by data network type: the groups the reason codes label 3G and 2G
     * need cid, "nr" needs nrNci and "lte" needs lteCi. For example, type "LTE" with lteCi null
     * fails with the 4G reason. Other types pass, and a null or empty type fails first.
     */
    private boolean checkNetworkCellIds(MobileNetworkSignalInfo mobileNetworkSignalInfo) {
        if (mobileNetworkSignalInfo.getNetworkTypeString() == null || mobileNetworkSignalInfo.getNetworkTypeString().equals("")) {
            lastFailureReason = "missing_networkType_mnsi_checker";
            return false;
        } else if (mobileNetworkSignalInfo.getNetworkTypeString().equalsIgnoreCase("hspa") || mobileNetworkSignalInfo.getNetworkTypeString().equalsIgnoreCase("hspap") || mobileNetworkSignalInfo.getNetworkTypeString().equalsIgnoreCase("ehrpd") || mobileNetworkSignalInfo.getNetworkTypeString().equalsIgnoreCase("evdo_a") || mobileNetworkSignalInfo.getNetworkTypeString().equalsIgnoreCase("evdo_b") || mobileNetworkSignalInfo.getNetworkTypeString().equalsIgnoreCase("evdo_o") || mobileNetworkSignalInfo.getNetworkTypeString().equalsIgnoreCase("hsupa") || mobileNetworkSignalInfo.getNetworkTypeString().equalsIgnoreCase("hsdpa") || mobileNetworkSignalInfo.getNetworkTypeString().equalsIgnoreCase("umts") || mobileNetworkSignalInfo.getNetworkTypeString().equalsIgnoreCase("td_scdma")) {
            if (mobileNetworkSignalInfo.cellTowerInfo.cid == null) {
                lastFailureReason = "missing_3GcID_network_mnsi_checker";
                return false;
            }
        } else if (mobileNetworkSignalInfo.getNetworkTypeString().equalsIgnoreCase("cdma") || mobileNetworkSignalInfo.getNetworkTypeString().equalsIgnoreCase("edge") || mobileNetworkSignalInfo.getNetworkTypeString().equalsIgnoreCase("iden") || mobileNetworkSignalInfo.getNetworkTypeString().equalsIgnoreCase("gprs") || mobileNetworkSignalInfo.getNetworkTypeString().equalsIgnoreCase("1xrtt") || mobileNetworkSignalInfo.getNetworkTypeString().equalsIgnoreCase("gsm")) {
            if (mobileNetworkSignalInfo.cellTowerInfo.cid == null) {
                lastFailureReason = "missing_2GcID_voiceNetwork_mnsi_checker";
                return false;
            }
        } else if (mobileNetworkSignalInfo.getNetworkTypeString().equalsIgnoreCase("nr")) {
            if (mobileNetworkSignalInfo.cellTowerInfo.nrNci == null) {
                lastFailureReason = "missing_5GcID_voiceNetwork_mnsi_checker";
                return false;
            }
        } else if (mobileNetworkSignalInfo.getNetworkTypeString().equalsIgnoreCase("lte")) {
            if (mobileNetworkSignalInfo.cellTowerInfo.lteCi == null) {
                lastFailureReason = "missing_4GcID_voiceNetwork_mnsi_checker";
                return false;
            }
        }
        return true;
    }
}
