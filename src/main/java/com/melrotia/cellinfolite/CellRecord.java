package com.melrotia.cellinfolite;

import android.content.res.Resources;
import android.os.Build;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.util.SparseIntArray;

import app.cellinfo.AppConstants;
import app.cellinfo.CellSequencer;
import ext.telephony.compat.PhoneListenerCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One cell as the activity lists it: a serving or neighbour cell of a SIM slot, built from the
 * platform's CellInfo (API 17+), or from the slot's listener and legacy cell location. Unknown
 * values are -1 (ids) or -1000 (signals).
 */
public class CellRecord {
    /** Radio family as text (AppConstants.typeNames): GSM, UMTS, LTE, CDMA, LTECDMA, 5G(SA); null when unknown. */
    public String technology;
    /** Radio family as a number: 0 GSM, 1 UMTS, 2 LTE, 3 CDMA, 4 CDMA-LTE, 5 NR, 6 unknown. */
    public int cellType = 6;
    /** TelephonyManager.NETWORK_TYPE_* of the cell, 0 when unknown. */
    public int networkType;
    public String networkTypeName;
    public String label;
    public String cellName;
    public String summary = "";
    public String regName;
    public String operatorId;
    public int networkCode;
    public int simIndex;
    public int subscriberId = -1;
    public int subscriptionId = -1;
    public int dataState = -1;

    public boolean registered;
    public boolean hasServing;
    public boolean empty = true;
    public boolean noNetwork = true;
    public boolean noService = true;
    public boolean noSignal = true;
    public int slot;
    public int group;
    public int status;

    public int mcc = -1;
    public int mnc = -1;
    public int lac = -1;
    public int area = -1;
    public int areaCode = -1;
    public long cellId = -1;
    public int cid = -1;
    public int ucid = -1;
    public int rnc = -1;
    public int psc = -1;
    public int pci = -1;
    public int tac = -1;
    public int channel = -1;
    public int arfcn = -1;
    public int band = -1;
    public int sid = -1;
    public int nid = -1;
    public int bid = -1;
    public int latitude = -1;
    public int longitude = -1;

    public String signalType;
    public String unit = "dBm";
    public int signal = -1000;
    public int signalLevel = -1;
    public int signalStrength = -1000;
    public int asu = -1;
    public int dbm = -1000;
    public int rssi = -1000;
    public int rscp = -1000;
    public int rsrp = -1000;
    public int rsrq = -1000;
    public int scaleType;
    public int scaleVariant;
    public boolean showDetails;

    /** A cell of the CellInfo list; its slot follows the registered cells seen before it. */
    public CellRecord(Resources res, CellInfo info, CellSequencer source, List<NeighboringCellInfo> neighbours,
            int cellIndex, TelephonyManager tm, PhoneListenerCompat helper, ArrayList<SimSlot> simInfos,
            CellInfoReader primary, CellInfoReader secondary, CellLocation location, CellLocation location2,
            SparseIntArray bandMap, SparseIntArray bandMap2, SparseIntArray bandMap3, String carrierName,
            ArrayList<String> cellIds, int previousSlot, boolean sim1Flag, boolean umtsRscp, boolean isCdma,
            int baseTime, boolean anySimFlag, boolean showDetails) {
        this.showDetails = showDetails;
        this.registered = info.isRegistered();
        this.status = registered ? 1 : 2;
        // A registered cell after the first opens the next SIM's group; other cells stay in the
        // group of the cell before them.
        this.slot = registered && cellIndex > 0 && simInfos != null && simInfos.size() > 1 ? previousSlot + 1 : previousSlot;
        if (simInfos != null && slot >= simInfos.size()) slot = Math.max(0, simInfos.size() - 1);
        this.group = slot + 1;
        readCellInfo(info, umtsRscp);
        if (bandMap != null && channel != -1) {
            int mapped = bandMap.get(channel, -1);
            if (mapped != -1) band = mapped;
        }
        if (registered && tm != null) {
            int type = networkTypeOf(tm);
            if (type != 0 && AppConstants.techCodeFor(type) == cellType) networkType = type;
            hasServing = true;
        }
        if (registered && isCdma && cellType == 2) {
            technology = "LTECDMA";
            cellType = 4;
        }
        this.cellName = carrierName;
        if (operatorId != null && cellIds != null && registered && !cellIds.contains(operatorId)) {
            cellIds.add(operatorId);
        }
        finish(res);
    }

