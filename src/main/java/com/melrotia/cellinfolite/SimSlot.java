package com.melrotia.cellinfolite;

import android.content.res.Resources;
import android.os.Build;
import android.telephony.ServiceState;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import app.cellinfo.AppConstants;
import app.cellinfo.TelephonyInfo;
import ext.telephony.compat.PhoneListenerCompat;

import java.util.List;
import java.util.Locale;

/**
 * State of one SIM slot as the activity shows it: SIM and service state, operator of the SIM and
 * of the network, phone and network type, data state and the slot's colours. Refreshed from the
 * slot's TelephonyManager (the per-subscription one when the slot has a subscription id).
 */
public class SimSlot {
    /** The dual-SIM helper is only tried up to this release; later ones use subscriptions. */
    public static final int MAX_HELPER_SDK = Build.VERSION_CODES.LOLLIPOP;

    public int slotIndex;
    public int subscriptionId = -1;
    public boolean reflection;

    public int simState;
    public String simStateLabel;
    public boolean simOk;
    public boolean available;
    public boolean active;
    public boolean disabled;
    public boolean hasOperator;
    public int serviceState = -1;
    public boolean roaming;

    public String operatorName;
    public String operatorShort;
    public String spn;
    public String mccCode;
    public String mncCode;
    public int mnc = -1;
    public String fNetworkName;
    public String fNetworkShort;
    public String fMccValue;
    public String fMncValue;
    public String fCountryIso;
    public int slotNetworkCode;

    public int phoneType;
    public int phoneTypeCode;
    public String phoneTypeName;
    public int networkType;
    public String networkTypeName;
    public int networkTypeMode = 6;
    public int techCode = 6;
    public int slotType = 6;
    public int signalStrength = -1000;

    public int dataState = -1001;
    public boolean dataEnabled;
    public boolean dataConnected;

    public boolean voiceCapable;
    public boolean videoCallAvailable;
    public boolean volteAvailable;
    public boolean wifiCallingAvailable;
    public boolean worldPhone;

    public int colorPrimary;
    public int colorSecondary;

    public SimSlot(Resources res, TelephonyManager tm, PhoneListenerCompat helper, SubscriptionManager sm,
            List<SubscriptionInfo> subscriptions, CellInfoReader reader, boolean isCdma, boolean hasPhoneStatePermission,
            String carrierName, int simCount, int slotIndex, int subscriptionId, boolean reflection) {
        this.slotIndex = slotIndex;
        this.subscriptionId = subscriptionId;
        this.reflection = reflection;
        int[] colors = {R.color.color_sim1_label, R.color.color_sim2_label, R.color.color_sim3_label, R.color.color_sim4_label};
        colorPrimary = res.getColor(colors[Math.min(slotIndex, 3)], null);
        colorSecondary = res.getColor(R.color.color_gray, null);
        if (subscriptions != null) {
            for (SubscriptionInfo info : subscriptions) {
                if (info.getSimSlotIndex() == slotIndex) {
                    this.subscriptionId = info.getSubscriptionId();
                    operatorName = String.valueOf(info.getCarrierName());
                }
            }
        }
        refresh(res, tm, helper, sm, false, hasPhoneStatePermission);
        update(res, tm, helper, sm, reader, true, carrierName, true);
        refreshLabels(res, tm, helper, sm, false, carrierName);
    }

