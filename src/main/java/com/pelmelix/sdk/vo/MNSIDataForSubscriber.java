package com.pelmelix.sdk.vo;

import android.content.Context;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;

import java.util.List;

/**
 * The newest telephony state reported for one subscription (SIM), from which its signal records
 * are built, and the last record saved for it.
 */
public class MNSIDataForSubscriber {
    // Subscription id; Integer.MAX_VALUE when none is known
    public int subscriber;
    // SIM slot index; Integer.MAX_VALUE when none is known
    public int simSlot;

    public SignalStrength newestSignalStrength;
    public ServiceState newestServiceState;
    public List<CellInfo> newestCellInfo;
    public TelephonyDisplayInfo newestTelephonyDisplayInfo;
    public CellTowerInfo newestCellTowerInfo;
    public CellLocation newestCellLocation;

    public Boolean isUsingCarrierAggregation;
    public Boolean is5GConnected;

    public MobileNetworkSignalInfo prevMnsiRecord;

    public MNSIDataForSubscriber(int subscriber, int simSlot) {
        this.subscriber = subscriber;
        this.simSlot = simSlot;
    }

    /**
     * The TelephonyManager of this subscription. Below API 24, or without a known subscription
     * id, it is the default one; null when the service is unavailable.
     */
    public TelephonyManager getTelephonyManagerForSubscriber(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && subscriber >= 0 && subscriber != Integer.MAX_VALUE) {
            manager = manager.createForSubscriptionId(subscriber);
        }
        return manager;
    }

    /**
     * Takes the carrier aggregation and 5G flags from display info (API 30 and above): carrier
     * aggregation for the LTE_CA override, 5G for an NR network or an NR NSA, mmWave or advanced
     * override.
     */
    public void getTelephonyDisplayInfo(TelephonyDisplayInfo displayInfo) {
        int override = displayInfo.getOverrideNetworkType();
        isUsingCarrierAggregation = override == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_LTE_CA;
        is5GConnected = displayInfo.getNetworkType() == TelephonyManager.NETWORK_TYPE_NR
                || override == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA
                || override == 4 // OVERRIDE_NETWORK_TYPE_NR_NSA_MMWAVE, deprecated for NR_ADVANCED
                || override == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_ADVANCED;
    }

    /**
     * Which parts of the state are present, for the logs.
     */
    public String toString(LocationEx location) {
        return "subscriber " + subscriber
                + " simSlot " + simSlot
                + " location " + (location != null)
                + " signalStrength " + (newestSignalStrength != null)
                + " serviceState " + (newestServiceState != null)
                + " cellInfo " + (newestCellInfo != null ? newestCellInfo.size() : "null")
                + " displayInfo " + (newestTelephonyDisplayInfo != null)
                + " cellTowerInfo " + (newestCellTowerInfo != null)
                + " carrierAggregation " + isUsingCarrierAggregation
                + " 5G " + is5GConnected;
    }

    @Override
    public String toString() {
        return toString(null);
    }
}
