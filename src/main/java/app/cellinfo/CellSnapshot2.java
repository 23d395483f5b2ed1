/*
 * Flattens one CellSnapshot into plain fields covering GSM, WCDMA, LTE, CDMA and NR cells. The
 * constructor sets fallback values, detects the radio type from the class of the wrapped cell
 * identity, then, according to mode, calls readIdentity and/or readSignal, which switch on that
 * type and copy the matching Android CellIdentity and CellSignalStrength values. Shared columns
 * such as areaCode, cellId, pci, arfcn and dbm are filled from whichever radio-specific value
 * fits, so format prints one comma-separated row for any radio. Fields nobody reads keep the
 * sentinels from resetDefaults.
 */
package app.cellinfo;

import android.os.Build;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;

import androidx.annotation.RequiresApi;

public class CellSnapshot2 {
    int arfcn;
    /**
     * LAC for GSM and WCDMA, TAC for LTE and NR, network id for CDMA; -1 when not read.
     */
    int areaCode;
    float ratioB;
    public boolean visible;
    int baseStationId;
    int bsic;
    /**
     * GSM or WCDMA cid, LTE ci, CDMA base station id or NR nci; held as long because an NR id does
     * not fit in an int.
     */
    long cellId;
    int cid;
    int cqi;
    int count;
    int dbm;
    int cdmaDbm;
    int cdmaEcio;
    int cdmaLevel;
    String extra;
    int extraCode;
    boolean flag;
    int evdoDbm;
    int evdoEcio;
    int evdoLevel;
    int evdoSnr;
    int lac;
    boolean lteMarked;
    String label;
    public boolean registered;
    int level;
    int minDbm;
    int maxDbm;
    long nci;
    String networkType;
    public int mnc;
    public int mcc;
    /**
     * 0 GSM, 1 WCDMA, 2 LTE, 3 CDMA, 5 NR, 6 unknown, as set by detectRadioType; also indexes
     * AppConstants.typeNames.
     */
    public int radioType;
    String typeName;
    int spareN;
    /**
     * LTE or NR physical cell id, WCDMA PSC, CDMA system id, and -1 for GSM.
     */
    int pci;
    int psc;
    int spareO;
    int systemId;
    int signalFlag;
    int rawPci;
    int rsrp;
    int rsrq;
    int rssi;
    int rssiCached;
    int rscpCached;
    int rssnr;
    boolean valid;
    int version;
    int slot;
    int spareK;
    int tac;
    int timingAdvance;
    int type;
    int wcdmaCid;
    int networkId;
    int longitude;
    int latitude;
    int asuLevel;
    float ratioA;
    int rxLevel;
    boolean gsmMarked;

    public CellSnapshot2(CellSnapshot cellSnapshot, int mode) {
        this.type = -1;
        this.slot = 0;
        this.version = 1;
        this.registered = false;
        this.flag = false;
        this.count = 0;
        this.typeName = "Unknown";
        this.radioType = 6;
        this.networkType = "Unknown";
        this.valid = true;
        this.extra = "";
        this.rxLevel = -1;
        this.lteMarked = false;
        this.gsmMarked = false;
        this.visible = false;
        // A null snapshot returns before resetDefaults, so its numeric fields keep Java's zero
        // defaults instead of the -1 and -1000 sentinels, and the type stays 6.
        if (cellSnapshot == null) return;
        // Sentinels go in first so any field the read methods skip for this radio, SDK level or
        // mode stays recognisably unset.
        resetDefaults();
        this.registered = cellSnapshot.isRegistered();
        int detected = detectRadioType(cellSnapshot);
        this.radioType = detected;
        this.type = detected;
        this.networkType = AppConstants.typeNames[detected];
        // A mode other than 0, 1 or 2 reads neither identity nor signal.
        if (mode == 0) {
            readIdentity(cellSnapshot);
            readSignal(cellSnapshot);
        } else if (mode == 1) {
            readIdentity(cellSnapshot);
        } else if (mode == 2) {
            readSignal(cellSnapshot);
        }
    }

