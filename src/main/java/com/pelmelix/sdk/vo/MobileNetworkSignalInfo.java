package com.pelmelix.sdk.vo;

import android.os.Build;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.TelephonyManager;

/**
 * One mobile signal record: the serving cell's identity and signal, the operator, the location
 * and the network types. Values that may be unknown are boxed and stay null until set. The fields
 * follow the columns of the mobile signal table.
 */
public class MobileNetworkSignalInfo {
    // Database row id; 0 or below means not yet stored
    public long id;
    public int transmitted;

    public long timeStamp;
    public String timeZone;
    public String phoneType;
    public Integer simSlot;
    public Boolean roaming;
    public Boolean registered;

    // TelephonyManager.NETWORK_TYPE_* values
    private int networkType;
    private int dataNetworkType;
    private int voiceNetworkType;

    public CellTowerInfo cellTowerInfo;
    public CellTowerInfo secondaryCellTowerInfo;

    // Generic signal values of the serving cell
    public Integer dbm;
    public Integer asu;
    public Integer ecio;
    public Integer rsrp;
    public Integer rsrq;
    public Integer bitErrorRate;
    public Integer wcdmaBitErrorRate;

    // Location
    public Long locationTimeStamp;
    public String locationProvider;
    public Double latitude;
    public Double longitude;
    public Float accuracy;
    public Float indoorOutdoorWeight;
    public Boolean gpsAvailable;

    // Operator
    public String networkOperatorName;
    public String networkCountryIso;
    public Integer networkMnc;
    public Integer networkMcc;
    public String simOperatorName;
    public String simCountryIso;
    public Integer simMnc;
    public Integer simMcc;
    public Integer resourcesMnc;
    public Integer resourcesMcc;

    // LTE
    public Integer lteSignalStrength;
    public Integer lteRsrp;
    public Integer lteRsrq;
    public Integer lteRssnr;
    public Integer lteCqi;
    public Integer lteDbm;
    public Integer lteAsu;
    public Integer ltePci;
    public Integer lteTac;
    private Integer lteTimingAdvance;

    // CDMA / EVDO
    public Integer cdmaDbm;
    public Integer cdmaAsu;
    public Integer cdmaEcio;
    public Integer evdoDbm;
    public Integer evdoAsu;
    public Integer evdoEcio;
    public Integer evdoSnr;

    // GSM
    public Integer gsmDbm;
    public Integer gsmAsu;
    public Integer gsmBitError;

    // TD-SCDMA
    public Integer tdscdmaDbm;
    public Integer tdscdmaAsu;

    // WCDMA
    public Integer wcdmaDbm;
    public Integer wcdmaAsu;
    public Integer wcdmaCid;
    public Integer wcdmaLac;
    public Integer wcdmaPsc;

    // NR
    public Integer nrAsuLevel;
    public Integer nrCsiRsrp;
    public Integer nrCsiRsrq;
    public Integer nrCsiSinr;
    public Integer nrDbm;
    public Integer nrLevel;
    public Integer nrSsRsrp;
    public Integer nrSsRsrq;
    public Integer nrSsSinr;

    // Bytes moved while this record was the newest one
    public Long dataRx;
    public Long dataTx;

    public Boolean isUsingCarrierAggregation;
    public Boolean is5GConnected;
    public Integer overrideNetworkType;
    public Boolean isPrimaryConnection;

    public MobileNetworkSignalInfo() {
    }