    /** The manager answering for this slot: the per-subscription one when there is a subscription. */
    private TelephonyManager slotManager(TelephonyManager tm) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && subscriptionId >= 0) {
            try {
                return tm.createForSubscriptionId(subscriptionId);
            } catch (Exception e) {
                return tm;
            }
        }
        return tm;
    }

    /** SIM state, phone type and the device's calling capabilities. */
    public void load(Resources res, TelephonyManager tm) {
        TelephonyManager m = slotManager(tm);
        simState = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? tm.getSimState(slotIndex) : m.getSimState();
        simStateLabel = AppConstants.getSimStateName(simState, res);
        simOk = simState == TelephonyManager.SIM_STATE_READY;
        available = simOk;
        disabled = simState == TelephonyManager.SIM_STATE_ABSENT || simState == TelephonyManager.SIM_STATE_NOT_READY;
        phoneType = m.getPhoneType();
        phoneTypeCode = phoneType;
        phoneTypeName = phoneType == TelephonyManager.PHONE_TYPE_GSM ? "GSM"
                : phoneType == TelephonyManager.PHONE_TYPE_CDMA ? "CDMA"
                : phoneType == TelephonyManager.PHONE_TYPE_SIP ? "SIP" : "NONE";
        voiceCapable = TelephonyInfo.isVoiceCapable(res, m);
        videoCallAvailable = TelephonyInfo.isVideoTelephonyAvailable(res, m);
        volteAvailable = TelephonyInfo.isVolteAvailable(res, m);
        wifiCallingAvailable = TelephonyInfo.isWifiCallingAvailable(res, m);
        worldPhone = TelephonyInfo.isWorldPhone(res, m, false);
    }

    /** SIM and network state; the data state needs READ_PHONE_STATE from API 24. */
    public void refresh(Resources res, TelephonyManager tm, PhoneListenerCompat helper, SubscriptionManager sm,
            boolean dataSimActive, boolean hasPhoneStatePermission) {
        load(res, tm);
        TelephonyManager m = slotManager(tm);
        roaming = m.isNetworkRoaming();
        String simOperator = m.getSimOperator();
        if (simOperator != null && simOperator.length() >= 5) {
            mccCode = simOperator.substring(0, 3);
            mncCode = simOperator.substring(3);
            try {
                mnc = Integer.parseInt(mncCode);
            } catch (NumberFormatException e) {
                mnc = -1;
            }
        }
        spn = m.getSimOperatorName();
        String network = m.getNetworkOperator();
        if (network != null && network.length() >= 5) {
            fMccValue = network.substring(0, 3);
            fMncValue = network.substring(3);
            try {
                slotNetworkCode = Integer.parseInt(network);
            } catch (NumberFormatException e) {
                slotNetworkCode = 0;
            }
        }
        fNetworkName = m.getNetworkOperatorName();
        fCountryIso = m.getNetworkCountryIso();
        hasOperator = network != null && network.length() > 0;
        if (hasPhoneStatePermission) {
            try {
                networkType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? m.getDataNetworkType() : m.getNetworkType();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) dataEnabled = m.isDataEnabled();
                ServiceState state = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? m.getServiceState() : null;
                if (state != null) serviceState = state.getState();
            } catch (SecurityException e) {
                networkType = 0;
            }
        }
        dataState = m.getDataState();
        dataConnected = dataState == TelephonyManager.DATA_CONNECTED;
        networkTypeName = AppConstants.networkTypeName(networkType);
        networkTypeMode = AppConstants.techCodeFor(networkType);
        slotType = networkTypeMode;
        techCode = AppConstants.techCodeFor(networkType);
    }

    /** Operator labels: the subscription's carrier name, else the network's, else carrierName. */
    public void refreshLabels(Resources res, TelephonyManager tm, PhoneListenerCompat helper, SubscriptionManager sm,
            boolean dataSimActive, String carrierName) {
        TelephonyManager m = slotManager(tm);
        if (operatorName == null || operatorName.length() == 0) operatorName = m.getNetworkOperatorName();
        if (operatorName == null || operatorName.length() == 0) operatorName = carrierName;
        operatorShort = fNetworkShort = operatorName;
    }

    /** Takes the slot's last service state and data state from its listener. */
    public void update(Resources res, TelephonyManager tm, PhoneListenerCompat helper, SubscriptionManager sm,
            CellInfoReader reader, boolean active, String carrierName, boolean cellApiEnabled) {
        this.active = active;
        simState = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? tm.getSimState(slotIndex) : slotManager(tm).getSimState();
        simStateLabel = AppConstants.getSimStateName(simState, res);
        simOk = simState == TelephonyManager.SIM_STATE_READY;
        if (reader != null) {
            if (reader.serviceState != null) {
                serviceState = reader.serviceState.getState();
                roaming = reader.serviceState.getRoaming();
                if (reader.plmnName != null) fNetworkName = reader.plmnName;
            }
            if (reader.dataState != -1) {
                dataState = reader.dataState;
                dataConnected = dataState == TelephonyManager.DATA_CONNECTED;
            }
            if (reader.networkTypeId != 0) {
                networkType = reader.networkTypeId;
                networkTypeName = AppConstants.networkTypeName(networkType);
                networkTypeMode = AppConstants.techCodeFor(networkType);
            }
            signalStrength = reader.rsrp != -1000 ? reader.rsrp : reader.rssi;
        }
    }

    /** Slot of the default data subscription, or def when there is none. */
    public static int getDefaultDataSlot(Resources res, TelephonyManager tm, int def) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return def;
        int subId = SubscriptionManager.getDefaultDataSubscriptionId();
        if (subId == SubscriptionManager.INVALID_SUBSCRIPTION_ID) return def;
        int slot = SubscriptionManager.getSlotIndex(subId);
        return slot < 0 ? def : slot;
    }

    /** Number of SIM slots the modem has, or def when the phone does not say. */
    public static int readSimCount(Resources res, TelephonyManager tm, int def) {
        int count;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) count = tm.getActiveModemCount();
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) count = tm.getPhoneCount();
        else count = -1;
        return count > 0 ? count : def;
    }

    public static boolean isDualSim(Resources res, TelephonyManager tm, boolean def) {
        int count = readSimCount(res, tm, -1);
        return count == -1 ? def : count > 1;
    }

    /** True when the second slot holds a card (any state but absent or unknown). */
    public static boolean hasSimCard(Resources res, TelephonyManager tm) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false;
        try {
            int state = tm.getSimState(1);
            return state != TelephonyManager.SIM_STATE_ABSENT && state != TelephonyManager.SIM_STATE_UNKNOWN;
        } catch (Exception e) {
            return false;
        }
    }

    /** Which call gives the SIM count on this release. */
    public static String getSimFunction(Resources res, TelephonyManager tm) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return "getActiveModemCount";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return "getPhoneCount";
        return "none";
    }

    /** One line with the slot's SIM state, network operator and type as its manager reports them. */
    public static String describeSlot(Resources res, TelephonyManager tm, CellInfoReader reader, int simCount, int slot) {
        int state = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && slot < simCount ? tm.getSimState(slot) : tm.getSimState();
        String text = String.format(Locale.US, "slot %d/%d: %s", slot, simCount, AppConstants.getSimStateName(state, res));
        if (reader != null) {
            text += ", sub " + reader.subId + ", plmn " + reader.plmnNumeric + ", type " + AppConstants.networkTypeName(reader.networkTypeId);
        }
        return text;
    }
}