    /**
     * Casts the wrapped identity to the class matching type; the cast fits because detectRadioType
     * chose type from that same object's class. Each branch also fills the shared areaCode, cellId
     * and pci columns.
     */
    @RequiresApi(api = 17)
    private void readIdentity(CellSnapshot cellSnapshot) {
        if (cellSnapshot == null) {
            return;
        }
        int radio = this.type;
        if (radio == 0) {
            CellIdentityGsm cellIdentity = (CellIdentityGsm) cellSnapshot.getCellIdentity2().get();
            this.mcc = cellIdentity.getMcc();
            this.mnc = cellIdentity.getMnc();
            long cid = cellIdentity.getCid();
            // cid keeps a truncated int copy while cellId keeps the full long.
            this.cid = (int) cid;
            this.cellId = cid;
            // The ARFCN and BSIC getters exist only from API 24; on older devices arfcn and bsic
            // stay -1.
            if (Build.VERSION.SDK_INT >= 24) {
                this.arfcn = cellIdentity.getArfcn();
                this.bsic = cellIdentity.getBsic();
            }
            this.pci = -1;
            int lac = cellIdentity.getLac();
            this.lac = lac;
            this.areaCode = lac;
            return;
        }
        if (radio == 1) {
            int sdk = Build.VERSION.SDK_INT;
            CellIdentityWcdma wcdmaIdentity = (CellIdentityWcdma) cellSnapshot.getCellIdentity2().get();
            this.mcc = wcdmaIdentity.getMcc();
            this.mnc = wcdmaIdentity.getMnc();
            long wcdmaCellId = wcdmaIdentity.getCid();
            this.wcdmaCid = (int) wcdmaCellId;
            this.cellId = wcdmaCellId;
            if (sdk >= 24) {
                this.arfcn = wcdmaIdentity.getUarfcn();
            }
            int psc = wcdmaIdentity.getPsc();
            this.psc = psc;
            this.pci = psc;
            int wcdmaLac = wcdmaIdentity.getLac();
            this.lac = wcdmaLac;
            this.areaCode = wcdmaLac;
            return;
        }
        if (radio == 2) {
            CellIdentityLte lteIdentity = (CellIdentityLte) cellSnapshot.getCellIdentity2().get();
            this.mcc = lteIdentity.getMcc();
            this.mnc = lteIdentity.getMnc();
            long ci = lteIdentity.getCi();
            this.cid = (int) ci;
            this.cellId = ci;
            if (Build.VERSION.SDK_INT >= 24) {
                this.arfcn = lteIdentity.getEarfcn();
            }
            int pci = lteIdentity.getPci();
            this.rawPci = pci;
            this.pci = pci;
            // When the framework PCI reads 0, the wrapper's getPCI value replaces it in both
            // rawPci and pci; TAC below gets the same treatment through getTAC.
            if (lteIdentity.getPci() == 0) {
                int fallbackPci = cellSnapshot.getCellIdentity2().getPCI();
                this.rawPci = fallbackPci;
                this.pci = fallbackPci;
            }
            int tac = lteIdentity.getTac();
            this.tac = tac;
            this.areaCode = tac;
            if (lteIdentity.getTac() == 0) {
                int fallbackTac = cellSnapshot.getCellIdentity2().getTAC();
                this.tac = fallbackTac;
                this.areaCode = fallbackTac;
                return;
            }
            return;
        }
        if (radio == 3) {
            CellIdentityCdma cdmaIdentity = (CellIdentityCdma) cellSnapshot.getCellIdentity2().get();
            int networkId = cdmaIdentity.getNetworkId();
            this.networkId = networkId;
            this.areaCode = networkId;
            long basestationId = cdmaIdentity.getBasestationId();
            this.baseStationId = (int) basestationId;
            this.cellId = basestationId;
            int systemId = cdmaIdentity.getSystemId();
            this.systemId = systemId;
            this.pci = systemId;
            this.latitude = cdmaIdentity.getLatitude();
            this.longitude = cdmaIdentity.getLongitude();
            return;
        }
        // CellIdentityNr needs API 29, and detectRadioType only yields 5 from API 30.
        if (radio == 5 && Build.VERSION.SDK_INT >= 29) {
            CellIdentityNr cellIdentityNr = (CellIdentityNr) cellSnapshot.getCellIdentity2().get();
            // NR gives MCC and MNC as strings; a null leaves -1, and a parse failure is caught and
            // printed so the rest of the identity is still read.
            try {
                if (cellIdentityNr.getMccString() != null) {
                    this.mcc = Integer.parseInt(cellIdentityNr.getMccString());
                }
                if (cellIdentityNr.getMncString() != null) {
                    this.mnc = Integer.parseInt(cellIdentityNr.getMncString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            long nci = cellIdentityNr.getNci();
            this.nci = nci;
            this.cellId = nci;
            if (Build.VERSION.SDK_INT >= 29) {
                this.arfcn = cellIdentityNr.getNrarfcn();
            }
            int nrPci = cellIdentityNr.getPci();
            this.rawPci = nrPci;
            this.pci = nrPci;
            if (cellIdentityNr.getPci() == 0) {
                int fallbackNrPci = cellSnapshot.getCellIdentity2().getPCI();
                this.rawPci = fallbackNrPci;
                this.pci = fallbackNrPci;
            }
            int nrTac = cellIdentityNr.getTac();
            this.tac = nrTac;
            this.areaCode = nrTac;
            if (cellIdentityNr.getTac() == 0) {
                int retriedTac = cellIdentityNr.getTac();
                this.tac = retriedTac;
                this.areaCode = retriedTac;
            }
        }
    }

    /**
     * Tests the identity class in a fixed order: LTE gives 2, NR 5 (API 30 and up only), WCDMA 1,
     * GSM 0, CDMA 3, and a null snapshot, null wrapper or any other class gives 6.
     */
    private int detectRadioType(CellSnapshot cellSnapshot) {
        return cellSnapshot == null ? 6 : cellSnapshot.getCellIdentity2() == null ? 6 : cellSnapshot.getCellIdentity2().get() instanceof CellIdentityLte ? 2 : Build.VERSION.SDK_INT >= 30 && cellSnapshot.getCellIdentity2().get() instanceof CellIdentityNr ? 5 : cellSnapshot.getCellIdentity2().get() instanceof CellIdentityWcdma ? 1 : cellSnapshot.getCellIdentity2().get() instanceof CellIdentityGsm ? 0 : cellSnapshot.getCellIdentity2().get() instanceof CellIdentityCdma ? 3 : 6;
    }

    /**
     * Same dispatch on type as readIdentity, copying from the matching CellSignalStrength
     * subclass; NR and unknown types match no branch, so their signal fields keep the
     * resetDefaults values.
     */
    @RequiresApi(api = 17)
    private void readSignal(CellSnapshot cellSnapshot) {
        if (cellSnapshot == null) {
            return;
        }
        int radio = this.type;
        if (radio == 0) {
            CellSignalStrengthGsm cellSignalStrength = (CellSignalStrengthGsm) cellSnapshot.getCellSignalStrength();
            this.asuLevel = cellSignalStrength.getAsuLevel();
            this.level = cellSignalStrength.getLevel();
            this.dbm = cellSignalStrength.getDbm();
            // The GSM timing advance getter needs API 26.
            if (Build.VERSION.SDK_INT >= 26) {
                this.timingAdvance = cellSignalStrength.getTimingAdvance();
                return;
            }
            return;
        }
        if (radio == 1) {
            CellSignalStrengthWcdma wcdmaSignal = (CellSignalStrengthWcdma) cellSnapshot.getCellSignalStrength();
            this.asuLevel = wcdmaSignal.getAsuLevel();
            this.level = wcdmaSignal.getLevel();
            this.dbm = wcdmaSignal.getDbm();
            return;
        }
        if (radio == 2) {
            CellSignalStrengthLte lteSignal = (CellSignalStrengthLte) cellSnapshot.getCellSignalStrength();
            this.asuLevel = lteSignal.getAsuLevel();
            this.level = lteSignal.getLevel();
            this.dbm = lteSignal.getDbm();
            this.timingAdvance = lteSignal.getTimingAdvance();
            // From API 26 the separate RSRP, RSRQ, RSSNR and CQI getters are read; before that
            // only the overall dBm is available, and it is copied into rsrp so the LTE row still
            // carries an RSRP value.
            if (Build.VERSION.SDK_INT >= 26) {
                this.rsrp = lteSignal.getRsrp();
                this.rsrq = lteSignal.getRsrq();
                this.rssnr = lteSignal.getRssnr();
                this.cqi = lteSignal.getCqi();
                return;
            }
            this.rsrp = this.dbm;
            return;
        }
        // CDMA keeps both the 1x (cdma prefix) and EV-DO (evdo prefix) readings.
        if (radio == 3) {
            CellSignalStrengthCdma cdmaSignal = (CellSignalStrengthCdma) cellSnapshot.getCellSignalStrength();
            this.asuLevel = cdmaSignal.getAsuLevel();
            this.level = cdmaSignal.getLevel();
            this.dbm = cdmaSignal.getDbm();
            this.cdmaDbm = cdmaSignal.getCdmaDbm();
            this.cdmaEcio = cdmaSignal.getCdmaEcio();
            this.cdmaLevel = cdmaSignal.getCdmaLevel();
            this.evdoDbm = cdmaSignal.getEvdoDbm();
            this.evdoEcio = cdmaSignal.getEvdoEcio();
            this.evdoLevel = cdmaSignal.getEvdoLevel();
            this.evdoSnr = cdmaSignal.getEvdoSnr();
        }
    }

    /**
     * -1 marks an unread id, code or count and -1000 an unread signal value, the same no-sample
     * value computeChartValues skips; level starts at 0 and minDbm and maxDbm span -140 to -44
     * dBm.
     */
    private void resetDefaults() {
        this.mcc = -1;
        this.mnc = -1;
        this.arfcn = -1;
        this.bsic = -1;
        this.extraCode = -1;
        this.label = "";
        this.ratioA = -1.0f;
        this.ratioB = -1.0f;
        this.dbm = -1000;
        this.asuLevel = -1000;
        this.rssiCached = -1000;
        this.rscpCached = -1000;
        this.rssi = -1000;
        this.rsrp = -1000;
        this.cdmaDbm = -1000;
        this.evdoDbm = -1000;
        this.level = 0;
        this.cdmaLevel = -1;
        this.evdoLevel = -1;
        this.cid = -1;
        this.wcdmaCid = -1;
        this.signalFlag = -1;
        this.spareK = -1;
        this.lac = -1;
        this.psc = -1;
        this.spareN = -1;
        this.spareO = -1;
        this.tac = -1;
        this.rawPci = -1;
        this.timingAdvance = -1;
        this.rsrq = -1000;
        this.cqi = -1;
        this.rssnr = -1000;
        this.areaCode = -1;
        this.cellId = -1L;
        this.pci = -1;
        this.systemId = -1;
        this.networkId = -1;
        this.baseStationId = -1;
        this.latitude = -1;
        this.longitude = -1;
        this.cdmaEcio = -1000;
        this.evdoEcio = -1000;
        this.evdoSnr = -1000;
        this.minDbm = -140;
        this.maxDbm = -44;
    }

    /**
     * Builds one CSV row: registered flag text, type name with its code in parentheses, PLMN from
     * CellSignalInfo.formatPlmn, the optional extra column, then areaCode, cellId, pci, arfcn and
     * dbm. A null str adds no column, so rows with and without it differ by one field; for an LTE
     * cell with str "x" the row runs flag,name(2),plmn,x,tac,ci,pci,earfcn,dbm.
     */
    public String format(String str) {
        String yesNo = CellInfoUtils.yesNo(this.registered);
        String typeLabel = this.networkType;
        String formatPlmn = CellSignalInfo.formatPlmn(this.mcc, this.mnc, null);
        if (str == null) {
            str = "";
        } else {
            str = "," + str;
        }
        return yesNo + "," + typeLabel + "(" + this.type + ")," + formatPlmn + str + "," + this.areaCode + "," + this.cellId + "," + this.pci + "," + this.arfcn + "," + this.dbm + "";
    }

    @Override
    public String toString() {
        return "";
    }
}