    public MobileNetworkSignalInfo(CellIdentityGsm identity, CellSignalStrengthGsm signal) {
        cellTowerInfo = new CellTowerInfo(identity);
        dbm = signal.getDbm();
        asu = signal.getAsuLevel();
        gsmDbm = signal.getDbm();
        gsmAsu = signal.getAsuLevel();
        // The bit error rate getter needs API 29; below that it comes from SignalStrength.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            gsmBitError = signal.getBitErrorRate();
            bitErrorRate = gsmBitError;
        }
    }

    public MobileNetworkSignalInfo(CellIdentityCdma identity, CellSignalStrengthCdma signal) {
        cellTowerInfo = new CellTowerInfo(identity);
        dbm = signal.getDbm();
        asu = signal.getAsuLevel();
        ecio = signal.getCdmaEcio();
        cdmaDbm = signal.getCdmaDbm();
        cdmaAsu = signal.getAsuLevel();
        cdmaEcio = signal.getCdmaEcio();
        evdoDbm = signal.getEvdoDbm();
        evdoEcio = signal.getEvdoEcio();
        evdoSnr = signal.getEvdoSnr();
    }

    public MobileNetworkSignalInfo(CellIdentityLte identity, CellSignalStrengthLte signal) {
        cellTowerInfo = new CellTowerInfo(identity);
        dbm = signal.getDbm();
        asu = signal.getAsuLevel();
        lteDbm = signal.getDbm();
        lteAsu = signal.getAsuLevel();
        ltePci = identity.getPci();
        lteTac = identity.getTac();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            rsrp = signal.getRsrp();
            rsrq = signal.getRsrq();
            lteRsrp = signal.getRsrp();
            lteRsrq = signal.getRsrq();
            lteRssnr = signal.getRssnr();
            lteCqi = signal.getCqi();
        }
        // RSSI needs API 29; below that the LTE signal strength comes from SignalStrength.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            lteSignalStrength = signal.getRssi();
        }
        // Timing advance runs from 0 to 1282; anything else, such as CellInfo.UNAVAILABLE,
        // leaves it null.
        int timingAdvance = signal.getTimingAdvance();
        if (timingAdvance >= 0 && timingAdvance <= 1282) {
            lteTimingAdvance = timingAdvance;
        }
    }

    public MobileNetworkSignalInfo(CellIdentityWcdma identity, CellSignalStrengthWcdma signal) {
        cellTowerInfo = new CellTowerInfo(identity);
        dbm = signal.getDbm();
        asu = signal.getAsuLevel();
    }

    public MobileNetworkSignalInfo(CellIdentityNr identity, CellSignalStrengthNr signal) {
        cellTowerInfo = new CellTowerInfo(identity);
        dbm = signal.getDbm();
        asu = signal.getAsuLevel();
        nrAsuLevel = signal.getAsuLevel();
        nrCsiRsrp = signal.getCsiRsrp();
        nrCsiRsrq = signal.getCsiRsrq();
        nrCsiSinr = signal.getCsiSinr();
        nrDbm = signal.getDbm();
        nrLevel = signal.getLevel();
        nrSsRsrp = signal.getSsRsrp();
        nrSsRsrq = signal.getSsRsrq();
        nrSsSinr = signal.getSsSinr();
    }

    public MobileNetworkSignalInfo(CellInfoGsm cellInfo) {
        this(cellInfo.getCellIdentity(), cellInfo.getCellSignalStrength());
        registered = cellInfo.isRegistered();
    }

    public MobileNetworkSignalInfo(CellInfoCdma cellInfo) {
        this(cellInfo.getCellIdentity(), cellInfo.getCellSignalStrength());
        registered = cellInfo.isRegistered();
    }

    public MobileNetworkSignalInfo(CellInfoLte cellInfo) {
        this(cellInfo.getCellIdentity(), cellInfo.getCellSignalStrength());
        registered = cellInfo.isRegistered();
    }

    public MobileNetworkSignalInfo(CellInfoWcdma cellInfo) {
        this(cellInfo.getCellIdentity(), cellInfo.getCellSignalStrength());
        registered = cellInfo.isRegistered();
    }

    public int getNetworkType() {
        return networkType;
    }

    public void setNetworkType(int networkType) {
        this.networkType = networkType;
    }

    public int getDataNetworkType() {
        return dataNetworkType;
    }

    public void setDataNetworkType(int dataNetworkType) {
        this.dataNetworkType = dataNetworkType;
    }

    public int getVoiceNetworkType() {
        return voiceNetworkType;
    }

    public void setVoiceNetworkType(int voiceNetworkType) {
        this.voiceNetworkType = voiceNetworkType;
    }

    public String getNetworkTypeString() {
        return networkTypeName(networkType);
    }

    public String getVoiceNetworkTypeString() {
        return networkTypeName(voiceNetworkType);
    }

    public Integer getLteTimingAdvance() {
        return lteTimingAdvance;
    }

    public void setLteTimingAdvance(Integer lteTimingAdvance) {
        this.lteTimingAdvance = lteTimingAdvance;
    }

    /**
     * The name of a TelephonyManager.NETWORK_TYPE_* constant without its prefix, e.g. 13 gives
     * "LTE" and 15 "HSPAP". Values it doesn't know give "UNKNOWN".
     */
    private static String networkTypeName(int type) {
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_GPRS: return "GPRS";
            case TelephonyManager.NETWORK_TYPE_EDGE: return "EDGE";
            case TelephonyManager.NETWORK_TYPE_UMTS: return "UMTS";
            case TelephonyManager.NETWORK_TYPE_CDMA: return "CDMA";
            case TelephonyManager.NETWORK_TYPE_EVDO_0: return "EVDO_0";
            case TelephonyManager.NETWORK_TYPE_EVDO_A: return "EVDO_A";
            case TelephonyManager.NETWORK_TYPE_1xRTT: return "1xRTT";
            case TelephonyManager.NETWORK_TYPE_HSDPA: return "HSDPA";
            case TelephonyManager.NETWORK_TYPE_HSUPA: return "HSUPA";
            case TelephonyManager.NETWORK_TYPE_HSPA: return "HSPA";
            case TelephonyManager.NETWORK_TYPE_IDEN: return "IDEN";
            case TelephonyManager.NETWORK_TYPE_EVDO_B: return "EVDO_B";
            case TelephonyManager.NETWORK_TYPE_LTE: return "LTE";
            case TelephonyManager.NETWORK_TYPE_EHRPD: return "EHRPD";
            case TelephonyManager.NETWORK_TYPE_HSPAP: return "HSPAP";
            case TelephonyManager.NETWORK_TYPE_GSM: return "GSM";
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA: return "TD_SCDMA";
            case TelephonyManager.NETWORK_TYPE_IWLAN: return "IWLAN";
            case 19: return "LTE_CA"; // NETWORK_TYPE_LTE_CA is hidden
            case TelephonyManager.NETWORK_TYPE_NR: return "NR";
            default: return "UNKNOWN";
        }
    }

    /**
     * The name of a TelephonyManager.PHONE_TYPE_* constant without its prefix.
     */
    public static String getPhoneTypeString(int phoneType) {
        switch (phoneType) {
            case TelephonyManager.PHONE_TYPE_NONE: return "NONE";
            case TelephonyManager.PHONE_TYPE_GSM: return "GSM";
            case TelephonyManager.PHONE_TYPE_CDMA: return "CDMA";
            case TelephonyManager.PHONE_TYPE_SIP: return "SIP";
            default: return "UNKNOWN";
        }
    }

    /**
     * Two records share an antenna when both have tower info and the towers match. CellTowerInfo's
     * equals leaves out the NR fields, so the NR cell id is compared as well. A null record, or
     * missing tower info on either side, counts as a different antenna.
     */
    public boolean isSameAntenna(MobileNetworkSignalInfo other) {
        if (other == null || cellTowerInfo == null || other.cellTowerInfo == null) {
            return false;
        }
        return cellTowerInfo.equals(other.cellTowerInfo)
                && (cellTowerInfo.nrNci == null ? other.cellTowerInfo.nrNci == null : cellTowerInfo.nrNci.equals(other.cellTowerInfo.nrNci));
    }

    /**
     * One CSV row in the order of the mobile signal table's columns, followed by the LTE eNodeB id
     * and local cell id split from lteCi (ci / 256 and ci % 256). A null value prints as null;
     * text is wrapped in double quotes.
     */
    public static String toCsvString(MobileNetworkSignalInfo n) {
        CellTowerInfo t = n.cellTowerInfo != null ? n.cellTowerInfo : new CellTowerInfo();
        Integer lteCi = t.lteCi != null && t.lteCi != Integer.MAX_VALUE ? t.lteCi : null;
        StringBuilder b = new StringBuilder();
        b.append(n.id);
        b.append(",").append(n.transmitted);
        b.append(",").append(n.timeStamp);
        b.append(",").append(quote(n.timeZone));
        b.append(",").append(quote(n.phoneType));
        b.append(",").append(quote(n.getNetworkTypeString()));
        b.append(",").append(t.baseStationId);
        b.append(",").append(t.baseStationLatitude);
        b.append(",").append(t.baseStationLongitude);
        b.append(",").append(t.networkId);
        b.append(",").append(t.systemId);
        b.append(",").append(t.cid);
        b.append(",").append(t.lac);
        b.append(",").append(t.timeStamp);
        b.append(",").append(n.dbm);
        b.append(",").append(n.asu);
        b.append(",").append(n.ecio);
        b.append(",").append(n.rsrp);
        b.append(",").append(n.rsrq);
        b.append(",").append(n.bitErrorRate);
        b.append(",").append(n.wcdmaBitErrorRate);
        b.append(",").append(n.locationTimeStamp);
        b.append(",").append(quote(n.locationProvider));
        b.append(",").append(n.latitude);
        b.append(",").append(n.longitude);
        b.append(",").append(n.accuracy);
        b.append(",").append(quote(n.networkOperatorName));
        b.append(",").append(quote(n.networkCountryIso));
        b.append(",").append(n.networkMnc);
        b.append(",").append(n.networkMcc);
        b.append(",").append(quote(n.simOperatorName));
        b.append(",").append(quote(n.simCountryIso));
        b.append(",").append(n.simMnc);
        b.append(",").append(n.simMcc);
        b.append(",").append(n.resourcesMnc);
        b.append(",").append(n.resourcesMcc);
        b.append(",").append(n.registered);
        b.append(",").append(n.lteSignalStrength);
        b.append(",").append(n.lteRsrp);
        b.append(",").append(n.lteRsrq);
        b.append(",").append(n.lteRssnr);
        b.append(",").append(n.lteCqi);
        b.append(",").append(n.lteDbm);
        b.append(",").append(n.lteAsu);
        b.append(",").append(n.cdmaDbm);
        b.append(",").append(n.cdmaAsu);
        b.append(",").append(n.cdmaEcio);
        b.append(",").append(n.evdoDbm);
        b.append(",").append(n.evdoAsu);
        b.append(",").append(n.evdoEcio);
        b.append(",").append(n.evdoSnr);
        b.append(",").append(n.gsmDbm);
        b.append(",").append(n.gsmAsu);
        b.append(",").append(n.gsmBitError);
        b.append(",").append(n.tdscdmaDbm);
        b.append(",").append(n.tdscdmaAsu);
        b.append(",").append(n.gpsAvailable);
        b.append(",").append(t.lteCi);
        b.append(",").append(n.ltePci);
        b.append(",").append(n.lteTac);
        b.append(",").append(n.wcdmaDbm);
        b.append(",").append(n.wcdmaAsu);
        b.append(",").append(n.wcdmaCid);
        b.append(",").append(n.wcdmaLac);
        b.append(",").append(n.wcdmaPsc);
        b.append(",").append(n.roaming);
        b.append(",").append(n.networkType);
        b.append(",").append(n.dataNetworkType);
        b.append(",").append(n.voiceNetworkType);
        b.append(",").append(t.gsmArfcn);
        b.append(",").append(t.gsmBsic);
        b.append(",").append(t.lteEarfcn);
        b.append(",").append(n.lteTimingAdvance);
        b.append(",").append(t.wcdmaUarfcn);
        b.append(",").append(n.dataRx);
        b.append(",").append(n.dataTx);
        b.append(",").append(n.indoorOutdoorWeight);
        b.append(",").append(t.nrNci);
        b.append(",").append(t.nrArfcn);
        b.append(",").append(t.nrPci);
        b.append(",").append(t.nrTac);
        b.append(",").append(n.nrAsuLevel);
        b.append(",").append(n.nrCsiRsrp);
        b.append(",").append(n.nrCsiRsrq);
        b.append(",").append(n.nrCsiSinr);
        b.append(",").append(n.nrDbm);
        b.append(",").append(n.nrLevel);
        b.append(",").append(n.nrSsRsrp);
        b.append(",").append(n.nrSsRsrq);
        b.append(",").append(n.nrSsSinr);
        b.append(",").append(n.isUsingCarrierAggregation);
        b.append(",").append(n.secondaryCellTowerInfo != null ? n.secondaryCellTowerInfo.nrNci : null);
        b.append(",").append(n.is5GConnected);
        b.append(",").append(n.overrideNetworkType);
        b.append(",").append(n.simSlot);
        b.append(",").append(n.isPrimaryConnection);
        b.append(",").append(lteCi != null ? lteCi / 256 : null);
        b.append(",").append(lteCi != null ? lteCi % 256 : null);
        return b.toString();
    }

    /**
     * Null or empty text prints as null; anything else is wrapped in double quotes.
     */
    static String quote(String s) {
        return s != null && !s.equals("") ? "\"" + s + "\"" : null;
    }
}
