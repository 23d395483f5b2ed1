package com.melrotia.cellinfolite;

import android.os.Build;
import android.telephony.CellIdentity;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.NetworkRegistrationInfo;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import java.util.List;
import java.util.Locale;

/**
 * Listener of one SIM slot: keeps the last service state, cell location, signal strengths, cell
 * info and data state the phone reported for that slot. -1 marks a value not reported yet.
 */
public class CellInfoReader extends PhoneStateListener {
    public int subId = -1;
    public int slotIndex;
    public boolean reflection;
    public String description;

    public ServiceState serviceState;
    public String plmnName;
    public String plmnNumeric;
    public int mcc = -1;
    public int mnc = -1;
    public int networkMnc = -1;
    public int networkTypeId;
    public int voiceTypeId;
    public int dataTypeId;
    public boolean lteCa;
    public int dataState = -1;

    public CellLocation cellLocation;
    public boolean isGsm = true;
    public GsmCellLocation gsmLocation;
    public int gsmLac = -1;
    public int gsmCid = -1;
    public int gsmPsc = -1;
    public int lac = -1;
    public int cid = -1;
    public int psc = -1;
    public CdmaCellLocation cdmaLocation;
    public int cdmaBid = -1;
    public int cdmaNid = -1;
    public int cdmaSid = -1;
    public int cdmaLat = -1;
    public int cdmaLon = -1;

    public CellIdentity identity;
    public SignalStrength signalStrength;
    public int rssi = -1000;
    public int rsrp = -1000;
    public int rsrq = -1000;

    public int thresholdType;
    public int[] thresholdLevels;

    public CellInfoReader(int subId, int slotIndex, boolean reflection) {
        this(slotIndex, reflection);
        this.subId = subId;
    }

    public CellInfoReader(int slotIndex, boolean reflection) {
        this.slotIndex = slotIndex;
        this.reflection = reflection;
    }

    public void setThresholds(int type, int[] levels) {
        this.thresholdType = type;
        this.thresholdLevels = levels;
    }

    @Override
    public void onServiceStateChanged(ServiceState state) {
        serviceState = state;
        if (state == null) return;
        plmnName = state.getOperatorAlphaLong();
        plmnNumeric = state.getOperatorNumeric();
        description = state.getOperatorAlphaShort();
        if (plmnNumeric != null && plmnNumeric.length() >= 5) {
            try {
                mcc = Integer.parseInt(plmnNumeric.substring(0, 3));
                networkMnc = Integer.parseInt(plmnNumeric.substring(3));
                mnc = networkMnc;
            } catch (NumberFormatException e) {
                networkMnc = -1;
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            for (NetworkRegistrationInfo info : state.getNetworkRegistrationInfoList()) {
                if (info.getTransportType() != 1) continue; // cellular (WWAN) only
                if (info.getDomain() == NetworkRegistrationInfo.DOMAIN_CS) voiceTypeId = info.getAccessNetworkTechnology();
                else if (info.getDomain() == NetworkRegistrationInfo.DOMAIN_PS) dataTypeId = info.getAccessNetworkTechnology();
            }
            networkTypeId = dataTypeId != 0 ? dataTypeId : voiceTypeId;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            int[] bandwidths = state.getCellBandwidths();
            lteCa = bandwidths != null && bandwidths.length > 1;
        }
    }

    @Override
    public void onCellLocationChanged(CellLocation location) {
        cellLocation = location;
        if (location instanceof GsmCellLocation) {
            isGsm = true;
            gsmLocation = (GsmCellLocation) location;
            lac = gsmLac = gsmLocation.getLac();
            cid = gsmCid = gsmLocation.getCid();
            psc = gsmPsc = gsmLocation.getPsc();
        } else if (location instanceof CdmaCellLocation) {
            isGsm = false;
            cdmaLocation = (CdmaCellLocation) location;
            cdmaBid = cdmaLocation.getBaseStationId();
            cdmaNid = cdmaLocation.getNetworkId();
            cdmaSid = cdmaLocation.getSystemId();
            cdmaLat = cdmaLocation.getBaseStationLatitude();
            cdmaLon = cdmaLocation.getBaseStationLongitude();
        }
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        this.signalStrength = signalStrength;
        if (signalStrength == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            for (CellSignalStrength s : signalStrength.getCellSignalStrengths()) {
                if (s instanceof CellSignalStrengthLte) {
                    rsrp = ((CellSignalStrengthLte) s).getRsrp();
                    rsrq = ((CellSignalStrengthLte) s).getRsrq();
                    rssi = ((CellSignalStrengthLte) s).getRssi();
                    break;
                } else if (s instanceof CellSignalStrengthGsm) {
                    rssi = s.getDbm();
                } else {
                    rssi = s.getDbm();
                }
            }
        } else if (signalStrength.isGsm() && signalStrength.getGsmSignalStrength() != 99) {
            rssi = -113 + 2 * signalStrength.getGsmSignalStrength();
        }
    }

    @Override
    public void onCellInfoChanged(List<CellInfo> cellInfo) {
        if (cellInfo == null) return;
        for (CellInfo info : cellInfo) {
            if (!info.isRegistered()) continue;
            if (info instanceof CellInfoLte) {
                CellIdentityLte id = ((CellInfoLte) info).getCellIdentity();
                identity = id;
                mcc = id.getMcc();
                mnc = id.getMnc();
            } else if (info instanceof CellInfoWcdma) {
                CellIdentityWcdma id = ((CellInfoWcdma) info).getCellIdentity();
                identity = id;
                mcc = id.getMcc();
                mnc = id.getMnc();
            } else if (info instanceof CellInfoGsm) {
                CellIdentityGsm id = ((CellInfoGsm) info).getCellIdentity();
                identity = id;
                mcc = id.getMcc();
                mnc = id.getMnc();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                identity = info.getCellIdentity();
            }
            break;
        }
    }

    @Override
    public void onDataConnectionStateChanged(int state) {
        dataState = state;
    }

    /** One line with the slot's last service state and signal. */
    public String describe() {
        return String.format(Locale.US, "slot %d, sub %d, plmn %s (%s), type %d/%d/%d, rssi %d, rsrp %d, rsrq %d, data %d",
                slotIndex, subId, plmnName, plmnNumeric, networkTypeId, voiceTypeId, dataTypeId, rssi, rsrp, rsrq, dataState);
    }

    @Override
    public String toString() {
        return "CellInfoReader[" + describe() + ", location " + cellLocation + "]";
    }
}