    /** The serving cell of a slot, before its ids are set with setGsmData or setCdmaData. */
    public CellRecord(Resources res, TelephonyManager tm, SimSlot simSlot, CellInfoReader reader, int slot,
            String carrierName, int simCount, boolean showDetails) {
        this.showDetails = showDetails;
        this.slot = slot;
        this.registered = true;
        this.hasServing = true;
        this.status = 1;
        this.cellName = carrierName;
        if (simSlot != null) {
            networkType = simSlot.networkType;
            mnc = simSlot.mnc;
            subscriptionId = simSlot.subscriptionId;
            dataState = simSlot.dataState;
        }
        if (networkType == 0 && tm != null) networkType = networkTypeOf(tm);
        setTechnology(AppConstants.techCodeFor(networkType));
        bindReader(reader);
        finish(res);
    }

    /** The serving cell of the second slot, from its listener. */
    public CellRecord(Resources res, CellInfoReader reader, SimSlot simSlot, int cellCount, int simCount, boolean showDetails) {
        this(res, null, simSlot, reader, 1, simSlot != null ? simSlot.operatorName : null, simCount, showDetails);
    }

    /** A legacy neighbour cell (NeighboringCellInfo), numbered from 1 after the serving cell. */
    public CellRecord(Resources res, CellInfoReader reader, NeighboringCellInfo n, int index, int simCount, boolean showDetails) {
        this.showDetails = showDetails;
        this.slot = reader != null ? reader.slotIndex : 0;
        this.status = 2;
        this.group = index;
        networkType = n.getNetworkType();
        setTechnology(AppConstants.techCodeFor(networkType));
        lac = area = areaCode = n.getLac();
        cid = n.getCid();
        cellId = cid;
        psc = n.getPsc();
        int raw = n.getRssi();
        if (raw != NeighboringCellInfo.UNKNOWN_RSSI) {
            if (cellType == 1) {
                rscp = raw;
                signalType = "RSCP";
                signal = rscp;
            } else {
                asu = raw;
                rssi = -113 + 2 * raw;
                signalType = "RSSI";
                signal = rssi;
            }
            dbm = signal;
        }
        finish(res);
    }

    /** The phone's current network type; 0 without the phone-state permission. */
    private static int networkTypeOf(TelephonyManager tm) {
        try {
            return tm.getNetworkType();
        } catch (SecurityException e) {
            return 0;
        }
    }

    private void setTechnology(int code) {
        cellType = code;
        technology = code < 6 ? AppConstants.typeNames[code] : null;
    }

    private void readCellInfo(CellInfo info, boolean umtsRscp) {
        CellSignalStrength strength = null;
        if (info instanceof CellInfoLte) {
            CellIdentityLte id = ((CellInfoLte) info).getCellIdentity();
            CellSignalStrengthLte s = ((CellInfoLte) info).getCellSignalStrength();
            strength = s;
            networkType = TelephonyManager.NETWORK_TYPE_LTE;
            setTechnology(2);
            setOperator(id.getMcc(), id.getMnc());
            tac = lac = area = areaCode = id.getTac();
            cid = id.getCi();
            cellId = cid;
            pci = id.getPci();
            channel = arfcn = id.getEarfcn();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && id.getBands().length > 0) band = id.getBands()[0];
            rsrp = s.getRsrp();
            rsrq = s.getRsrq();
            rssi = s.getRssi();
            signalType = "RSRP";
            signal = rsrp;
        } else if (info instanceof CellInfoWcdma) {
            CellIdentityWcdma id = ((CellInfoWcdma) info).getCellIdentity();
            CellSignalStrengthWcdma s = ((CellInfoWcdma) info).getCellSignalStrength();
            strength = s;
            networkType = TelephonyManager.NETWORK_TYPE_UMTS;
            setTechnology(1);
            setOperator(id.getMcc(), id.getMnc());
            lac = area = areaCode = id.getLac();
            ucid = id.getCid();
            cellId = ucid;
            if (ucid != -1 && ucid != Integer.MAX_VALUE) {
                rnc = ucid >> 16;
                cid = ucid & 0xFFFF;
            }
            psc = id.getPsc();
            channel = arfcn = id.getUarfcn();
            rssi = s.getDbm();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) rscp = s.getDbm();
            signalType = umtsRscp ? "RSCP" : "RSSI";
            signal = umtsRscp && rscp != -1000 ? rscp : rssi;
        } else if (info instanceof CellInfoGsm) {
            CellIdentityGsm id = ((CellInfoGsm) info).getCellIdentity();
            strength = ((CellInfoGsm) info).getCellSignalStrength();
            networkType = TelephonyManager.NETWORK_TYPE_GSM;
            setTechnology(0);
            setOperator(id.getMcc(), id.getMnc());
            lac = area = areaCode = id.getLac();
            cid = id.getCid();
            cellId = cid;
            channel = arfcn = id.getArfcn();
            rssi = strength.getDbm();
            signalType = "RSSI";
            signal = rssi;
        } else if (info instanceof CellInfoCdma) {
            CellIdentityCdma id = ((CellInfoCdma) info).getCellIdentity();
            CellSignalStrengthCdma s = ((CellInfoCdma) info).getCellSignalStrength();
            strength = s;
            networkType = TelephonyManager.NETWORK_TYPE_CDMA;
            setTechnology(3);
            sid = id.getSystemId();
            nid = id.getNetworkId();
            bid = id.getBasestationId();
            latitude = id.getLatitude();
            longitude = id.getLongitude();
            area = areaCode = nid;
            cellId = bid;
            rssi = s.getCdmaDbm();
            signalType = "RSSIcdma";
            signal = rssi;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && info instanceof CellInfoNr) {
            CellIdentityNr id = (CellIdentityNr) ((CellInfoNr) info).getCellIdentity();
            CellSignalStrengthNr s = (CellSignalStrengthNr) ((CellInfoNr) info).getCellSignalStrength();
            strength = s;
            networkType = TelephonyManager.NETWORK_TYPE_NR;
            setTechnology(5);
            try {
                setOperator(Integer.parseInt(id.getMccString()), Integer.parseInt(id.getMncString()));
            } catch (Exception e) {
                setOperator(-1, -1);
            }
            tac = lac = area = areaCode = id.getTac();
            cellId = id.getNci();
            pci = id.getPci();
            channel = arfcn = id.getNrarfcn();
            rsrp = s.getSsRsrp();
            rsrq = s.getSsRsrq();
            signalType = "RSRP";
            signal = rsrp;
        }
        if (strength != null) {
            signalLevel = strength.getLevel();
            asu = strength.getAsuLevel();
            dbm = strength.getDbm();
        }
        if (signal == Integer.MAX_VALUE) signal = -1000;
    }

    private void setOperator(int mcc, int mnc) {
        if (mcc == Integer.MAX_VALUE || mnc == Integer.MAX_VALUE) return;
        this.mcc = mcc;
        this.mnc = mnc;
        if (isValidOperator(mcc, mnc)) {
            operatorId = String.format(Locale.US, "%03d%02d", mcc, mnc);
            networkCode = mcc * 1000 + mnc;
        }
    }

    /** Sets the flags, names and summary from the values read. */
    private void finish(Resources res) {
        networkTypeName = AppConstants.networkTypeName(networkType);
        empty = technology == null;
        noNetwork = technology == null;
        noService = !hasServing && !registered && status != 2;
        noSignal = signal == -1000;
        signalStrength = signal;
        if (label == null) label = technology != null ? technology : "-";
        if (signalType != null) {
            scaleType = signalType.startsWith("RSRP") ? 2 : signalType.equals("RSCP") ? 1 : 0;
        }
        scaleVariant = cellType;
        summary = String.format(Locale.US, "%s %s/%s area %d cell %d %s %d", technology, mcc, mnc, area, cellId,
                signalType, signal);
    }

    /** CDMA ids of the serving cell; -1 takes the value the slot's listener holds. */
    public void setCdmaData(Resources res, int sid, int nid, int bid, int latitude, int longitude,
            CellInfoReader reader, boolean lteCdma) {
        setTechnology(lteCdma ? 4 : 3);
        this.sid = sid != -1 || reader == null ? sid : reader.cdmaSid;
        this.nid = nid != -1 || reader == null ? nid : reader.cdmaNid;
        this.bid = bid != -1 || reader == null ? bid : reader.cdmaBid;
        this.latitude = latitude != -1 || reader == null ? latitude : reader.cdmaLat;
        this.longitude = longitude != -1 || reader == null ? longitude : reader.cdmaLon;
        area = areaCode = this.nid;
        cellId = this.bid;
        if (reader != null) {
            rssi = reader.rssi;
            signalType = "RSSIcdma";
            signal = rssi;
        }
        finish(res);
    }

    /** GSM/UMTS/LTE ids of the serving cell; -1 takes the value the slot's listener holds. */
    public void setGsmData(Resources res, CellInfoReader reader, int cid, int lac, int psc, boolean lteCdma) {
        this.cid = cid != -1 || reader == null ? cid : reader.cid;
        this.lac = lac != -1 || reader == null ? lac : reader.lac;
        this.psc = psc != -1 || reader == null ? psc : reader.psc;
        area = areaCode = this.lac;
        cellId = this.cid;
        if (cellType == 2 || cellType == 5) {
            tac = this.lac;
            if (reader != null) rsrp = reader.rsrp;
            signalType = "RSRP";
            signal = rsrp;
        } else {
            if (reader != null) rssi = reader.rssi;
            signalType = "RSSI";
            signal = rssi;
        }
        if (lteCdma) setTechnology(4);
        finish(res);
    }

    /** Operator and signal of a slot's serving cell as its listener reported them. */
    public void fillSignal(Resources res, int mcc, int mnc, int rssi, int rsrp, int rsrq, CellInfoReader reader, boolean cdma) {
        setOperator(mcc, mnc);
        this.rssi = rssi;
        this.rsrp = rsrp;
        this.rsrq = rsrq;
        if (reader != null) {
            lac = area = areaCode = reader.lac;
            cid = reader.cid;
            cellId = cid;
            psc = reader.psc;
        }
        if (cdma) setTechnology(3);
        if (rsrp != -1000 && rsrp != Integer.MAX_VALUE) {
            signalType = "RSRP";
            signal = rsrp;
        } else {
            signalType = cdma ? "RSSIcdma" : "RSSI";
            signal = rssi;
        }
        finish(res);
    }

    /**
     * Index of the SIM slot this record belongs to: the slot whose MNC matches, else the slot
     * whose subscription id matches, else index, capped below simCount.
     */
    public int resolveSimIndex(TelephonyManager tm, CellInfo info, CellLocation location, int index, int subscriptionId,
            int mcc, int mnc, ArrayList<SimSlot> simInfos, ArrayList<String> cellIds, int simCount, int defaultIndex,
            boolean cdma) {
        int result = index;
        if (simInfos != null) {
            for (int i = 0; i < simInfos.size() && i < simCount; i++) {
                if (mnc != -1 && simInfos.get(i).mnc == mnc) return i;
            }
            for (int i = 0; i < simInfos.size() && i < simCount; i++) {
                if (subscriptionId >= 0 && simInfos.get(i).subscriptionId == subscriptionId) return i;
            }
        }
        if (cellIds != null && operatorId != null && cellIds.indexOf(operatorId) >= 0) result = cellIds.indexOf(operatorId);
        if (result >= simCount) result = defaultIndex;
        return result;
    }

    public void bindSlot(SimSlot simSlot, CellInfoReader reader) {
        slot = simSlot.slotIndex;
        subscriptionId = simSlot.subscriptionId;
        dataState = simSlot.dataState;
        if (reader != null) subscriberId = reader.subId;
    }

    /** Takes the serving cell's location ids from the slot's listener where the CellInfo had none. */
    public void bindDetails(int sdkVersion, CellInfoReader reader, PhoneListenerCompat helper, ArrayList<CellRecord> primaryCells) {
        if (reader == null) return;
        if (lac == -1) lac = reader.lac;
        if (cid == -1) cid = reader.cid;
        if (psc == -1) psc = reader.psc;
        if (primaryCells != null && primaryCells.size() > 0 && mcc == -1) {
            mcc = primaryCells.get(0).mcc;
        }
    }

    public void bindReader(CellInfoReader reader) {
        if (reader == null) return;
        if (mcc == -1) mcc = reader.mcc;
        if (mnc == -1) mnc = reader.mnc;
        if (reader.dataState != -1) dataState = reader.dataState;
        if (reader.networkTypeId != 0 && networkType == 0) networkType = reader.networkTypeId;
        if (reader.description != null) regName = reader.description;
    }

    /** The notification's signal text, e.g. "LTE -95 dBm". */
    public String getSignalText() {
        return (technology != null ? technology + " " : "") + signal + " " + unit;
    }

    /**
     * Registered cells in the list, as CellInfoUtils.getVisibleCellCount counts them: -1 for an
     * empty list; with all unset only the first five records are looked at.
     */
    public static int countCells(List<CellRecord> cells, boolean all) {
        if (cells.size() == 0) return -1;
        int count = 0;
        for (int n = 0; n < cells.size(); n++) {
            if (cells.get(n).registered) count++;
            if (!all && n > 3) break;
        }
        return count;
    }

    public static boolean isValidOperator(int mcc, int mnc) {
        return mcc > 0 && mcc < 1000 && mnc >= 0 && mnc < 1000;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%s slot %d reg %b type %d (%s) mcc %d mnc %d lac %d cid %d psc %d pci %d tac %d ch %d "
                + "sid %d nid %d bid %d rssi %d rscp %d rsrp %d rsrq %d level %d",
                technology, slot, registered, networkType, networkTypeName, mcc, mnc, lac, cid, psc, pci, tac, channel,
                sid, nid, bid, rssi, rscp, rsrp, rsrq, signalLevel);
    }
}
