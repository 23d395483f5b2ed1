/*
 * Builds one display record for a mobile cell from an Android cell snapshot, with optional extra
 * signal data, SIM and service info, and a legacy CellLocation. The constructor first resets every
 * field to sentinels, then loads operator data when the cell counts as registered. It then takes
 * one branch by the class of the wrapped identity (NR, GSM, WCDMA, LTE, CDMA or none) to fill ids,
 * band, frequency and signal, and finally reconciles networkType and displayName with the derived
 * technology. Static and instance helpers convert between dBm, ASU and 0–4 levels for each
 * technology. applyCellData, applySecondSimInfo, refreshSecondSimAsu and updateOperatorName adjust
 * a built record afterwards, and when verbose is on every step appends a tagged trace to log.
 */
package app.cellinfo;

import android.content.res.Resources;
import android.os.Build;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.NeighboringCellInfo;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;
import android.util.SparseIntArray;

import androidx.core.content.ContextCompat;

import com.pelmelix.sdk.vo.MobileNetworkSignalInfo;
import com.melrotia.cellinfolite.app.Global1;

import app.monitor2.CellInfoManager;
import app.location.model.SignalMonitor;
import app.chart.AnalyticsTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Mutable record whose public fields callers read directly. After initDefaults, unknown ids are -1
 * and unknown signal values are -1000. Identity values equal to 0x0fffFFFF or Integer.MAX_VALUE
 * are filtered out wherever they are copied in.
 */
public class CellSignalInfo {
    public int lteRssi;
    public int rscp;
    public int cqi;
    public String country;
    public String operatorName;
    /**
     * Generic area/cell/code triple that getSummary prints. One of the apply*Ids methods sets it:
     * TAC/CID/PCI for LTE and NR, LAC/longCid/PSC for UMTS, LAC/CID/-1 for GSM, and
     * networkId/baseStationId/systemId for CDMA.
     */
    public int summaryArea;
    public long summaryCell;
    public int summaryCode;
    /**
     * Read from the snapshot and compared with simMode. When simMode is greater, the constructor
     * looks up SignalMonitor's info stored under this slot and checks whether its mode is 2.
     */
    public int simSlot = 0;
    /**
     * Replaced by the constructor's simIdNewer argument. A value of 2 enables the pinGSM shortcut
     * and the dual-SIM network-type reconciliation near the end of the constructor.
     */
    public int simMode = 1;
    public boolean registered = false;
    public boolean scanned = false;
    /**
     * TelephonyManager network type code. A value of 0 or below counts as unknown and makes the
     * constructor derive the code from technology. applyCellData switches on it.
     */
    public int networkType = 0;
    public String displayName = "Unknown";
    public int techCode = 6;            // 0 gsm, 1 umts, 2 lte, 3 cdma, 4 cdma-lte, 5 nr
    public String technology = "Unknown";
    public String signalLabel = "--";
    /**
     * Gates every append to log. The constructor overwrites it with useVerboseLogging before any
     * logging happens.
     */
    boolean verbose = true;
    /**
     * Diagnostic trace built by string concatenation. Numeric tags such as 101, 181, 211 or 291
     * show which branch last set the signal values.
     */
    public String log = "";
    /**
     * For LTE and NR, the cell id divided by 256, with sectorId holding the remainder. Both stay
     * -1 while cid is -1.
     */
    public long enbId = -1L;
    public long lastSeen = -1L;
    public boolean snrValid = false;
    /**
     * Connection status from the snapshot on API 28 and above. On older devices it keeps
     * Integer.MAX_VALUE.
     */
    public int rawTypeCode = Integer.MAX_VALUE;
    public boolean demoMode = false;
    public boolean airCardMode = false;
    /**
     * Used by getSummary to relabel the display name as 5G(NSA) or LTE+.
     */
    public TelephonyDisplayInfo displayInfo;
    /**
     * A value of 0 lets the constructor promote an in-service SIM to registered and enables the
     * registered-cell signal corrections. With 1 and the fallback-location flag, operator data
     * comes straight from TelephonyManager.
     */
    public int connType;
    /**
     * Set to 1 by the constructor and printed in log lines. loadNetworkOperator passes entryIndex
     * == 0 to getNetworkTypeSafe.
     */
    public int entryIndex;
    public long cid;
    public int lac;
    public int psc;
    public int mcc;
    public int mnc;
    public String plmn;
    /**
     * Channel number of the active technology: GSM ARFCN, UARFCN, EARFCN or NR-ARFCN. It is -1
     * when the value is out of range or unavailable.
     */
    public int arfcn;
    /**
     * Band number used to index the band-name tables, or -1 when unknown. For UMTS, the cached
     * alternative-variant offset of 1000 is already removed here.
     */
    public int band;
    public int tac;
    public int pci;
    public long sectorId;
    /**
     * Signal bars from 0 to 4. asuToLevel can return -1 for an unsupported technology, and the
     * constructor and applyCellData both clamp that to 0 at the end.
     */
    public int level;
    public String bandLabel;
    public float frequency;
    public int nrCsiRsrp;
    public int nrCsiRsrq;
    public int nrCsiSinr;
    public int nrSsRsrp;
    public int nrSsRsrq;
    public int nrSsSinr;
    public int signalDbm;
    public int asu;
    public int minDbm;              // worst level in dBm
    public int maxDbm;              // best level in dBm
    public float baseFrequency;
    /**
     * For UMTS, 1 marks the alternative band variant and 0 the normal one. For GSM,
     * resolveGsmArfcn stores the BSIC here instead.
     */
    public int bandFlag;
    public long longCid;            // full UMTS cell id
    /**
     * longCid with its low 16 bits cleared. For example, longCid 0x1A2B3C4 gives 0x1A20000.
     */
    public long cidHighPart;
    /**
     * cidHighPart shifted right by 16, so longCid 0x1A2B3C4 gives 0x1A2 (418), while cid keeps
     * 0xB3C4 (46020).
     */
    public long rncId;
    /**
     * Name of the metric that signalDbm holds, such as RSRP, RSSI, RSCP or RSSIcdma. It is chosen
     * together with minDbm and maxDbm.
     */
    public String signalMetric;
    /**
     * LTE reference signal power in dBm, -1000 when unknown. Positive values are treated as
     * sign-inverted readings when asu is 97.
     */
    public int rsrp;
    public int rsrq;
    public int rssnr;
    public int timingAdvance;
    public int systemId;
    public int networkId;
    public int baseStationId;
    /**
     * Copied from a CDMA identity or location only when the latitude is neither
     * AppConstants.INVALID_VALUE nor 0. baseLongitude follows the same rule.
     */
    public int baseLatitude;
    public int baseLongitude;
    public int cdmaDbm;
    public int evdoDbm;
    /**
     * RSSI in dBm for GSM, UMTS and CDMA. For CDMA it may come from pickCdmaDbm when the API value
     * is invalid.
     */
    public int rssiDbm;
    public int cdmaLevel;
    public int evdoLevel;
    public int cdmaEcio;
    public int evdoSnr;
    public int evdoEcio;
    // Read by CellLog, CellData and the list/diagnostic views; the constructor leaves them unset
    public float bandScore = -1;
    public float signalAverage;
    public int rat;
    public int eutranCell;
    public int ecgi;
    public boolean lteRssiScaled;
    public int dataCode;
    public int extra;
    public int ulBand;
    public int bandwidth;
    public int ri;
    public boolean isHidden = false;
    public boolean noNetwork = false;
    public boolean unavailable = false;
    public String operatorId;
    public String typeLabel;
    public String sourceLabel;

    /**
     * Builds the record in one pass: defaults, registration and operator data, one identity
     * branch, then network-type reconciliation and the level clamp. initDefaults must run before
     * any branch, because branches test fields against its sentinels, for example longCid == -1 or
     * tac == -1. The pinGSM path returns early, skipping the identity branches, the reconciliation
     * and the final clamp; applyCellData clamps level itself on that path.
     */
    public CellSignalInfo(
            Resources r,
            CellSnapshot ci,
            MobileNetworkSignalInfo mnsi,
            List<NeighboringCellInfo> ni,
            TelephonyManager tm,
            int simIdNewer,
            int connType,
            TelephonyInfo ti,
            CellLocation l,
            final SparseIntArray nrArMap,
            final SparseIntArray umtsArMap,
            final SparseIntArray gsmArMap,
            String language,
            ArrayList<String> operators,
            boolean pinGSM,
            boolean useOldLTE,
            boolean bUseFallbackLocation,
            int useWCDMA,
            boolean useVerboseLogging) {

        operators.size();

        // The display info is kept for getSummary, which reads it to choose the 5G(NSA) or LTE+
        // label.
        displayInfo = ci.getDisplayInfo();
        // Must be set before the pinGSM test and the dual-SIM checks below, which all read
        // simMode.
        simMode = simIdNewer;
        boolean isIdentity2Used = false;

        // True only when the wrapper reports isCellIdentity(2). Only the pinGSM branch reads it,
        // to decide whether its identity may be cast to CellIdentityGsm.
        if (ci.getCellIdentity2() != null) {
            isIdentity2Used = ci.getCellIdentity2().isCellIdentity(2);
        }

        this.connType = connType;
        this.simSlot = ci.getSimSlot();

        this.verbose = useVerboseLogging;

        this.entryIndex = 1;

        // Runs after connType, simSlot and verbose are stored, because it overwrites mcc, mnc,
        // cid, the signal fields and minDbm/maxDbm, but not those three.
        initDefaults(r);

        boolean isRegistered = ci.isRegistered();

        // getConnectionStatus needs API 28, so older devices keep the Integer.MAX_VALUE
        // initializer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            rawTypeCode = ci.getConnectionStatus();
        }

        if (connType == 0 && !isRegistered && ti != null && ti.serviceState == ServiceState.STATE_IN_SERVICE) {
            // not reported as registered, but the SIM is in service
            if (verbose) {
                // The original flag is logged before the override, so the trace still shows what
                // the snapshot reported.
                log += "isRegistered(orig.): " + isRegistered + " || ";
            }
            isRegistered = true;
        }

        // Operator source: connType 1 with the fallback flag reads TelephonyManager directly with
        // no TelephonyInfo. Otherwise connType 0 or 1 goes through loadSimInfo, which prefers
        // TelephonyInfo and falls back to TelephonyManager when it is null. Other connType values
        // keep the defaults.
        if (isRegistered) {
            registered = true;

            if (connType == 1 && bUseFallbackLocation) {
                loadNetworkOperator(tm, r, null, language);
            } else if (connType == 0 || connType == 1) {
                if (ti != null) {
                    loadSimInfo(mnsi, ti, tm, r, language);
                } else {
                    loadSimInfo(mnsi, null, tm, r, language);
                }
            }
        } else {
            registered = false;
        }

        // Dual-SIM shortcut: with pinGSM set, the GSM ids are routed through updateFromCellData,
        // which dispatches on the networkType that loadSimInfo set. The method then returns, so
        // none of the identity branches below run.
        if (connType == 0 && simMode == 2 && pinGSM) {
            if (verbose) {
                log += "USEP (" + isIdentity2Used + ") || ";
            }
            if (isIdentity2Used) {
                CellIdentityGsm cigsm = ( CellIdentityGsm )ci.getCellIdentity2().get();

                // cid, lac and psc each keep their -1 default unless the identity value is
                // positive and is neither 0x0fffFFFF nor Integer.MAX_VALUE.
                int curCi = cigsm.getCid();
                if (curCi != 0x0fffFFFF && curCi != Integer.MAX_VALUE && curCi > 0) {
                    cid = curCi;
                }

                int curLac = cigsm.getLac();
                if (curLac != 0x0fffFFFF && curLac != Integer.MAX_VALUE && curLac > 0) {
                    lac = curLac;
                }
                int curPsc = cigsm.getPsc();
                if (curPsc != 0x0fffFFFF && curPsc != Integer.MAX_VALUE && curPsc > 0) {
                    psc = curPsc;
                }
                // updateFromCellData passes mnsi's ASU (or -1 without mnsi) and no RSCP, and
                // treats the record as serving only when it is registered or the last argument is
                // true, here always true.
                updateFromCellData(r, mnsi, ci.getSignalStrength(), cid, lac, psc, true);
            } else {
                if (verbose) {
                    log = log + " > id:" + simSlot + ", cdma, cL=" + (l == null ? "null" : l.toString());
                }
            }
            if (verbose) {
                log = log + " | useFL: true" + (l != null ? " / " + l.toString() : " / cL null");
            }
            return;
        }

        // Takes the text after "CellIdentity" in the class name of the wrapped identity, so
        // "CellIdentityLte" gives "Lte". Without an identity, ctName stays empty.
        String ct = ci.getCellIdentity2() == null || ci.getCellIdentity2().get() == null ? "" : ci.getCellIdentity2().get().getClass().toString();
        int ctIndex = ct.indexOf("CellIdentity");
        String ctName = "";
        if (ctIndex != -1) {
            // ctName is later compared only with "" and "LTEna"; the second value comes solely
            // from detectTechnologyOverride.
            ctName = ct.substring(ctIndex, ct.length()).substring(12);
        }

        // The override is tried only for a registered connType 0 cell with a ready SIM, an unknown
        // network type and no identity class name. A null result leaves ctName unchanged.
        if (registered && networkType <= 0 && "".equals(ctName) && connType == 0 && ti != null && ti.simState == TelephonyManager.SIM_STATE_READY) {
            String check = detectTechnologyOverride(r, ci.getSignalStrength(), ctName);
            if (check != null) {
                ctName = check;
            }
        }

        // Logged at the very end. Each branch replaces it with the identity's text when verbose,
        // or with a fixed text otherwise.
        String identityText = "getCellIdentity: null!";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ci.getCellIdentity2() != null && (ci.getCellIdentity2().get() instanceof CellIdentityNr)) {
            // 5G standalone
            CellIdentityNr identity5G = ( CellIdentityNr )ci.getCellIdentity2().get();

            if (identity5G != null) {
                // MCC and MNC come as strings here; each field stays at -1 when its string is
                // null.
                String _mcc = identity5G.getMccString();
                String _mnc = identity5G.getMncString();

                if (_mcc != null) {
                    this.mcc = Integer.valueOf(_mcc);
                }

                if (_mnc != null) {
                    this.mnc = Integer.valueOf(_mnc);
                }

                // With no separator, the MNC is padded to two or three digits. For example, MCC
                // 310 with MNC 260 gives "310260", and MCC 262 with MNC 1 gives "26201".
                this.plmn = formatPlmn(mcc, mnc, null);
                this.technology = "5G(SA)";

                // The identity's NR-ARFCN is replaced by the value from mnsi's cell tower info
                // whenever that info exists.
                arfcn = identity5G.getNrarfcn();

                if (mnsi != null && mnsi.cellTowerInfo != null) {
                    arfcn = mnsi.cellTowerInfo.nrArfcn;
                }

                // A cache miss returns -1. The band is then derived from the ARFCN, but on API 30+
                // the first band the identity reports wins. Only positive bands are cached, and
                // because SparseIntArray keeps keys sorted, removeAt(0) drops the lowest ARFCN key
                // once there are more than 20.
                band = nrArMap.get(arfcn, -1);

                if (band == -1) {
                    band = AppConstants.nrBandFromArfcn(arfcn);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        int[] bands = identity5G.getBands();
                        if (bands != null && bands.length >= 1) {
                            band = bands[0];
                        }
                    }

                    if (band > 0) {
                        nrArMap.append(arfcn, band);
                    }

                    if (nrArMap.size() > 20) {
                        nrArMap.removeAt(0);
                    }
                }

                // Only TACs from 1 to 65534 are accepted. The wrapper's getTAC and then mnsi's
                // nrTac are consulted only while tac equals 0.
                int safeTac = identity5G.getTac();
                if (safeTac > 0 && safeTac < 65535) {
                    tac = safeTac;
                }
                if (tac == 0) {
                    tac = ci.getCellIdentity2().getTAC();
                }
                if (tac == 0 && mnsi != null && mnsi.cellTowerInfo != null) {
                    tac = mnsi.cellTowerInfo.nrTac;
                }

                // The NR cell identity is a long and is accepted whenever it is positive.
                long safeCi = identity5G.getNci();
                if (safeCi > 0) {
                    cid = safeCi;
                }

                // Any PCI other than 0x0fffFFFF and Integer.MAX_VALUE is accepted, including 0. A
                // PCI of 0 is then replaced by the wrapper's getPCI.
                int safePci = identity5G.getPci();
                if (safePci != 0x0fffFFFF && safePci != Integer.MAX_VALUE) {
                    pci = safePci;
                }

                if (pci == 0) {
                    pci = ci.getCellIdentity2().getPCI();
                }
            }

            // With a known cell id, enbId and sectorId split it by 256. For example, 6000 gives
            // enbId 23 and sectorId 112.
            long curCi = cid;
            if (curCi != -1) {
                enbId = curCi / 256;
                sectorId = curCi % 256;
            }

            // When verbose, the identity's toString is logged; otherwise a fixed text is used,
            // even if the identity exists.
            if (verbose) {
                if (identity5G != null) {
                    identityText = identity5G.toString();
                }
            } else {
                identityText = "CellIdentity: null";
            }

            techCode = 5;

            // The NR level comes from getDefaultLevel, a constant 3, not from any measured signal
            // value.
            level = getDefaultLevel();

            // Copies tac, cid and pci into the summary fields, the same mapping as applyLteIds.
            applyDefaultIds();
            // The label is "N" plus the band, for example "N78", and frequency is set to 0 rather
            // than computed.
            if (band > 0) {
                bandLabel = "N" + band;
                frequency = 0;
            }

            // NR signal values are copied from mnsi as they are. Without mnsi, signalDbm and asu
            // keep -1000 and the NR CSI/SS fields keep Java's default 0.
            if (mnsi != null) {
                nrCsiRsrp = (mnsi.nrCsiRsrp);
                nrCsiRsrq = (mnsi.nrCsiRsrq);
                nrCsiSinr = (mnsi.nrCsiSinr);
                nrSsRsrp = (mnsi.nrSsRsrp);
                nrSsRsrq = (mnsi.nrSsRsrq);
                nrSsSinr = (mnsi.nrSsSinr);
                signalDbm = mnsi.nrDbm;
                asu = (mnsi.nrAsuLevel);
            }

        } else if (ci.getCellIdentity2() != null && (ci.getCellIdentity2().get() instanceof CellIdentityGsm)) {
            // GSM RSSI range used for display: -113 dBm worst, -51 dBm best.
            minDbm = (-113);
            maxDbm = (-51);

            CellIdentityGsm identityGsm = ( CellIdentityGsm )ci.getCellIdentity2().get();

            // The signal is cast only after an instanceof check. When it is not GSM, the variable
            // stays null and the signal update below is skipped.
            CellSignalStrengthGsm mCellSignalStrengthGsm = null;
            if (ci.getCellSignalStrength() instanceof CellSignalStrengthGsm) {
                mCellSignalStrengthGsm = ( CellSignalStrengthGsm )ci.getCellSignalStrength();
            }

            // isValidPlmn accepts MCC 1–999 and MNC 0–999; otherwise mcc, mnc and plmn keep their
            // earlier values.
            if (identityGsm != null && isValidPlmn(identityGsm.getMcc(), identityGsm.getMnc())) {
                mcc = identityGsm.getMcc();
                mnc = identityGsm.getMnc();
                this.plmn = formatPlmn(mcc, mnc, null);
            }

            // ARFCN and BSIC need API 24. resolveGsmArfcn also writes the BSIC into bandFlag and
            // returns -1 for an ARFCN outside 0–1023.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && identityGsm != null) {

                arfcn = resolveGsmArfcn(identityGsm, verbose);
                band = gsmArMap.get(arfcn, -1);
                if (band == -1) {
                    band = AppConstants.gsmBandFromArfcn(arfcn);
                    if (band > 0) {
                        gsmArMap.append(arfcn, band);
                    }
                    if (gsmArMap.size() > 20) {
                        gsmArMap.removeAt(0);
                    }
                }
                // The band indexes AppConstants.gsmBandNames directly. The base frequency is
                // computed first because gsmFrequency takes it as input.
                if (band > 0) {
                    bandLabel = AppConstants.gsmBandNames[band];
                    baseFrequency = AppConstants.gsmBaseFrequency(band, arfcn);
                    frequency = AppConstants.gsmFrequency(band, baseFrequency);
                }
                if (verbose) {
                    log += " / BAND = " + band + " | ";
                }
            }

            if (verbose) {
                if (identityGsm != null) {
                    identityText = identityGsm.toString();
                }
            } else {
                identityText = "CellIdentity: null";
            }

            if (identityGsm != null) {
                int curCi = identityGsm.getCid();
                if (curCi != 0x0fffFFFF && curCi != Integer.MAX_VALUE && curCi > 0) {
                    cid = curCi;
                }

                int curLac = identityGsm.getLac();
                if (curLac != 0x0fffFFFF && curLac != Integer.MAX_VALUE && curLac > 0) {
                    lac = curLac;
                }
            }

            // mnsi's ASU may be null. In that case, or without mnsi, -1000 is passed, which makes
            // updateFromSignal skip its reported-ASU correction.
            Integer safeAsu = mnsi != null ? mnsi.asu : null;

            if (mCellSignalStrengthGsm != null) {
                // updateFromSignal first marks the record as GSM. It may then switch it to LTE or
                // UMTS and choose the summary ids to match.
                updateFromSignal(r, ci.getSignalStrength(), safeAsu != null ? safeAsu : -1000, mCellSignalStrengthGsm.getDbm(),
                        mCellSignalStrengthGsm.getAsuLevel(), mCellSignalStrengthGsm.getLevel(), l,
                        mCellSignalStrengthGsm.toString(), simMode);
            }

        } else if (ci.getCellIdentity2() != null && (ci.getCellIdentity2().get() instanceof CellIdentityWcdma)) {
            CellIdentityWcdma identityWcdma = ( CellIdentityWcdma )ci.getCellIdentity2().get();

            // Unlike the GSM branch, the signal is cast without an instanceof check.
            CellSignalStrengthWcdma mCellSignalStrengthWcdma = ( CellSignalStrengthWcdma )ci.getCellSignalStrength();

            if (identityWcdma != null && isValidPlmn(identityWcdma.getMcc(), identityWcdma.getMnc())) {
                mcc = identityWcdma.getMcc();
                mnc = identityWcdma.getMnc();
                this.plmn = formatPlmn(mcc, mnc, null);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && identityWcdma != null) {
                // resolveUarfcn returns -1 on older devices, for a null identity, and for a UARFCN
                // outside 12–10838.
                int UARFCN = resolveUarfcn(identityWcdma, verbose);
                arfcn = UARFCN;
                band = umtsArMap.get(arfcn, -1);

                // values above 1000 mark the alternative band variant
                if (band > 1000) {
                    // For example, a cached value of 1004 gives band 4 with bandFlag 1. A cache
                    // miss returns -1, which leaves bandFlag 0 and falls through to the derivation
                    // below.
                    band -= 1000;
                    bandFlag = 1;
                } else {
                    bandFlag = 0;
                }
                // The raw derived value, including any +1000 offset, is what gets cached, so a
                // later cache hit decodes it the same way.
                if (band == -1) {
                    band = AppConstants.umtsBandFromUarfcn(arfcn);
                    if (band > 0) {
                        umtsArMap.append(arfcn, band);
                    }
                    if (umtsArMap.size() > 20) {
                        umtsArMap.removeAt(0);
                    }
                    if (band > 1000) {
                        band -= 1000;
                        bandFlag = 1;
                    } else {
                        bandFlag = 0;
                    }
                }
                // umtsFrequency receives bandFlag == 0, so a band with the alternative-variant
                // flag is passed false.
                if (band > 0) {
                    bandLabel = AppConstants.umtsBandNames[band];
                    frequency = AppConstants.umtsFrequency(band, arfcn, bandFlag == 0);
                }
                if (verbose) {
                    log += " / BAND = " + band + "(" + bandFlag + ") | ";
                }
            }

            if (identityWcdma != null) {
                int safe_lac = identityWcdma.getLac();
                if (safe_lac != 0x0fffFFFF && safe_lac != Integer.MAX_VALUE && safe_lac > 0) {
                    lac = safe_lac;
                }

                // The PSC is copied without filtering, so sentinel values reach psc and the UMTS
                // summary code.
                psc = identityWcdma.getPsc();

                // The full UMTS cell id goes into longCid; cid is only split from it further down.
                int begin_id = identityWcdma.getCid();

                if (begin_id != 0x0fffFFFF && begin_id != Integer.MAX_VALUE && begin_id > 0) {
                    longCid = begin_id;
                }
            }

            // use data from the cell location when the identity has no cell id
            if (registered && connType == 0 && longCid == -1 && l != null) {
                // The location's cell id replaces the missing one, and its LAC is used only while
                // lac is still unset or non-positive. A CDMA location or any other class only adds
                // text to the log.
                if (l instanceof GsmCellLocation) {
                    GsmCellLocation mCell = ( GsmCellLocation )l;

                    int locationCid = mCell.getCid();
                    if (locationCid != 0x0fffFFFF && locationCid != Integer.MAX_VALUE && locationCid > 0) {
                        longCid = locationCid;
                    }

                    if (lac <= 0) {
                        int locationLac = mCell.getLac();
                        if (locationLac != 0x0fffFFFF && locationLac != Integer.MAX_VALUE && locationLac > 0) {
                            lac = locationLac;
                        }
                    }
                } else {
                    if (l instanceof CdmaCellLocation) {
                        CdmaCellLocation mCell = ( CdmaCellLocation )l;
                        mCell.getSystemId();
                        mCell.getNetworkId();
                        mCell.getBaseStationId();
                        if (mCell.getBaseStationLatitude() != AppConstants.INVALID_VALUE && mCell.getBaseStationLatitude() != 0) {
                            mCell.getBaseStationLatitude();
                            mCell.getBaseStationLongitude();
                        }

                        if (verbose) {
                            log = log + " ||\n921-B ";
                        }

                        if (verbose) {
                            log = log + " || " + mCell.toString() + " || ";
                        }
                    } else {
                        if (verbose) {
                            log = log + " 922-B " + l.toString() + " || ";
                        }
                    }

                    if (verbose) {
                        log = log + " > id:" + simSlot + ", cdma, cL=" + l.toString();
                    }
                }
            }

            // Splits the 28-bit style id into a 16-bit cell part and an RNC part. For example,
            // 0x1A2B3C4 gives cid 0xB3C4 (46020), cidHighPart 0x1A20000 and rncId 0x1A2 (418).
            if (longCid != -1) {
                cid = longCid & 0xFFFF;
                cidHighPart = (longCid & ~0xFFFFL);
                rncId = cidHighPart >> 16;

                // A cell id larger than 32 that fits in 16 bits and has no RNC part is read as
                // GSM. cid keeps the whole value, and the GSM range and signal apply. Without
                // mnsi, -1000 marks no reported ASU.
                if (longCid > 32 && longCid == cid && rncId == 0 && tm != null && tm.getNetworkType() != networkType && mCellSignalStrengthWcdma != null) {
                    minDbm = (-113);
                    maxDbm = (-51);
                    cid = longCid;

                    if (verbose) {
                        log = log + "> " + displayName + " || ";
                    }
                    updateFromSignal(r, ci.getSignalStrength(), mnsi != null ? mnsi.asu : -1000, mCellSignalStrengthWcdma.getDbm(), mCellSignalStrengthWcdma.getAsuLevel(), mCellSignalStrengthWcdma.getLevel(), l, mCellSignalStrengthWcdma.toString(), simMode);
                }
            }

            techCode = 1;
            technology = "UMTS";

            // A cell that is neither registered nor connType 0 gets RSSI when useOldLTE is set,
            // and otherwise RSCP, with connType minus useWCDMA as the neighbour-list index. A
            // registered or connType 0 cell gets RSSI.
            if (mCellSignalStrengthWcdma != null) {
                if (!registered && connType != 0) {
                    if (useOldLTE) {
                        if (!applyWcdmaRssi(mCellSignalStrengthWcdma) && verbose) {
                            log += " CHECK UMTS201 || ";
                        }
                    } else {
                        applyWcdmaRscp(mCellSignalStrengthWcdma, ni, connType - useWCDMA);
                    }
                } else if (!applyWcdmaRssi(mCellSignalStrengthWcdma) && verbose) {
                    log += " CHECK UMTS101 || ";
                }
            }

            if (verbose) {
                if (identityWcdma != null) {
                    identityText = identityWcdma.toString();
                }
            } else {
                identityText = "CellIdentity: null";
            }

            String ss = mCellSignalStrengthWcdma != null ? mCellSignalStrengthWcdma.toString() : "CellIdentity: null";

            if (registered && connType == 0) {
                Math.abs(asu - -1000);

                if (asu != 0 && rssiDbm != -113) {
                }
            }

            if (verbose) {
                log = log + "Cell: " + mcc + "_" + mnc + " / " + longCid + " / " + psc + " | ";
                log = log + ss;
            }

            // UMTS summary: lac, the full longCid (not the 16-bit cid) and psc.
            applyUmtsIds();
        }

        else if (ci.getCellIdentity2() != null && (ci.getCellIdentity2().get() instanceof CellIdentityLte)) {
            // LTE RSRP range used for display: -140 dBm worst, -44 dBm best.
            minDbm = (-140);
            maxDbm = (-44);

            CellIdentityLte identityLte = ( CellIdentityLte )ci.getCellIdentity2().get();

            CellSignalStrengthLte mCellSignalStrengthLte = ( CellSignalStrengthLte )ci.getCellSignalStrength();

            if (identityLte != null) {
                if (isValidPlmn(identityLte.getMcc(), identityLte.getMnc())) {
                    if (registered) {
                        mcc = identityLte.getMcc();
                        mnc = identityLte.getMnc();
                        this.plmn = formatPlmn(mcc, mnc, null);
                    } else {
                        mcc = identityLte.getMcc();
                        mnc = identityLte.getMnc();
                        this.plmn = formatPlmn(mcc, mnc, null);
                    }
                }
            }

            // Set when this record's SIM mode is above its slot and SignalMonitor's info for that
            // slot has mode 2. It lets the invalid-RSRP repair below run even when connType is not
            // 0.
            boolean use4ASU = false;

            if (simMode > simSlot) {
                TelephonyInfo otherSim = SignalMonitor.getInstance().getCellInfoById(simSlot);
                if (otherSim != null) {
                    if (otherSim.mode == 2) {
                        use4ASU = true;
                    }
                }
            }

            // The LTE branch caches its EARFCN-to-band entries in the same nrArMap that the NR
            // branch uses. On API 30+, the first reported band overrides a cached band before the
            // miss check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && identityLte != null) {
                arfcn = resolveEarfcn(identityLte, verbose);
                band = nrArMap.get(arfcn, -1);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    int[] bands = identityLte.getBands();
                    if (bands != null && bands.length >= 1) {
                        band = bands[0];
                    }
                }

                if (band == -1) {
                    band = AppConstants.lteBandFromEarfcn(arfcn);
                    if (band > 0) {
                        nrArMap.append(arfcn, band);
                    }
                    if (nrArMap.size() > 20) {
                        nrArMap.removeAt(0);
                    }
                }

                // adjustCellId returns either the input, a shifted EARFCN or -1. Only a different,
                // non-negative result replaces arfcn and triggers a fresh band lookup.
                int pfv = adjustCellId(arfcn, band, verbose);
                if (pfv != arfcn && pfv != -1) {
                    arfcn = pfv;
                    band = nrArMap.get(pfv, -1);
                    if (band == -1) {
                        band = AppConstants.lteBandFromEarfcn(arfcn);
                        if (band > 0) {
                            nrArMap.append(arfcn, band);
                        }
                        if (nrArMap.size() > 20) {
                            nrArMap.removeAt(0);
                        }
                    }
                }
                // Frequency is computed only for a positive band, so frequency keeps -1 when the
                // band is unknown.
                if (band > 0) {
                    bandLabel = AppConstants.lteBandNames[band];
                    frequency = AppConstants.lteFrequency(band, arfcn);
                }

                if (verbose) {
                    log += " / BAND = " + band + " | ";
                }

            }

            if (identityLte != null) {
                // The same filters as the NR branch: TAC 1–65534, CI positive and not a sentinel,
                // and PCI anything but the two sentinels.
                int safe_tac = identityLte.getTac();
                if (safe_tac > 0 && safe_tac < 65535) {
                    tac = safe_tac;
                }

                int safe_ci = identityLte.getCi();
                if (safe_ci != 0x0fffFFFF && safe_ci != Integer.MAX_VALUE && safe_ci > 0) {
                    cid = safe_ci;
                }

                int safe_pci = identityLte.getPci();
                if (safe_pci != 0x0fffFFFF && safe_pci != Integer.MAX_VALUE) {
                    pci = safe_pci;
                }

                if (tac == 0) {
                    tac = ci.getCellIdentity2().getTAC();
                }
                if (pci == 0) {
                    pci = ci.getCellIdentity2().getPCI();
                }
            }

            // For example, cell id 25601 gives enbId 100 and sectorId 1.
            long curCi = cid;
            if (curCi != -1) {
                enbId = curCi / 256;
                sectorId = curCi % 256;
            }

            techCode = 2;

            technology = "LTE";

            signalMetric = "RSRP";

            String ss = "CellIdentity: null";
            String lteIdentityText = "CellIdentity: null";

            // RSRP is first taken from getDbm unless it is Integer.MAX_VALUE. When present, mnsi's
            // RSRP, ASU, RSRQ and RSSNR then override the API values.
            if (mCellSignalStrengthLte != null) {
                int safeG = mCellSignalStrengthLte.getDbm();
                if (safeG != Integer.MAX_VALUE) {
                    rsrp = safeG;
                    signalDbm = safeG;
                }

                if (mnsi != null && mnsi.lteRsrp != null) {
                    rsrp = mnsi.lteRsrp;
                    signalDbm = rsrp;
                }

                if (mnsi != null && mnsi.lteAsu != null) {
                    asu = mnsi.lteAsu;
                }

                level = mCellSignalStrengthLte.getLevel();

                if (mnsi != null && mnsi.lteRsrq != null) {
                    Log.d("PERFORMANCE", "mnsi RSRQ a " + mnsi.lteRsrq);
                    rsrq = mnsi.lteRsrq;
                }
                Log.d("PERFORMANCE", "RSRQ a " + rsrq);

                if (mnsi != null && mnsi.lteRssnr != null) {
                    rssnr = mnsi.lteRssnr;
                }

                if (verbose) {
                    if (identityLte != null) {
                        identityText = identityLte.toString();
                    }
                } else {
                    identityText = "CellIdentity: null";
                }
                ss = mCellSignalStrengthLte.toString();
                lteIdentityText = identityText;
            }

            // dbmLevel keeps the API level only for the log. With no thresholds, lteSignalLevel
            // maps -100 dBm to 3: at least -95 gives 4, -105 gives 3, -115 gives 2, and anything
            // lower gives 1.
            int dbmLevel = -1;

            if (SignalLevels.isRsrpValid(signalDbm)) {
                dbmLevel = (this.level);
                this.level = (lteSignalLevel(null, signalDbm, rssnr, lteRssi, 0, technology));
            }

            if (verbose) {
                if (dbmLevel == -1) {
                    log = log + displayName + "/" + technology + " (" + connType + "): " + entryIndex + " " + level + " (<>) " + asu + " " + rsrp + " [" + lteRssi + "] " + rsrq + " " + rssnr + " " + cqi + " " + timingAdvance + " | ";
                } else {
                    log = log + displayName + "/" + technology + " (" + connType + "): " + entryIndex + " " + level + " (<" + dbmLevel + ") " + asu + " " + rsrp + " [" + lteRssi + "] " + rsrq + " " + rssnr + " " + cqi + " " + timingAdvance + " | ";
                }
            }

            // When the phone reports a known non-LTE network type for a cell with an LTE identity,
            // only the legacy location is logged; no fields change here.
            if (registered && networkType > 0 && !AppConstants.isLteNetworkType(networkType)) {
                if (l != null) {
                    if (l instanceof CdmaCellLocation) {
                        CdmaCellLocation mCell = ( CdmaCellLocation )l;
                        mCell.getSystemId();
                        mCell.getNetworkId();
                        mCell.getBaseStationId();
                        if (mCell.getBaseStationLatitude() != AppConstants.INVALID_VALUE && mCell.getBaseStationLatitude() != 0) {
                            mCell.getBaseStationLatitude();
                            mCell.getBaseStationLongitude();
                        }

                        if (verbose) {
                            log = log + " ||\n921 ";
                        }

                        if (verbose) {
                            log = log + " || " + mCell.toString() + " || " + ss;
                        }
                    } else {
                        if (verbose) {
                            log = log + " 922 " + l.toString() + " || ";
                        }
                    }
                }
            } else {
                if (networkType == 0) {
                    if (verbose) {
                        log = log + "orig. type 1 " + displayName + " || ";
                    }
                }
            }

            // Repair step for a registered cell (connType 0, or the other SIM in mode 2) whose
            // RSRP is invalid. An ASU of 97 with a positive RSRP that is valid once negated is
            // flipped. Otherwise, if RSRP is still invalid, it is read again from SignalStrength
            // by reflection.
            if ((registered && (connType == 0 || use4ASU)) && !SignalLevels.isRsrpValid(signalDbm)) {
                if (verbose) {
                    log = log + " | 101 " + level + " " + asu + " " + rsrp + " [" + lteRssi + "] " + rsrq + " " + rssnr + " " + cqi + " " + timingAdvance + " | ";
                }

                if (asu == 97 && SignalLevels.isRsrpValid(-rsrp)) {
                    flipLteSign(ss, 1);
                    if (verbose) {
                        log = log + " | 101b " + level + " " + asu + " " + rsrp + " " + rsrq + " " + rssnr + " " + cqi + " " + timingAdvance + " | ";
                    }
                } else if (!SignalLevels.isRsrpValid(rsrp)) {
                    applyLteSignal(r, ci.getSignalStrength(), technology);
                }
            } else {
                // handles the reported-ASU-97 and inverted-sign RSRP cases
                if (registered && (connType == 0) && asu == 97 && rsrp < lteAsuToDbm(asu)) {
                    if (verbose) {
                        log = log + "103 " + level + " " + asu + " " + rsrp + " " + rsrq + " " + rssnr + " " + cqi + " " + timingAdvance + " | ";
                    }
                } else if (registered && asu == 97 && SignalLevels.isRsrpValid(-rsrp)) {
                    flipLteSign(ss, 1);
                    if (verbose) {
                        log = log + "181 " + level + " " + asu + " " + rsrp + " " + rsrq + " " + rssnr + " " + cqi + " " + timingAdvance + " | ";
                    }
                } else if (asu == 97 && SignalLevels.isRsrpValid(-rsrp)) {
                    rsrp = -rsrp;
                    signalDbm = rsrp;

                    asu = dbmToLteAsu(rsrp);
                    level = dbmToLevel(signalDbm, technology, null);
                    if (verbose) {
                        log = log + "182 " + level + " " + asu + " " + rsrp + " " + rsrq + " " + rssnr + " " + cqi + " " + timingAdvance + " | ";
                    }
                } else if (asu == 97 && rsrp > lteAsuToDbm(asu)) {
                    if (verbose) {
                        log = log + "104 " + level + " " + asu + " " + rsrp + " " + rsrq + " " + rssnr + " " + cqi + " " + timingAdvance + " | ";
                    }
                } else {
                    // Normal case: signalDbm follows rsrp, and a timing advance from the API is
                    // kept only when SignalLevels accepts it.
                    signalDbm = rsrp;

                    int tA = (mCellSignalStrengthLte != null) ? mCellSignalStrengthLte.getTimingAdvance() : -1;
                    if (SignalLevels.isTimingValid(tA)) {
                        timingAdvance = tA;
                    }

                    if (verbose) {
                        log = log + "105 " + rssnr + " " + cqi + " " + timingAdvance + " | ";
                    }
                }
            }

            // If dBm is out of the supported range, use the ASU value instead
            if (rsrp < lteAsuToDbm(0) || rsrp > lteAsuToDbm(97)) {
                if (rsrp != -1000 && rsrp != Integer.MAX_VALUE) {
                    if (verbose) {
                        log = log + "108 " + level + " " + asu + " " + rsrp + " " + rsrq + " " + rssnr + " " + cqi + " " + timingAdvance + " | ";
                    }

                    if (rsrp >= lteAsuToDbm(0) && rsrp <= lteAsuToDbm(97)) {
                        level = dbmToLevel(rsrp, "LTE", null);
                    } else if (asu >= 0 && asu <= 97) {
                        rsrp = lteAsuToDbm(asu);
                        level = dbmToLevel(rsrp, "LTE", null);
                    } else if (rsrp < lteAsuToDbm(0)) {
                        rsrp = -1000;
                        level = 0;
                    } else {
                        rsrp = lteAsuToDbm(asu);
                        level = dbmToLevel(rsrp, "LTE", null);
                    }

                    signalDbm = rsrp;

                    if (verbose) {
                        log = log + "109 " + level + " " + asu + " " + rsrp + " " + rsrq + " " + rssnr + " " + cqi + " " + timingAdvance + " | ";
                    }

                }
            }

            if (verbose) {
                log = log + "Cell: " + mcc + "_" + mnc + " / " + tac + " / " + cid + " / " + pci + " | ";
            }

            // No TAC/CID yet: fall back to the cell location
            if (registered && tac == -1 && cid == -1 && l != null) {
                if (l instanceof CdmaCellLocation) {
                    CdmaCellLocation mCell = ( CdmaCellLocation )l;
                    systemId = mCell.getSystemId();
                    networkId = mCell.getNetworkId();
                    baseStationId = mCell.getBaseStationId();

                    if (mCell.getBaseStationLatitude() != AppConstants.INVALID_VALUE && mCell.getBaseStationLatitude() != 0) {
                        baseLatitude = mCell.getBaseStationLatitude();
                        baseLongitude = mCell.getBaseStationLongitude();
                    }

                    techCode = 4;
                    technology = "LTECDMA";

                    if (verbose) {
                        log = log + "Cell (lte/cdma): " + systemId + " / " + networkId + " / " + baseStationId + " : " + mCell.toString() + " | " + ss + "\n" + displayName + "/" + technology + ": 243 " + rssiDbm + " " + cdmaDbm + " " + evdoDbm + " " + cdmaEcio + " " + evdoEcio + " " + evdoSnr;
                    }

                    applyCdmaIds();
                } else {
                    GsmCellLocation mCell = ( GsmCellLocation )l;
                    int lCid = mCell.getCid();
                    if (lCid != 0x0fffFFFF && lCid != Integer.MAX_VALUE && lCid > 0) {
                        cid = lCid;
                    }
                    if (cid != -1) {
                        enbId = cid / 256;
                        sectorId = cid % 256;
                    }

                    int safeLAC = mCell.getLac();
                    // The legacy LAC becomes the TAC only when it is between 1 and 65534. The PSC
                    // fills pci only while pci is still -1 and is not a sentinel.
                    if (safeLAC > 0 && safeLAC < 65535) {
                        tac = safeLAC;
                    }

                    if (pci == -1) {
                        int safePsc = mCell.getPsc();
                        if (safePsc != -1 && safePsc != 0x0fffFFFF && safePsc != Integer.MAX_VALUE) {
                            pci = safePsc;
                        }
                    }

                    if (verbose) {
                        log = log + "Cell (R): " + tac + " / " + cid + " / " + pci + " | " + mCell.toString();
                    }
                }
            }

            if (verbose) {
                log = log + ss;
            }
            // identityText is restored from lteIdentityText, so without an LTE signal strength the
            // final log shows the fixed text, even when verbose.
            applyLteIds();
            identityText = lteIdentityText;

        } else if (ci.getCellIdentity2() != null && (ci.getCellIdentity2().get() instanceof CellIdentityCdma)) {
            // CDMA RSSI range used for display: -105 dBm worst, -51 dBm best.
            minDbm = (-105);
            maxDbm = (-51);
            CellIdentityCdma identityCdma = ( CellIdentityCdma )ci.getCellIdentity2().get();

            CellSignalStrengthCdma mCellSignalStrengthCdma = ( CellSignalStrengthCdma )ci.getCellSignalStrength();

            // Ids come from the CDMA identity when it exists, and otherwise from a legacy CDMA
            // location. In both cases coordinates are copied only when the latitude is neither
            // INVALID_VALUE nor 0.
            if (identityCdma != null) {
                systemId = identityCdma.getSystemId();
                networkId = identityCdma.getNetworkId();
                baseStationId = identityCdma.getBasestationId();

                if (identityCdma.getLatitude() != AppConstants.INVALID_VALUE && identityCdma.getLatitude() != 0) {
                    baseLatitude = identityCdma.getLatitude();
                    baseLongitude = identityCdma.getLongitude();
                }
            } else if (l instanceof CdmaCellLocation) {
                CdmaCellLocation mCell = ( CdmaCellLocation )l;
                systemId = mCell.getSystemId();
                networkId = mCell.getNetworkId();
                baseStationId = mCell.getBaseStationId();

                if (mCell.getBaseStationLatitude() != AppConstants.INVALID_VALUE && mCell.getBaseStationLatitude() != 0) {
                    baseLatitude = mCell.getBaseStationLatitude();
                    baseLongitude = mCell.getBaseStationLongitude();
                }
            }

            techCode = 3;
            technology = "CDMA";

            signalMetric = "RSSIcdma";

            String ss = "CellIdentity: null";
            String cdmaIdentityText = "CellIdentity: null";

            if (mCellSignalStrengthCdma != null) {
                // cdmaDbm and evdoDbm are each kept only when SignalLevels accepts them.
                // pickCdmaDbm, used when the combined getDbm is invalid, needs both stored first.
                int safeDbm = mCellSignalStrengthCdma.getCdmaDbm();
                if (SignalLevels.isRssiValid(safeDbm)) {
                    cdmaDbm = safeDbm;
                }

                safeDbm = mCellSignalStrengthCdma.getEvdoDbm();
                if (SignalLevels.isRssiValid(safeDbm)) {
                    evdoDbm = safeDbm;
                }

                if (!SignalLevels.isRssiValid(rssiDbm = mCellSignalStrengthCdma.getDbm())) {
                    rssiDbm = pickCdmaDbm();
                }

                signalDbm = rssiDbm;
                asu = mCellSignalStrengthCdma.getAsuLevel();
                level = mCellSignalStrengthCdma.getLevel();
                cdmaLevel = mCellSignalStrengthCdma.getCdmaLevel();
                evdoLevel = mCellSignalStrengthCdma.getEvdoLevel();
                // cdmaEcio is copied unfiltered. evdoEcio requires a value that is not
                // INVALID_VALUE and above -1000, and evdoSnr only rejects INVALID_VALUE.
                cdmaEcio = mCellSignalStrengthCdma.getCdmaEcio();

                int safeEcio = mCellSignalStrengthCdma.getEvdoEcio();
                if (safeEcio != AppConstants.INVALID_VALUE && safeEcio > -1000) {
                    evdoEcio = safeEcio;
                }

                int safeSNR = mCellSignalStrengthCdma.getEvdoSnr();
                if (safeSNR != AppConstants.INVALID_VALUE) {
                    evdoSnr = safeSNR;
                }

                if (verbose) {
                    if (identityCdma != null) {
                        identityText = identityCdma.toString();
                    }
                } else {
                    identityText = "CellIdentity: null";
                }

                ss = mCellSignalStrengthCdma.toString();

                if (verbose) {
                    log += displayName + "/" + technology + " (" + connType + "): " + entryIndex + " " + level + " " + asu + " " + rssiDbm + " "
                            + cdmaDbm + " " + evdoDbm + " " + cdmaEcio
                            + " " + evdoEcio + " " + evdoSnr + " | ";
                }
                cdmaIdentityText = identityText;
            }

            boolean networkTypeUnknown = registered;

            if (verbose) {
                log = log + " Cell: " + systemId + " / " + networkId + " / " + baseStationId + " | ";
                log = log + ss;
            }

            applyCdmaIds();
            identityText = cdmaIdentityText;

        } else {
            // No identity class name: only the LTE display range is set and the current values are
            // logged; technology and the signal values are left as loaded.
            if ("".equals(ctName)) {
                minDbm = (-140);
                maxDbm = (-44);

                if (verbose) {
                    log += displayName + "/" + technology + " (" + connType + "): " + entryIndex + " " + level + " " + asu + " "
                            + signalDbm;
                }
            } else if (registered && ctName.equals("LTEna")) {
                minDbm = (-140);
                maxDbm = (-44);
                techCode = 2;
                technology = "LTE";
                signalMetric = "RSRP";

                applyLteSignal(r, ci.getSignalStrength(), technology);

                if (SignalLevels.isRsrpValid(rsrp) && l != null) {
                    try {
                        GsmCellLocation mCell = ( GsmCellLocation )l;
                        int lCid = mCell.getCid();
                        if (lCid != 0x0fffFFFF && lCid != Integer.MAX_VALUE && lCid > 0) {
                            cid = lCid;
                        }
                        int safeLAC = mCell.getLac();
                        if (safeLAC > 0 && safeLAC < 65535) {
                            tac = safeLAC;
                        }
                        int locationPsc = mCell.getPsc();
                        // The legacy PSC becomes pci unless it is 0 or -1; unlike the other id
                        // copies, sentinels are not filtered here.
                        if (locationPsc != 0 && locationPsc != -1) {
                            pci = locationPsc;
                        }

                        long curCi = cid;
                        if (curCi != -1) {
                            enbId = curCi / 256;
                            sectorId = curCi % 256;
                        }

                        if (verbose) {
                            log += " | default: " + displayName + "/" + technology + " (" + connType + "): " + entryIndex
                                    + " " + level + " " + asu + " " + rsrp + " [" + lteRssi + "] " + rsrq + " " + rssnr + " " + cqi
                                    + " " + timingAdvance + " | ";
                        }
                    } catch (Exception e) {
                        AnalyticsTracker.getInstance(Global1.instance).logException(e, null);
                    }
                }
            }
            identityText = "CellIdentity: null";
        }

        // Is the other SIM on a connection of mode 2?
        boolean other = false;
        // The same test as use4ASU in the LTE branch, repeated for every technology.
        if (simMode > simSlot) {
            TelephonyInfo otherSim = SignalMonitor.getInstance().getCellInfoById(simSlot);
            if (otherSim != null) {
                if (otherSim.mode == 2) {
                    other = true;
                }
            }
        }

        // For a registered dual-SIM mode 2 record whose other SIM is not in mode 2,
        // TelephonyInfo's type and label are adopted when isCompatibleType accepts them. Otherwise
        // the type is rebuilt from the derived technology whenever its name disagrees with it.
        if (registered && simMode == 2 && !other) {
            if (ti != null && isCompatibleType(networkType, ti.networkType)) {
                if (verbose) {
                    log = log + " | orig. type 2a " + displayName + " -> ";
                }
                networkType = ti.networkType;
                displayName = ti.networkTypeLabel;

                if (verbose) {
                    log = log + displayName;
                }
            } else {
                if (!AppConstants.technologyName(networkType).equals(technology)) {
                    if (verbose) {
                        log = log + " | orig. type 4a " + displayName + " -> ";
                    }
                    networkType = AppConstants.networkTypeFor(technology);
                    displayName = technology;

                    if (verbose) {
                        log = log + displayName + " (" + technology + ")";
                    }
                }
            }
        }

        // A registered connType 0 record with type 0 takes its type and name from technology. In
        // the else path, a registered record with type 0 or below does the same and also reapplies
        // the summary ids. Technologies such as 5G(SA), LTECDMA or Unknown hit the default case
        // and keep their summary.
        if (registered && networkType == 0 && connType == 0) {
            if (verbose) {
                log = log + " | orig. type 2b " + displayName + " -> ";
            }
            networkType = AppConstants.networkTypeFor(technology);
            displayName = technology;

            if (verbose) {
                log = log + displayName + " (" + technology + ")";
            }
        } else {
            if (registered && networkType <= 0) {
                if (verbose) {
                    log = log + " | orig. type 6a " + displayName + " -> ";
                }
                networkType = AppConstants.networkTypeFor(technology);
                displayName = technology;

                switch (technology) {
                    case "GSM":
                        applyGsmIds();
                        break;
                    case "UMTS":
                        applyUmtsIds();
                        break;
                    case "LTE":
                        applyLteIds();
                        break;
                    case "CDMA":
                        applyCdmaIds();
                        break;
                    default:
                        break;
                }

                if (verbose) {
                    log = log + displayName + " (" + technology + ")";
                }
            }
        }

        // The closing trace lists the identity text, the identity class suffix, plmn, the summary
        // triple and the registration flag.
        if (verbose) {
            log += " || " + identityText;
            log += " || [ " + ctName;
            log += " : " + plmn + ", " + summaryArea + ", " + summaryCell + ", " + summaryCode + " ]";
            log += " ||\nisRegistered: " + registered;
        }
        // asuToLevel returns -1 for technologies it does not know, so this keeps level within 0–4
        // for display.
        if (level == -1)
            level = 0;

    }

    /**
     * Picks the ASU source, then interprets it. An unregistered, unforced record, or any connType
     * other than 0, uses fallbackAsu. A registered or forced connType 0 record keeps reportedAsu
     * but needs a SignalStrength. A value from 0 to 31 is an ASU: 10 gives -93 dBm and level 3. A
     * value from -113 to -51 is a dBm: -93 gives ASU 10.
     */
    private void applyAsuSignal(Resources r, SignalStrength ss, int reportedAsu, int fallbackAsu, boolean logAllTypes) {
        boolean isRegistered = registered;
        if (!isRegistered && !logAllTypes || connType != 0) {
            reportedAsu = fallbackAsu;
        } else if (ss == null) {
            return;
        }

        if (reportedAsu >= 0 && reportedAsu <= 31) {
            asu = reportedAsu;
            rssiDbm = gsmAsuToDbm(reportedAsu);
            signalDbm = rssiDbm;
            level = asuToLevel(asu, technology);
            if (verbose) {
                log = log + displayName + "/" + technology + " (" + connType + "): " + entryIndex + " " + level + " " + asu + " " + rssiDbm;
            }
        } else if (reportedAsu >= -113 && reportedAsu <= -51) {
            // the value is a dBm, not an ASU
            rssiDbm = reportedAsu;
            signalDbm = reportedAsu;
            asu = dbmToGsmAsu(reportedAsu);
            level = asuToLevel(asu, technology);
            if (verbose) {
                log = log + displayName + "/" + technology + " (" + connType + "): " + entryIndex + " " + level + " " + asu + " " + rssiDbm;
            }
        } else if (!isRegistered && !logAllTypes || reportedAsu == 99) {
            if (isRegistered || logAllTypes) {
                asu = reportedAsu;
                if (verbose) {
                    log = log + displayName + "/" + technology + " (" + connType + "): " + entryIndex + " " + level + " " + asu + " " + rssiDbm;
                }
            }
        } else {
            if (verbose) {
                log = log + displayName + "/" + technology + " (" + connType + "): " + entryIndex + " " + level + " " + reportedAsu + " " + rssiDbm;
            }
            // Any other value is discarded and the GSM values are read from SignalStrength by
            // reflection.
            applyGsmSignal(r, ss, technology);
        }
        // missing or zero ASU: read the signal strength directly
        if (registered || logAllTypes) {
            // After the steps above, an ASU of 99 or 0 triggers one more reflective read. That
            // read can replace ASU, dBm and level when SignalStrength reports something usable.
            if (asu == 99 || asu == 0) {
                applyGsmSignal(r, ss, technology);
            }
        }
    }

    /**
     * Fills operator data from TelephonyManager. The country name is shown in the given language,
     * and the one-dash resource string is the default for country, plmn and operatorName. mcc and
     * mnc come from splitting plmn, with TelephonyInfo as a fallback when the MNC is missing.
     */
    private void loadNetworkOperator(TelephonyManager tm, Resources r, TelephonyInfo info, String language) {
        String unknown = r.getString(com.melrotia.cellinfolite.R.string.one_dash);

        if (tm.getNetworkCountryIso() != null) {
            Locale loc = new Locale(language, tm.getNetworkCountryIso());
            country = loc.getDisplayCountry(loc);
        }

        country = CellInfoUtils.orDefault(country, unknown);

        plmn = tm.getNetworkOperator();

        plmn = CellInfoUtils.orDefault(plmn, unknown);

        parseOperatorCodes();

        if (mnc <= 0 && info != null) {
            int infoMnc = info.networkMnc;
            if (infoMnc > 0 && isValidPlmn(info.networkMcc, infoMnc)) {
                plmn = info.networkOperator;
                mcc = info.networkMcc;
                mnc = info.networkMnc;
            }
        }

        if (tm.getNetworkOperatorName() != null && !tm.getNetworkOperatorName().equals("")) {
            operatorName = CellInfoUtils.cleanName(tm.getNetworkOperatorName());

            // MCC 310 and 311 names pass through TelephonyInfo.prefixFiOperator, which receives
            // the MCC and MNC.
            if (mcc == 310 || mcc == 311) {
                operatorName = TelephonyInfo.prefixFiOperator(
                        r,
                        operatorName,
                        mcc,
                        mnc);
            }
        } else if (info != null && !unknown.equals(info.carrierName)) {
            operatorName = info.carrierName;
        }

        if (info != null) {
            signalLabel = info.operatorName;
        }

        operatorName = CellInfoUtils.orDefault(operatorName, unknown);

        // getNetworkTypeSafe returns -1 without the phone-state permission on API 30+, and that -1
        // is kept. Only a 0 result triggers the reflective lookup, whose first entry is accepted
        // when it is 1–19.
        if ((networkType = getNetworkTypeSafe(tm, entryIndex == 0)) == 0) {
            int netType = ReflectiveTelephony.getNetworkTypes(r, tm, 2)[0];
            if (netType > 0 && netType <= 19) {
                networkType = netType;
            }
        }

        // Display name, techCode and technology are all derived from the same network type, so
        // they stay consistent with it.
        displayName = AppConstants.networkTypeName(networkType);
        techCode = AppConstants.techCodeFor(networkType);

        technology = AppConstants.technologyName(networkType);

        // Demo or air-card mode replaces the operator name, country and plmn with fixed demo
        // values. Air-card mode keeps the parsed mcc and mnc; only demo mode sets them to 999 and
        // 1.
        if (demoMode || airCardMode) {
            operatorName = r.getString(com.melrotia.cellinfolite.R.string.demo_operator1);

            country = "Country";
            plmn = "99901";
            if (!airCardMode) {
                mcc = 999;
                this.mnc = 1;
            }
        }
    }

    /**
     * With TelephonyInfo, every operator and type field is copied from it. mnsi's MCC/MNC replace
     * a missing MNC only when mnsi is for the same slot, has a positive valid MNC, and the SIM is
     * not out of service. Without TelephonyInfo, loadNetworkOperator is used.
     */
    private void loadSimInfo(MobileNetworkSignalInfo mnsi, TelephonyInfo ti, TelephonyManager tm, Resources r, String language) {

        if (ti != null) {
            country = ti.country;
            plmn = ti.networkOperator;
            mcc = ti.networkMcc;
            mnc = ti.networkMnc;

            if (mnsi != null && mnsi.simSlot == ti.slotIndex && mnc <= 0 && mnsi.networkMnc.intValue() > 0 && ti.serviceState != ServiceState.STATE_OUT_OF_SERVICE && isValidPlmn(mnsi.networkMcc, mnsi.networkMnc)) {
                plmn = "" + mnsi.networkMcc + mnsi.networkMnc;
                mcc = mnsi.networkMcc;
                mnc = mnsi.networkMnc;
            }

            signalLabel = ti.operatorName;
            operatorName = ti.carrierName;
            networkType = ti.networkType;
            displayName = ti.networkTypeLabel;
            techCode = ti.networkGeneration;
            technology = ti.networkGenerationName;

        } else {
            loadNetworkOperator(tm, r, ti, language);
        }
    }

    /**
     * Decides whether TelephonyInfo's type may replace the record's type. Android codes: 0
     * unknown, 3/8/9/10/15 the UMTS/HSPA family, 13 LTE. An unknown type accepts any type whose
     * technology name equals technology. The UMTS family accepts only when both names are "GSM".
     * LTE accepts any other type with a matching name. Every other code, and any network2 of 0 or
     * below, returns false.
     */
    private boolean isCompatibleType(int network1, int network2) {
        if (network2 <= 0) {
            return false;
        }
        switch (network1) {
            case 0:
                if (technology != null && technology.equals(AppConstants.technologyName(network2))) {
                    return true;
                } else {
                    return false;
                }
            case 3:
            case 8:
            case 9:
            case 10:
            case 15:
                if (technology != null && technology.equals("GSM") && technology.equals(AppConstants.technologyName(network2))) {
                    return true;
                } else {
                    return false;
                }
            case 13:
                if (network2 != 13) {
                    if (technology != null && technology.equals(AppConstants.technologyName(network2))) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
        }
        return false;
    }

    /**
     * CDMA summary: network id as area, base station id as cell, system id as code.
     */
    private void applyCdmaIds() {
        summaryArea = networkId;
        summaryCell = baseStationId;
        summaryCode = systemId;
    }

    /**
     * GSM summary: LAC and the cell id, with code fixed at -1, so getSummary adds no code suffix
     * for GSM.
     */
    private void applyGsmIds() {
        summaryArea = lac;
        summaryCell = cid;
        summaryCode = -1;
    }

    /**
     * LTE summary: TAC, cell id and PCI.
     */
    private void applyLteIds() {
        summaryArea = tac;
        summaryCell = cid;
        summaryCode = pci;
    }

    /**
     * Used by the NR branch; it has the same mapping as applyLteIds.
     */
    private void applyDefaultIds() {
        summaryArea = tac;
        summaryCell = cid;
        summaryCode = pci;
    }

    /**
     * UMTS summary uses the full longCid rather than the 16-bit cid, so it shows the RNC part as
     * well.
     */
    private void applyUmtsIds() {
        summaryArea = lac;
        summaryCell = longCid;
        summaryCode = psc;
    }

    /**
     * Reads the GSM signal by reflection in three steps, using method names stored as string
     * resources. First, a dBm from -113 to -51: -85 gives ASU 14 and level 4. Next, an ASU from 0
     * to 31. Last, a level from 1 to 4, used only while level is 0 or below; it maps through
     * levelToBandCode, so level 2 gives ASU 5 and -103 dBm.
     */
    private void applyGsmSignal(Resources r, SignalStrength ss, String preferredTechnology) {
        if (ss == null) {
            return;
        }

        // gsmLevelDbm is passed to levelToBandCode, whose GSM and UMTS cases never read it.
        int[] levelDbm = SignalMonitor.getInstance().gsmLevelDbm;

        int bars = ReflectiveTelephony.getSignalStrengthIntFromNames(ss, new String[]{r.getString(com.melrotia.cellinfolite.R.string.getGsmDbm)});

        if (bars >= -113 && bars <= -51) {
            rssiDbm = bars;
            signalDbm = bars;
            asu = dbmToGsmAsu(bars);

            level = asuToLevel(asu, preferredTechnology);

            if (verbose) {
                log = log + " | 201 " + level + " " + asu + " " + rssiDbm + " | ";
            }
        } else {
            bars = ReflectiveTelephony.getSignalStrengthIntFromNames(ss, new String[]{r.getString(com.melrotia.cellinfolite.R.string.getGsmAsuLevel)});

            if (bars >= 0 && bars <= 31) {
                asu = bars;
                rssiDbm = gsmAsuToDbm(bars);
                signalDbm = rssiDbm;
                level = asuToLevel(asu, preferredTechnology);

                if (verbose) {
                    log = log + " | 202 " + level + " " + asu + " " + rssiDbm + " | ";
                }
            } else {

                bars = ReflectiveTelephony.getSignalStrengthIntFromNames(ss, new String[]{r.getString(com.melrotia.cellinfolite.R.string.getGsmLevel)});

                // No dBm and no ASU available, estimate from the level
                if (level <= 0 && bars > 0 && bars <= 4) {
                    level = bars;
                    asu = levelToBandCode(bars, preferredTechnology, levelDbm);
                    rssiDbm = gsmAsuToDbm(asu);
                    signalDbm = rssiDbm;
                    if (verbose) {
                        log = log + " | USINGSIGL ";
                    }
                }
                if (verbose) {
                    log = log + " | 203 " + level + " " + asu + " " + rssiDbm + " | ";
                }
            }
        }
    }

    /**
     * Reads the LTE signal by reflection in three steps, with thresholds built from
     * SignalMonitor's sampleIds. First a valid RSRP: -100 gives ASU 40, and RSRQ and RSSNR are
     * read alongside. Then an ASU accepted by isBerValid, with RSRP = ASU - 140, so 40 gives -100.
     * Last a 0–4 level turned into an ASU and RSRP.
     */
    private void applyLteSignal(Resources r, SignalStrength ss, String preferredTechnology) {
        if (ss == null) {
            if (verbose) {
                log = log + " | R-LTE null ";
            }
            return;
        }
        int[] levelDbm = SignalLevels.toThresholds(SignalMonitor.getInstance().sampleIds);

        int bars = ReflectiveTelephony.getSignalStrengthIntFromNames(ss, new String[]{r.getString(com.melrotia.cellinfolite.R.string.getLteRsrp)});

        if (SignalLevels.isRsrpValid(bars)) {
            rsrp = bars;
            signalDbm = bars;
            asu = dbmToLteAsu(bars);

            level = dbmToLevel(rsrp, preferredTechnology, levelDbm);

            int rsrqValue = ReflectiveTelephony.getSignalStrengthIntFromNames(ss, new String[]{r.getString(com.melrotia.cellinfolite.R.string.getLteRsrq)});
            // RSRQ and RSSNR each replace the current value only when they differ from
            // INVALID_VALUE. A stored RSSNR also sets snrValid.
            if (rsrqValue != AppConstants.INVALID_VALUE) {
                rsrq = rsrqValue;
            }
            int rssnrValue = ReflectiveTelephony.getSignalStrengthIntFromNames(ss, new String[]{r.getString(com.melrotia.cellinfolite.R.string.getLteRssnr)});
            if (rssnrValue != AppConstants.INVALID_VALUE) {
                rssnr = rssnrValue;
                snrValid = true;
            }

            if (verbose) {
                log = log + " | 211 " + level + " " + asu + " " + rsrp + " " + rsrq + " " + rssnr;
            }
        } else {
            bars = ReflectiveTelephony.getSignalStrengthIntFromNames(ss, new String[]{r.getString(com.melrotia.cellinfolite.R.string.getLteAsuLevel)});

            if (SignalLevels.isBerValid(bars)) {
                asu = bars;
                // estimated dBm from the ASU
                rsrp = lteAsuToDbm(bars);
                signalDbm = rsrp;
                level = dbmToLevel(rsrp, preferredTechnology, levelDbm);

                int rsrqValue = ReflectiveTelephony.getSignalStrengthIntFromNames(ss, new String[]{r.getString(com.melrotia.cellinfolite.R.string.getLteRsrq)});
                // On the ASU path, RSRQ must pass isRsrqValid, while RSSNR only has to differ from
                // INVALID_VALUE.
                if (SignalLevels.isRsrqValid(rsrqValue)) {
                    rsrq = rsrqValue;
                }
                int rssnrValue = ReflectiveTelephony.getSignalStrengthIntFromNames(ss, new String[]{r.getString(com.melrotia.cellinfolite.R.string.getLteRssnr)});
                if (rssnrValue != AppConstants.INVALID_VALUE) {
                    rssnr = rssnrValue;
                    snrValid = true;
                }

                if (verbose) {
                    log = log + " | 212 " + level + " " + asu + " " + rsrp + " " + rsrq + " " + rssnr;
                }
            } else {
                bars = ReflectiveTelephony.getSignalStrengthIntFromNames(ss, new String[]{r.getString(com.melrotia.cellinfolite.R.string.getLteLevel)});

                if (bars >= 0 && bars <= 4) {
                    // A reported 0 replaces the level only when the current level is already 0 or
                    // below. Level 0 gives ASU 0 and RSRP -140.
                    if (level <= 0 || bars > 0) {
                        level = bars;
                    }
                    asu = levelToBandCode(level, preferredTechnology, levelDbm);
                    rsrp = lteAsuToDbm(asu);
                    signalDbm = rsrp;
                    if (verbose) {
                        log = log + " | USINGSIGL ";
                    }
                }
                if (verbose) {
                    log = log + " | 213 " + level + " " + asu + " " + rsrp;
                }
            }
        }
    }

    /**
     * Used only for a registered record. A missing LAC or cell id is filled from mnsi's WCDMA
     * fields. A cell id up to 0xFFFF means GSM and a larger one means UMTS. The record switches to
     * that technology only when the reflective GSM read gives a valid dBm.
     */
    private void applyRssiFallback(Resources r, MobileNetworkSignalInfo mnsi, SignalStrength ss, int cellLac, int cellCid, int cellPsc) {
        if (ss == null) {
            return;
        }

        if (registered) {

            if ((cellLac < 0 || cellLac == Integer.MAX_VALUE) && mnsi.wcdmaLac.intValue() > 0) {
                cellLac = mnsi.wcdmaLac;
            }

            if ((cellCid < 0 || cellCid == Integer.MAX_VALUE) && mnsi.wcdmaCid.intValue() > 0) {
                cellCid = mnsi.wcdmaCid;
            }

            String ct;
            if (cellCid <= 0xFFFF) {
                ct = "GSM";
            } else {
                ct = "UMTS";
            }

            applyGsmSignal(r, ss, ct);

            if (SignalLevels.isGsmDbmValid(rssiDbm)) {

                if (verbose) {
                    log = log + " | orig. type GU " + displayName + " -> ";
                }

                minDbm = (-113);
                maxDbm = (-51);
                technology = ct;
                techCode = AppConstants.techCodeForTechnology(ct);

                // GSM gets network type 2 and UMTS network type 3. For UMTS, cell id 70000 gives
                // longCid 70000, cid 4464 and rncId 1.
                if (cellCid <= 0xFFFF) {
                    networkType = 2;
                    signalMetric = "RSSI";
                    lac = cellLac <= 0 ? mnsi.wcdmaLac.intValue() : cellLac;
                    cid = cellCid <= 0 ? (long) mnsi.wcdmaCid.intValue() : cellCid;
                    applyGsmIds();
                } else {
                    networkType = 3;
                    signalMetric = "RSSI";
                    lac = cellLac <= 0 ? mnsi.wcdmaLac.intValue() : cellLac;
                    if (cellCid <= 0) {
                        cellCid = mnsi.wcdmaCid;
                    }

                    if (cellCid != 0x0fffFFFF && cellCid != Integer.MAX_VALUE && cellCid > 0) {
                        longCid = cellCid;
                    }
                    if (longCid != -1) {
                        cid = longCid & 0xFFFF;
                        cidHighPart = (longCid & ~0xFFFFL);
                        rncId = cidHighPart >> 16;
                    }

                    psc = cellPsc < 0 ? mnsi.wcdmaPsc.intValue() : cellPsc;
                    applyUmtsIds();
                }

                displayName = AppConstants.networkTypeName(networkType);
                if (verbose) {
                    log = log + displayName + " : " + level + " " + asu + " " + rssiDbm + " | ";
                }
            }
        }
    }

    /**
     * Only mode 1 changes anything: RSRP is negated, then ASU and level are recomputed with
     * SignalMonitor's thresholds. snrValid is cleared, so a flipped reading never reports its SNR
     * as valid.
     */
    private void flipLteSign(String ss, int mode) {
        int[] levelDbm = SignalLevels.toThresholds(SignalMonitor.getInstance().sampleIds);

        if (mode == 1) {
            rsrp = 0 - rsrp;
            signalDbm = rsrp;

            asu = dbmToLteAsu(rsrp);
            level = dbmToLevel(signalDbm, technology, levelDbm);

            snrValid = false;
        }
    }

    /**
     * Switches to the RSCP scale, -121 to -25 dBm. Before API 23, on slot 0, the neighbour list
     * entry at index fix supplies a valid RSSI. An API pair of ASU 0 and -113 dBm becomes -121,
     * and ASU 99 or INVALID_VALUE becomes -1000. Then ASU = dBm + 121, so -95 gives ASU 26 and
     * level 3, while -1000 gives ASU 99 and level 0.
     */
    private void applyWcdmaRscp(CellSignalStrengthWcdma ss, List<NeighboringCellInfo> ni, int fix) {
        minDbm = (-121);
        maxDbm = (-25);
        signalMetric = "RSCP";
        int aDBM = ss.getDbm();
        int aASU = ss.getAsuLevel();
        int aLevel = ss.getLevel();
        rscp = aDBM;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && simSlot == 0 && ni != null && fix >= 0 && ni.size() > fix) {
            // older devices: take the value from the neighbouring cell list
            int rssi = ni.get(fix).getRssi();
            if (SignalLevels.isRssiAsuValid(rssi)) {
                rscp = rssi;
            }
        } else if (aASU == 0 && aDBM == -113) {
            rscp = rscpAsuToDbm(aASU);
        } else if (aASU == 99 || aDBM == AppConstants.INVALID_VALUE) {
            rscp = (-1000);
        }
        signalDbm = rscp;
        asu = dbmToRscpAsu(signalDbm);
        level = asuToLevel(asu, "RSCP");

        if (verbose) {
            log = log + displayName + "/" + technology + " (" + connType + "): " + entryIndex + " " + level + "(" + aLevel + ") " + asu + "(" + aASU + ") " + rssiDbm + " " + rscp + "(" + aDBM + ") | ";
        }
    }

    /**
     * The API dBm replaces rssiDbm only when it is a valid GSM dBm; otherwise the earlier value,
     * -1000 by default, is kept. ASU and level come from the API unchanged.
     */
    private boolean applyWcdmaRssi(CellSignalStrengthWcdma mCellSignalStrengthWcdma) {
        minDbm = (-113);
        maxDbm = (-51);
        signalMetric = "RSSI";

        int aDBM = mCellSignalStrengthWcdma.getDbm();
        if (SignalLevels.isGsmDbmValid(aDBM)) {
            rssiDbm = aDBM;
        }
        signalDbm = rssiDbm;

        asu = mCellSignalStrengthWcdma.getAsuLevel();
        level = mCellSignalStrengthWcdma.getLevel();

        if (verbose) {
            log = log + displayName + "/" + technology + " (" + connType + "): " + entryIndex + " " + level + " " + asu + " " + rssiDbm + (aDBM != rssiDbm ? "(" + aDBM + ") " : " ") + rscp + " | ";
        }

        return true;
    }

    /**
     * Turns a 0–4 level back into an ASU. For GSM and UMTS, levels 0 to 4 give 0, 3, 5, 8 and 12.
     * For LTE, a positive level is converted through the threshold at that index, and level 0
     * gives 0. Levels outside 0–4, a null technology, other technologies, and LTE without
     * thresholds give -1000.
     */
    public static int levelToBandCode(int level, String preferredTechnology, int[] levelDbm) {
        if ((level < 0) | (level > 4)) {
            return (-1000);
        }

        if (preferredTechnology != null) {
            switch (preferredTechnology) {
                case "GSM":
                case "UMTS":
                    switch (level) {
                        case 0:
                        default: return 0;
                        case 1: return 3;
                        case 2: return 5;
                        case 3: return 8;
                        case 4: return 12;
                    }
                case "LTE":
                    if (level > 0 && levelDbm != null) {
                        return SignalLevels.toSignalIndex(levelDbm[level]);
                    } else if (level == 0) {
                        return 0;
                    } else {
                        return (-1000);
                    }
                default: return (-1000);
            }
        } else {
            return (-1000);
        }
    }

    /**
     * Applies another SIM's ASU report to a registered record when it is a valid, positive ASU.
     * The current values are replaced when ASU is 0, RSSI is -113 or the gap exceeds 2. Current 10
     * with report 12 is kept, while report 14 replaces it with -85 dBm.
     */
    private void applySecondSimSignal(int version) {
        if (registered && SignalLevels.isRssiAsuValid(version) && version > 0) {
            boolean override = false;
            int dbmDiff = Math.abs(asu - version);
            if (asu == 0 || rssiDbm == -113 || dbmDiff > 2) {
                override = true;
            }
            if (override) {
                asu = version;
                rssiDbm = gsmAsuToDbm(version);
                signalDbm = rssiDbm;
                level = asuToLevel(asu, technology);
                if (verbose) {
                    log = log + " || SIM2>> " + level + " " + asu + " " + rssiDbm + " | ";
                }
            }
        }
    }

    // Shifts the EARFCN by 65536 for bands 3/7 on MCC 310/311 with MNC 260/480
    private int adjustCellId(int EARFCN, int band, boolean logOutput) {
        // Any of the three unknown (-1), or an MCC, MNC or band outside the listed set, returns
        // the EARFCN unchanged. For example, EARFCN 1300 in band 3 becomes 66836.
        if (mcc == -1 || band == -1 || EARFCN == -1) {
            return EARFCN;
        }
        if (!((mcc == 310) | (mcc == 311))) {
            return EARFCN;
        }
        if (!(mnc == 260 || mnc == 480)) {
            return EARFCN;
        }
        if (!(band == 3 || band == 7)) {
            return EARFCN;
        }

        EARFCN = EARFCN + 65536;

        if (logOutput) {
            log = log + " -->> " + EARFCN;
        }

        // A shifted value above 262143 is turned into -1, which the caller treats as no change.
        if (!isValidEarfcn(EARFCN)) {
            if (logOutput) {
                log = log + " -> -1";
            }
            EARFCN = -1;
        }
        return EARFCN;
    }

    /**
     * Returns 0 for dBm of -1000 or below, a null technology, or an unknown one. GSM and UMTS go
     * through the GSM ASU table. LTE, LTECDMA and 5G(SA) use the fixed LTE thresholds. CDMA and
     * EVDO have their own steps, so -90 dBm gives 2 in both. RSCP goes through the RSCP ASU table.
     */
    public static int dbmToLevel(int dBm, String preferredTechnology, int[] levelDbm) {
        if (dBm > (-1000) && preferredTechnology != null) {
            switch (preferredTechnology) {
                case "GSM":
                    return asuToLevel(dbmToGsmAsu(dBm), preferredTechnology);
                case "UMTS":
                    return asuToLevel(dbmToGsmAsu(dBm), preferredTechnology);
                case "LTE":
                case "LTECDMA":
                case "5G(SA)":
                    return lteSignalLevel(levelDbm, dBm, 500, 200, 0, preferredTechnology);
                case "CDMA":
                    if (dBm >= -100 && dBm < -95) {
                        return 1;
                    } else if (dBm >= -95 && dBm < -85) {
                        return 2;
                    } else if (dBm >= -85 && dBm < -75) {
                        return 3;
                    } else if (dBm >= -75) {
                        return 4;
                    } else {
                        return 0;
                    }
                case "EVDO":
                    if (dBm >= -105 && dBm < -90) {
                        return 1;
                    } else if (dBm >= -90 && dBm < -75) {
                        return 2;
                    } else if (dBm >= -75 && dBm < -65) {
                        return 3;
                    } else if (dBm >= -65) {
                        return 4;
                    } else {
                        return 0;
                    }
                case "RSCP":
                    return asuToLevel(dbmToRscpAsu(dBm), preferredTechnology);
            }
        }
        return 0;
    }

    /**
     * %3d pads the MCC with spaces, not zeros. A separator goes between the parts, so 310, 26 and
     * "-" give "310-26".
     */
    public static String formatPlmn(int mcc, int mnc, String separator) {
        if (separator == null) {
            return mnc > 99 ? String.format(Locale.US, "%3d%03d", Integer.valueOf(mcc), Integer.valueOf(mnc))
                    : String.format(Locale.US, "%3d%02d", Integer.valueOf(mcc), Integer.valueOf(mnc));
        }
        return mnc > 99 ? String.format(Locale.US, "%3d" + separator + "%03d", Integer.valueOf(mcc), Integer.valueOf(mnc))
                : String.format(Locale.US, "%3d" + separator + "%02d", Integer.valueOf(mcc), Integer.valueOf(mnc));
    }

    /**
     * Starts by marking the record as GSM with the API's dBm, ASU and level. A registered connType
     * 0 record showing LTE can switch to LTE and return. It can also replace the API values with a
     * reported ASU, take ids from the legacy location, or turn into UMTS when that cell id exceeds
     * 16 bits. Otherwise it ends with the GSM summary.
     */
    private void updateFromSignal(Resources r, SignalStrength ss, int reportedAsu, int dbm, int asuLevel, int signalLevel,
            CellLocation l, String signalText, int simCount) {
        if (ss != null) {
            ss.toString();
            SignalLevels.toThresholds(SignalMonitor.getInstance().sampleIds);
        } else {
            // Without a SignalStrength the reported ASU is discarded, so the reported-ASU
            // correction below is skipped.
            reportedAsu = -1000;
        }
        techCode = 0;
        technology = "GSM";
        signalMetric = "RSSI";
        rssiDbm = dbm;
        signalDbm = dbm;
        asu = asuLevel;
        level = signalLevel;
        if (verbose) {
            if (registered) {
                log = log + displayName + "/" + technology + " (" + connType + "): " + entryIndex + " " + level + " " + asu + "(" + reportedAsu + ") " + rssiDbm + " | ";
            } else {
                log = log + displayName + "/" + technology + " (" + connType + "): " + entryIndex + " " + level + " " + asu + " " + rssiDbm + " | ";
            }
        }
        if (registered && connType == 0) {
            String currentName = displayName;
            if (currentName != null && currentName.equals("LTE")) {
                // A single SIM switches to LTE when RSRP is above SignalLevels' minimum. With more
                // SIMs, the switch also needs a GsmCellLocation on slot 0. Both paths return with
                // the LTE summary and keep the GSM-derived asu and level.
                if (simCount == 1) {
                    if (SignalLevels.isRsrpAboveMin(rsrp)) {
                        if (verbose) {
                            log = log + "291 " + level + " " + asu + " " + rsrp + " " + rsrq + " " + rssnr + " " + cqi + " " + timingAdvance + " | ";
                            log = log + "Cell: " + mcc + "_" + mnc + " / " + tac + "/" + cid + " / " + pci + " | ";
                            log = log + signalText;
                        }
                        minDbm = -140;
                        maxDbm = -44;
                        techCode = 2;
                        technology = "LTE";
                        signalMetric = "RSRP";
                        applyLteIds();
                        return;
                    }
                } else if (l != null) {
                    if (l instanceof CdmaCellLocation) {
                        CdmaCellLocation mCell = (CdmaCellLocation) l;
                        if (verbose) {
                            log = log + "Cell (cdma?): " + mCell.getSystemId() + " / " + mCell.getNetworkId() + " / "
                                    + mCell.getBaseStationId() + " [" + mCell.toString() + "] | ";
                        }
                    } else {
                        GsmCellLocation mCell = (GsmCellLocation) l;
                        if (verbose) {
                            log = log + "Cell (lte?): " + mCell.getLac() + " / " + mCell.getCid() + " / "
                                    + mCell.getPsc() + " [" + mCell.toString() + "] | ";
                        }
                        if (simSlot == 0 && SignalLevels.isRsrpAboveMin(rsrp)) {
                            minDbm = -140;
                            maxDbm = -44;
                            techCode = 2;
                            technology = "LTE";
                            signalMetric = "RSRP";
                            if (verbose) {
                                log = log + " | orig. type 3a " + displayName;
                            }
                            displayName = technology;
                            networkType = AppConstants.networkTypeFor(displayName);
                            if (verbose) {
                                log = log + " -> " + displayName + " | ";
                                log = log + "291b " + level + " " + asu + " " + rsrp + " " + rsrq + " " + rssnr + " " + cqi + " " + timingAdvance + " | ";
                                log = log + "Cell: " + mcc + "_" + mnc + " / " + tac + "/" + cid + " / " + pci + " | ";
                                log = log + signalText;
                            }
                            applyLteIds();
                            return;
                        }
                    }
                }
            }
        }
        if (registered && connType == 0 && reportedAsu != -1000) {
            if (SignalLevels.isRssiAsuValid(reportedAsu)) {
                int asuDiff = Math.abs(asu - reportedAsu);
                // The API values are kept only when ASU is non-zero, RSSI is not -113 and the
                // report is within 2. API 10 with report 11 is kept, while report 20 gives ASU 20
                // and -73 dBm. A resulting pair of 0 and -113 then triggers a reflective read.
                if (!(asu != 0 && rssiDbm != -113 && asuDiff <= 2)) {
                    asu = reportedAsu;
                    rssiDbm = gsmAsuToDbm(reportedAsu);
                    signalDbm = rssiDbm;
                    level = asuToLevel(asu, technology);
                    if (verbose) {
                        log = log + "110 " + level + " " + asu + " " + rssiDbm + " | ";
                    }
                    if (asu == 0 && rssiDbm == -113) {
                        applyGsmSignal(r, ss, technology);
                    }
                }
            } else {
                // When the reported ASU is not a valid ASU, in-range API values stay, but an API
                // pair of 0 and -113 still triggers a reflective read. Out-of-range API values are
                // replaced with the reported one, and gsmAsuToDbm gives -1000 when that is
                // negative or 99.
                if (asu <= 31 && asu >= 0 && rssiDbm <= -51 && rssiDbm >= -113) {
                    if (asu == 0 && rssiDbm == -113) {
                        applyGsmSignal(r, ss, technology);
                    }
                } else {
                    asu = reportedAsu;
                    rssiDbm = gsmAsuToDbm(reportedAsu);
                    signalDbm = rssiDbm;
                    level = asuToLevel(asu, technology);
                    if (verbose) {
                        log = log + "102 " + level + " " + asu + " " + rssiDbm + " | ";
                    }
                }
            }
        }
        if (verbose) {
            log = log + "Cell: " + mcc + "_" + mnc + " / " + lac + " / " + cid + " | ";
        }
        if (registered && cid == -1L && l != null) {
            if (l instanceof CdmaCellLocation) {
                CdmaCellLocation mCell = (CdmaCellLocation) l;
                systemId = mCell.getSystemId();
                networkId = mCell.getNetworkId();
                baseStationId = mCell.getBaseStationId();
                if (mCell.getBaseStationLatitude() != AppConstants.INVALID_VALUE && mCell.getBaseStationLatitude() != 0) {
                    baseLatitude = mCell.getBaseStationLatitude();
                    baseLongitude = mCell.getBaseStationLongitude();
                }
                if (verbose) {
                    log = log + "Cell (cdma): " + systemId + " / " + networkId + " / " + baseStationId + " | " + mCell.toString();
                }
            } else {
                GsmCellLocation mCell = (GsmCellLocation) l;
                int lCid = mCell.getCid();
                if (lCid != 0x0fffFFFF && lCid != Integer.MAX_VALUE && lCid > 0) {
                    cid = lCid;
                }
                // The location's LAC is used only while lac is still -1.
                if (lac == -1) {
                    int lLac = mCell.getLac();
                    if (lLac != 0x0fffFFFF && lLac != Integer.MAX_VALUE && lLac > 0) {
                        lac = lLac;
                    }
                }
                // a cell id above 16 bits means this is really a UMTS cell
                if (cid > 65535L && connType == 0) {
                    int lPsc = mCell.getPsc();
                    if (lPsc != -1 && lPsc != 0x0fffFFFF && lPsc != Integer.MAX_VALUE) {
                        psc = lPsc;
                    }
                    // For example, a location cell id of 70000 gives longCid 70000, cid 4464 and
                    // rncId 1. The record then becomes UMTS with the -113 to -51 range and returns
                    // with the UMTS summary.
                    int fullCid = (int) cid;
                    if (fullCid != 0x0fffFFFF && fullCid != Integer.MAX_VALUE && fullCid > 0) {
                        longCid = fullCid;
                    }
                    if (longCid != -1L) {
                        cid = 0xFFFFL & longCid;
                        cidHighPart = longCid & ~0xFFFFL;
                        rncId = cidHighPart >> 16;
                    }
                    techCode = 1;
                    technology = "UMTS";
                    if (verbose) {
                        log = log + " | orig. type 3b " + displayName;
                    }
                    displayName = technology;
                    networkType = AppConstants.networkTypeFor(displayName);
                    minDbm = -113;
                    maxDbm = -51;
                    if (verbose) {
                        log = log + " -> " + displayName + " | ";
                        log = log + "341 " + displayName + "/" + technology + " (" + connType + "), Cell (R): " + lac + " / " + longCid + " (" + cid
                                + ") / " + psc + " | " + mCell.toString() + signalText;
                    }
                    applyUmtsIds();
                    return;
                }
                if (verbose) {
                    log = log + "Cell (R): " + lac + " / " + cid + " | " + mCell.toString();
                }
            }
        }
        if (verbose) {
            log = log + signalText;
        }
        applyGsmIds();
    }

    /**
     * On API 30 and above, without READ_PHONE_STATE (checkSelfPermission returns 0 only when
     * granted), it returns -1 instead of calling getNetworkType.
     */
    private static int getNetworkTypeSafe(TelephonyManager tm, boolean primary) {
        return Build.VERSION.SDK_INT > 29
                && ContextCompat.checkSelfPermission(Global1.instance, "android.permission.READ_PHONE_STATE") != 0 ? -1
                : tm.getNetworkType();
    }

    /**
     * For network types other than 4 and 7 (Android's CDMA and 1xRTT), it combines EVDO and CDMA.
     * An EVDO value below -117 yields the CDMA value; otherwise the lower of the two is taken.
     * EVDO -90 with CDMA -95 gives -95. A best of -120 is replaced by EVDO when EVDO lies strictly
     * between -120 and -1, so CDMA -120 with EVDO -90 gives -90. Types 4 and 7 use cdmaDbm as it
     * is.
     */
    private int pickCdmaDbm() {
        int result;
        if (networkType != 4 && networkType != 7) {
            result = evdoDbm;
            int best;
            if (result < -117) {
                best = cdmaDbm;
            } else {
                best = cdmaDbm;
                if (best >= result) {
                    best = result;
                }
            }
            if (best != -120 || result <= -120 || result >= -1) {
                result = best;
            }
        } else {
            result = cdmaDbm;
        }
        return result;
    }

    /**
     * Applies cell ids and signal values according to the current networkType. 13 is LTE; 3, 8, 9,
     * 10 and 15 are the UMTS family; 1, 2 and 16 are GSM; any other type changes nothing but the
     * log. force treats an unregistered record as serving. A rscpValue of -1 means no RSCP was
     * given.
     */
    public void applyCellData(Resources r, MobileNetworkSignalInfo mnsi, SignalStrength ss, long cellId, int areaCode,
            int cellCode, int asuValue, int rscpValue, boolean force) {
        if (mnsi != null) {
            mnsi.toString();
            SignalLevels.toThresholds(SignalMonitor.getInstance().sampleIds);
        }
        switch (networkType) {
            case 13: {
                minDbm = -140;
                maxDbm = -44;
                techCode = 2;
                technology = "LTE";
                signalMetric = "RSRP";
                // The LTE id filters match the constructor's: a positive non-sentinel cell id, TAC
                // 1–65534, and any PCI other than 0 or -1.
                int lteCid = (int) cellId;
                if (lteCid != 0x0fffFFFF && lteCid != Integer.MAX_VALUE && lteCid > 0) {
                    cid = lteCid;
                }
                if (areaCode > 0 && areaCode < 65535) {
                    tac = areaCode;
                }
                if (cellCode != 0 && cellCode != -1) {
                    pci = cellCode;
                }
                if (cid != -1L) {
                    enbId = cid / 256L;
                    sectorId = cid % 256L;
                }
                if (verbose) {
                    log = log + displayName + "/" + technology + " (" + connType + ") ";
                }
                if (!registered && !force) {
                    if (verbose) {
                        log = log + ":N: " + entryIndex + " " + level + " " + asu + " " + rsrp + " [" + lteRssi + "] "
                                + rsrq + " " + rssnr + " " + cqi + " " + timingAdvance;
                    }
                } else if (verbose) {
                    log = log + ":S: " + entryIndex + " " + level + " " + asu + " " + rsrp + " [" + lteRssi + "] " + rsrq
                            + " " + rssnr + " " + cqi + " " + timingAdvance;
                }
                // CDMA values are combined into rssiDbm only when cdmaDbm holds a valid reading.
                if (SignalLevels.isRssiValid(cdmaDbm)) {
                    rssiDbm = pickCdmaDbm();
                    if (verbose) {
                        log = log + "-- " + rssiDbm + " " + cdmaDbm + " " + evdoDbm + " " + cdmaEcio + " " + evdoEcio + " " + evdoSnr;
                    }
                }
                applyLteIds();
                if ((registered || force) && connType == 0 && rsrp == -1000) {
                    // A serving connType 0 record with no RSRP, a 16-bit cell id and no PCI first
                    // tries the GSM ASU. A valid ASU turns it into GSM (type 2) with the arguments
                    // as ids; otherwise the LTE signal is read by reflection.
                    if (cid <= 65535L && pci < 0 && SignalLevels.isSignalInRange(asuValue, false)) {
                        if (verbose) {
                            log = log + " >> ";
                        }
                        applyAsuSignal(r, ss, mnsi.asu, -1, force);
                        if (SignalLevels.isRssiAsuValid(asu)) {
                            minDbm = -113;
                            maxDbm = -51;
                            networkType = 2;
                            techCode = 0;
                            technology = "GSM";
                            signalMetric = "RSSI";
                            level = asuToLevel(asu, "GSM");
                            if (verbose) {
                                log = log + " >> Type2: " + networkType + " " + level;
                            }
                            if (cellId != 65535L) {
                                cid = cellId;
                            }
                            lac = areaCode;
                            psc = cellCode;
                            applyGsmIds();
                        } else if (ss != null) {
                            applyLteSignal(r, ss, technology);
                        }
                    } else {
                        if (ss != null) {
                            applyLteSignal(r, ss, technology);
                        }
                        // If the reflective read still leaves RSRP at -1000, the summary triple
                        // written just above by applyLteIds is passed as LAC, cell id and PSC to
                        // the GSM/UMTS fallback.
                        if (rsrp == -1000) {
                            applyRssiFallback(r, mnsi, ss, summaryArea, (int) summaryCell, summaryCode);
                        }
                    }
                }
                if (verbose) {
                    log = log + " | Cell API1: " + tac + " / " + cid + " / " + pci;
                }
                break;
            }
            case 3:
            case 8:
            case 9:
            case 10:
            case 15: {
                techCode = 1;
                technology = "UMTS";
                // Unregistered, unforced: RSCP scale. A given rscpValue is used directly.
                // Otherwise asuValue 0–96 is estimated as ASU - 121, so 30 gives -91 dBm and level
                // 3. Any other ASU becomes 0, giving -121 dBm and level 0.
                if (!registered && !force) {
                    asu = asuValue;
                    minDbm = -121;
                    maxDbm = -25;
                    signalMetric = "RSCP";
                    if (verbose) {
                        log = log + displayName + "/" + technology + " (" + connType + "): " + entryIndex + " ";
                    }
                    if (rscpValue != -1) {
                        rscp = rscpValue;
                        signalDbm = rscpValue;
                        level = dbmToLevel(rscpValue, "RSCP", null);
                        asu = dbmToRscpAsu(rscp);
                        if (verbose) {
                            log = log + "A " + level + " " + asu + " " + rssiDbm + " " + rscp;
                        }
                    } else {
                        int prevAsu = asu;
                        if (prevAsu >= 0 && prevAsu <= 96) {
                            int estimated = rscpAsuToDbm(prevAsu);
                            rscp = estimated;
                            signalDbm = estimated;
                            level = dbmToLevel(estimated, "RSCP", null);
                            if (verbose) {
                                log = log + "B " + level + " " + asu + " " + rssiDbm + " " + rscp;
                            }
                        } else {
                            asu = 0;
                            int estimated = rscpAsuToDbm(0);
                            rscp = estimated;
                            signalDbm = estimated;
                            level = dbmToLevel(estimated, "RSCP", null);
                            if (verbose) {
                                log = log + "C " + level + " " + asu + "(" + prevAsu + ") " + rssiDbm + " " + rscp;
                            }
                        }
                    }
                } else {
                    // Registered or forced: RSSI scale. asuValue 0–31 is an ASU and -113 to -51 is
                    // a dBm. 99 is stored as it is, and anything else triggers a reflective read.
                    // A final ASU of 0 or 99 triggers one more reflective read.
                    minDbm = -113;
                    maxDbm = -51;
                    signalMetric = "RSSI";
                    if (asuValue >= 0 && asuValue <= 31) {
                        asu = asuValue;
                        rssiDbm = gsmAsuToDbm(asuValue);
                        signalDbm = rssiDbm;
                        level = asuToLevel(asu, technology);
                        if (verbose) {
                            log = log + displayName + "/" + technology + " (" + connType + "): " + entryIndex + " " + level + " " + asu + " ["
                                    + asuValue + "] " + rssiDbm + " " + rscp;
                        }
                    } else if (asuValue >= -113 && asuValue <= -51) {
                        rssiDbm = asuValue;
                        signalDbm = asuValue;
                        asu = dbmToGsmAsu(asuValue);
                        level = asuToLevel(asu, technology);
                        if (verbose) {
                            log = log + displayName + "/" + technology + " (" + connType + "): " + entryIndex + " " + level + " " + asu + " " + rssiDbm
                                    + " " + rscp;
                        }
                    } else if (asuValue != 99) {
                        applyGsmSignal(r, ss, "UMTS");
                    } else {
                        asu = asuValue;
                        if (verbose) {
                            log = log + displayName + "/" + technology + " (" + connType + ") A99 " + entryIndex + " " + level + " " + asu + " "
                                    + rssiDbm + " " + rscp;
                        }
                    }
                    if (asu == 0 || asu == 99) {
                        applyGsmSignal(r, ss, technology);
                    }
                }
                // The UMTS cell id is split like the constructor's, and a valid area code replaces
                // lac. The psc is copied without filtering.
                int umtsCid = (int) cellId;
                if (umtsCid != 0x0fffFFFF && umtsCid != Integer.MAX_VALUE && umtsCid > 0) {
                    longCid = umtsCid;
                }
                if (longCid != -1L) {
                    cid = longCid & 0xFFFFL;
                    cidHighPart = longCid & ~0xFFFFL;
                    rncId = cidHighPart >> 16;
                }
                if (areaCode != 0x0fffFFFF && areaCode != Integer.MAX_VALUE && areaCode > 0) {
                    lac = areaCode;
                }
                psc = cellCode;
                if (verbose) {
                    log = log + " | Cell API1: " + longCid + " / " + psc;
                }
                applyUmtsIds();
                break;
            }
            case 1:
            case 2:
            case 16: {
                minDbm = -113;
                maxDbm = -51;
                techCode = 0;
                technology = "GSM";
                signalMetric = "RSSI";
                // A cell id of 65535 is skipped, so cid keeps its earlier value. Without mnsi,
                // asuValue stands in for its asu.
                if (cellId != 65535L) {
                    cid = cellId;
                }
                if (areaCode != 0x0fffFFFF && areaCode != Integer.MAX_VALUE && areaCode > 0) {
                    lac = areaCode;
                }
                psc = cellCode;
                // mnsi's ASU is the reported value and asuValue the fallback. applyAsuSignal picks
                // between them by registration, force and connType.
                applyAsuSignal(r, ss, mnsi != null ? mnsi.asu : asuValue, asuValue, force);
                if (verbose) {
                    log = log + " | Cell API1: " + lac + " / " + cid;
                }
                applyGsmIds();
                break;
            }
            default:
                break;
        }
        if (verbose) {
            log = log + " ||\nisRegistered: " + registered + " | force serving: " + force;
        }
        // Clamps the -1 that asuToLevel can return, since the pinGSM path returns from the
        // constructor before its own clamp.
        if (level == -1) {
            level = 0;
        }
    }

    /**
     * Without mnsi the ASU argument is -1, and RSCP is always -1. So the UMTS unregistered path
     * estimates RSCP from the ASU.
     */
    public void updateFromCellData(Resources r, MobileNetworkSignalInfo mnsi, SignalStrength ss, long cellId, int areaCode,
            int cellCode, boolean force) {
        applyCellData(r, mnsi, ss, cellId, areaCode, cellCode, mnsi != null ? mnsi.asu.intValue() : -1, -1, force);
    }

    /**
     * Returns the UARFCN only on API 24+ with an identity and a value from 12 to 10838; otherwise
     * it returns -1. The raw value is logged before the check.
     */
    public int resolveUarfcn(CellIdentityWcdma identity, boolean verbose) {
        int mUARFCN = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && identity != null) {
            int uarfcn = identity.getUarfcn();
            if (verbose) {
                log = log + "UARFCN = " + uarfcn;
            }

            if (!isValidUarfcn(uarfcn)) {
                if (verbose) {
                    log = log + " -> -1";
                }
            } else {
                mUARFCN = uarfcn;
            }
        }
        return mUARFCN;
    }

    /**
     * Resets ids to -1 and signal values to -1000, sets level to 0 and the display range to the
     * LTE -140 to -44. It leaves simMode, connType, registered, networkType, displayName,
     * technology, country, plmn, signalLabel and log at their current values.
     */
    void initDefaults(Resources r) {
        operatorName = r.getString(com.melrotia.cellinfolite.R.string.one_dash);
        mcc = -1;
        mnc = -1;
        arfcn = -1;
        bandFlag = -1;
        band = -1;
        bandLabel = "";
        frequency = -1.0F;
        baseFrequency = -1.0F;
        signalDbm = -1000;
        asu = -1000;
        rssiDbm = -1000;
        lteRssi = -1000;
        rscp = -1000;
        rsrp = -1000;
        cdmaDbm = -1000;
        evdoDbm = -1000;
        level = 0;
        cdmaLevel = -1;
        evdoLevel = -1;
        cid = -1L;
        longCid = -1L;
        cidHighPart = -1L;
        rncId = -1L;
        lac = -1;
        psc = -1;
        enbId = -1L;
        lastSeen = -1L;
        sectorId = -1L;
        tac = -1;
        pci = -1;
        timingAdvance = -1;
        rsrq = -1000;
        cqi = -1;
        rssnr = -1000;
        summaryArea = -1;
        summaryCell = -1L;
        summaryCode = -1;
        systemId = -1;
        networkId = -1;
        baseStationId = -1;
        baseLatitude = -1;
        baseLongitude = -1;
        cdmaEcio = -1000;
        evdoEcio = -1000;
        evdoSnr = -1000;
        minDbm = -140;
        maxDbm = -44;
    }

    /**
     * Adjusts a record with another SIM's report. A different, non-zero network type from mnsi
     * replaces type, name, techCode and technology. A UMTS record with no longCid takes the tower
     * cid and, if needed, its LAC. A GSM record without a cid takes the tower cid when it is
     * positive. Non-GSM, non-UMTS records only get the type update.
     */
    public void applySecondSimInfo(int index, List<CellSignalInfo> list, MobileNetworkSignalInfo mnsi) {
        if (mnsi == null) {
            return;
        }
        int infoNetworkType = mnsi.getNetworkType();
        if (infoNetworkType != networkType && infoNetworkType != 0) {
            if (verbose) {
                log = log + " | orig. type 5 " + displayName + " -> ";
            }
            networkType = infoNetworkType;
            displayName = AppConstants.networkTypeName(infoNetworkType);
            techCode = AppConstants.techCodeFor(networkType);
            technology = AppConstants.technologyName(networkType);
            if (verbose) {
                log = log + displayName + " (" + technology + ")";
            }
        }
        String tech = technology;
        if (!tech.equals("GSM")) {
            if (tech.equals("UMTS") && longCid <= 0L) {
                int towerCid = mnsi.cellTowerInfo.cid;
                if (towerCid != 0x0fffFFFF && towerCid != Integer.MAX_VALUE && towerCid > 0) {
                    longCid = towerCid;
                }
                if (longCid != -1L) {
                    cid = 0xFFFFL & longCid;
                    cidHighPart = longCid & ~0xFFFFL;
                    rncId = cidHighPart >> 16;
                }
                if (lac <= 0) {
                    int towerLac = mnsi.cellTowerInfo.lac;
                    if (towerLac != 0x0fffFFFF && towerLac != Integer.MAX_VALUE && towerLac > 0) {
                        lac = towerLac;
                    }
                }
                if (verbose) {
                    log = log + "\nCell(2SIM): " + lac + " / " + longCid + " (" + cid + ") / " + psc;
                }
                applyUmtsIds();
            }
        } else {
            int towerCid = mnsi.cellTowerInfo.cid;
            if (cid <= 0L) {
                if (towerCid > 0) {
                    cid = towerCid;
                    lac = mnsi.cellTowerInfo.lac;
                }
                if (verbose) {
                    log = log + "\nCell(2SIM): " + lac + " / " + cid + " | ";
                }
                applyGsmIds();
            } else {
                long firstCell;
                int firstMnc;
                // An empty list yields -2, which cannot equal the positive cid in this branch, so
                // no replacement happens.
                if (list.size() > 0) {
                    firstCell = list.get(0).summaryCell;
                    firstMnc = list.get(0).mnc;
                } else {
                    firstCell = -2L;
                    firstMnc = -2;
                }
                // same cell as the first SIM but another operator: take the tower info
                if (cid == firstCell && mnc != firstMnc) {
                    if (towerCid > 0) {
                        cid = towerCid;
                        lac = mnsi.cellTowerInfo.lac;
                    }
                    if (verbose) {
                        log = log + "\nCell(2SIM-b): " + lac + " / " + cid + " | ";
                    }
                    applyGsmIds();
                }
            }
        }
    }

    /**
     * Only runs when mnsi carries a tower cid. GSM skips a tower cid from 1 to 65535 that differs
     * from cid. UMTS needs longCid to equal the tower cid. LTE and other technologies are left
     * unchanged.
     */
    public void refreshSecondSimAsu(MobileNetworkSignalInfo mnsi) {
        if (mnsi != null && mnsi.cellTowerInfo != null && mnsi.cellTowerInfo.cid != null) {
            switch (technology) {
                case "GSM":
                    if (mnsi.cellTowerInfo.cid.intValue() > 0 && mnsi.cellTowerInfo.cid.intValue() < 65536
                            && cid != mnsi.cellTowerInfo.cid.intValue()) {
                        return;
                    }
                    applySecondSimSignal(mnsi.asu);
                    break;
                case "LTE":
                    return;
                case "UMTS":
                    if (longCid != mnsi.cellTowerInfo.cid.intValue()) {
                        return;
                    }
                    applySecondSimSignal(mnsi.asu);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only records with simMode above 1 change. TelephonyInfo supplies the country and carrier
     * name; failing that, mnsi supplies only the operator name.
     */
    public void updateOperatorName(TelephonyInfo ti, MobileNetworkSignalInfo mnsi) {
        if (simMode > 1) {
            if (ti != null) {
                country = ti.country;
                operatorName = ti.carrierName;
            } else if (mnsi != null) {
                operatorName = mnsi.networkOperatorName;
            }
        }
    }

    /**
     * Returns "LTEna" only when ctName is "Wcdma", the reflective LTE RSRP is valid and the
     * reflective GSM dBm is not. Otherwise, including a null SignalStrength, it returns null.
     */
    public String detectTechnologyOverride(Resources r, SignalStrength ss, String ctName) {
        String result = null;
        if (ss == null) {
            return null;
        }
        int lteRsrp = ReflectiveTelephony.getSignalStrengthIntFromNames(ss, new String[]{r.getString(com.melrotia.cellinfolite.R.string.getLteRsrp)});
        int gsmDbm = ReflectiveTelephony.getSignalStrengthIntFromNames(ss, new String[]{r.getString(com.melrotia.cellinfolite.R.string.getGsmDbm)});
        return ctName.equals("Wcdma") && SignalLevels.isRsrpValid(lteRsrp) && !SignalLevels.isGsmDbmValid(gsmDbm) ? "LTEna" : result;
    }

    public int resolveGsmArfcn(CellIdentityGsm identity, boolean verbose) {
        int mGSMARFCN = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && identity != null) {
            int gsmArfcn = identity.getArfcn();
            // The BSIC is written into bandFlag whenever the identity is read, even when the ARFCN
            // is then rejected.
            bandFlag = identity.getBsic();
            if (verbose) {
                log = log + "ARFCN/BSIC = " + gsmArfcn + "/" + bandFlag;
            }

            if (!isValidGsmArfcn(gsmArfcn)) {
                if (verbose) {
                    log = log + " -> -1";
                }
            } else {
                mGSMARFCN = gsmArfcn;
            }
        }
        return mGSMARFCN;
    }

    /**
     * Formats "name: area-cell", adding "-code" for LTE and UMTS and " :: B<band>" on API 24+ when
     * the band is known. For example: "LTE: 12345-25601-101 :: B3". CellInfoManager's NR checks
     * switch the name to 5G(NSA) when both hold, or to LTE+ when only the override holds.
     */
    public String getSummary() {
        String tech = technology;
        String bandText = "";
        String codeText = tech != null && (tech.equals("LTE") || technology.equals("UMTS")) ? "-" + String.valueOf(summaryCode) : "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (band != -1) {
                bandText = String.format(Locale.US, " :: B%d", Integer.valueOf(band));
            }
        }
        String name = displayName;
        if (CellInfoManager.isNrOverride(displayInfo) && CellInfoManager.isNrNetwork(displayInfo)) {
            name = "5G(NSA)";
        } else if (CellInfoManager.isNrOverride(displayInfo)) {
            name = "LTE+";
        }
        return name + ": " + summaryArea + "-" + summaryCell + codeText + bandText;
    }

    /**
     * Returns the EARFCN only on API 24+ with an identity and a value from 0 to 262143; otherwise
     * it returns -1.
     */
    public int resolveEarfcn(CellIdentityLte identity, boolean verbose) {
        int EARFCN = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && identity != null) {
            int earfcn = identity.getEarfcn();
            if (verbose) {
                log = log + "EARFCN = " + earfcn;
            }

            if (!isValidEarfcn(earfcn)) {
                if (verbose) {
                    log = log + " -> -1";
                }
            } else {
                EARFCN = earfcn;
            }
        }
        return EARFCN;
    }

    /**
     * Needs at least five characters: the first three are the MCC and the rest the MNC. "310260"
     * gives 310 and 260, and "26201" gives 262 and 1. A shorter plmn leaves mcc and mnc unchanged,
     * and a parse failure is reported to AnalyticsTracker.
     */
    public void parseOperatorCodes() {
        if (plmn != null && plmn.length() > 4) {
            try {
                mcc = Integer.parseInt(plmn.substring(0, 3));
                mnc = Integer.parseInt(plmn.substring(3, plmn.length()));
            } catch (Exception e) {
                AnalyticsTracker.getInstance(Global1.instance).logException(e, null);
            }
        }
    }

    public static boolean isValidGsmArfcn(int GSMARFCN) {
        // GSM ARFCNs are accepted from 0 to 1023.
        return GSMARFCN >= 0 && GSMARFCN <= 1023;
    }

    public static boolean isValidEarfcn(int EARFCN) {
        // EARFCNs are accepted from 0 to 262143, which also covers values shifted by adjustCellId.
        return EARFCN >= 0 && EARFCN <= 262143;
    }

    public static boolean isNotCdma(int networkType) {
        // Android's network type codes 4 (CDMA) and 7 (1xRTT) count as CDMA; every other code
        // returns true.
        return networkType != 4 && networkType != 7;
    }

    public static boolean isValidPlmn(int mcc, int mnc) {
        // A zero MCC fails, but an MNC of 0 passes.
        return (mcc > 0 && mcc <= 999 && mnc >= 0 && mnc <= 999);
    }

    public static boolean isValidUarfcn(int mUARFCN) {
        return (mUARFCN >= 12 && mUARFCN <= 10838);
    }

    /**
     * GSM and UMTS share one table: ASU 2 or below, or 99, gives 0; 12 and up gives 4; 8 gives 3;
     * 5 gives 2; the rest gives 1. RSCP also maps 255 to 0, with steps at 36, 24 and 18. Any other
     * technology returns -1, which callers clamp to 0.
     */
    public static int asuToLevel(int ASU, String preferredTechnology) {
        switch (preferredTechnology) {
            case "GSM":
                if (ASU <= 2 || ASU == 99) {
                    return 0;
                } else if (ASU >= 12) {
                    return 4;
                } else if (ASU >= 8) {
                    return 3;
                } else if (ASU >= 5) {
                    return 2;
                } else {
                    return 1;
                }
            case "RSCP":
                if (ASU <= 2 || ASU == 99 || ASU == 255) {
                    return 0;
                } else if (ASU >= 36) {
                    return 4;
                } else if (ASU >= 24) {
                    return 3;
                } else if (ASU >= 18) {
                    return 2;
                } else {
                    return 1;
                }
            case "UMTS":
                if (ASU <= 2 || ASU == 99) {
                    return 0;
                } else if (ASU >= 12) {
                    return 4;
                } else if (ASU >= 8) {
                    return 3;
                } else if (ASU >= 5) {
                    return 2;
                } else {
                    return 1;
                }
        }
        return -1;
    }

    public static int rscpAsuToDbm(int RscpASU) {
        // For example, ASU 30 gives -91 dBm. An ASU of 255, 99 or a negative value means unknown
        // and returns -1000.
        if (RscpASU == 255 || RscpASU == 99 || RscpASU < 0x0) {
            return (-1000);
        }
        return RscpASU - 121;
    }

    public static int gsmAsuToDbm(int GsmASU) {
        // For example, ASU 0 gives -113 dBm and ASU 31 gives -51. An ASU of 99 or a negative value
        // returns -1000.
        if (GsmASU == 99 || GsmASU < 0x0) {
            return (-1000);
        }
        return (GsmASU * 2) - 113;
    }

    public static int dbmToRscpAsu(int rscpDbm) {
        // -1000 maps back to ASU 99. Any other dBm is shifted by 121 without clamping, so -91
        // gives 30.
        if (rscpDbm == -1000) {
            return 99;
        }

        return rscpDbm + 121;
    }

    public static int dbmToGsmAsu(int GsmDbm) {
        // Integer division rounds toward zero, so -86 gives 13. Values outside -113 to -51 give
        // 99.
        if (GsmDbm < -113 || GsmDbm > -51) {
            return 99;
        }
        return (GsmDbm + 113) / 2;
    }

    public static int dbmToQuality(int GsmDbm) {
        int quality;
        // A dBm from -113 to -2 becomes dBm + 111, so -60 gives 51. The result is clamped to 0–63,
        // so -113 gives 0.
        if (GsmDbm >= -113 && GsmDbm < -1) {
            quality = GsmDbm + 111;
        } else {
            quality = 99;
        }
        if (quality < 0) {
            quality = 0;
        } else if (quality > 63) {
            quality = 63;
        }
        return quality;
    }

    public static int lteSignalLevel(int[] levelDbm, int Dbm, int sigSnr, int rssi, int sigAsu, String preferredTechnology) {
        if (Dbm <= -1000 || preferredTechnology == null) {
            return 0;
        }

        // With thresholds, the level comes from SignalLevels.overallLevel. Without them, only dBm
        // counts: -110 gives 2, and even -139 gives 1, while -1 and Integer.MAX_VALUE give 0.
        if (levelDbm != null) {
            return SignalLevels.overallLevel(levelDbm, Dbm, sigSnr, rssi, sigAsu);
        } else {
            if (Dbm == Integer.MAX_VALUE || Dbm == -1) {
                return 0;
            } else {
                return (Dbm >= -95 ? 4 : (Dbm >= -105 ? 3 : (Dbm >= -115 ? 2 : 1)));
            }
        }
    }

    public int getDefaultLevel() {
        // The constructor uses this fixed level for standalone NR cells.
        return 3;
    }

    public int lteAsuToDbm(int lteASU) {
        // For example, ASU 97 gives -43 dBm and ASU 0 gives -140. An ASU of 255, 99 or a negative
        // value returns -1000.
        if (lteASU == 255 || lteASU == 99 || lteASU < 0x0) {
            return (-1000);
        }
        return lteASU - 140;
    }

    public String getQualityText() {
        // Shows "-" for each unknown part, so cqi -1 with timing advance 5 gives "- / 5".
        return (cqi == -1 ? "-" : cqi) + " / " + (timingAdvance != -1 ? timingAdvance : "-");
    }

    public String getPciGroupId() {
        // pci / 3 is an integer division before Math.floor, so PCI 101 gives "33/2", while the
        // default -1 gives "0/-1".
        return (int) Math.floor(pci / 3) + "/" + pci % 3;
    }

    public int dbmToLteAsu(int lteDbm) {
        // -1000 and Integer.MAX_VALUE stay -1000. Values are clamped to ASU 0–97, so -100 gives
        // 40, -150 gives 0 and -30 gives 97.
        if (lteDbm == (-1000) || lteDbm == Integer.MAX_VALUE) {
            lteDbm = (-1000);
        } else if (lteDbm <= -140) {
            lteDbm = 0;
        } else if (lteDbm >= -43) {
            lteDbm = 97;
        } else
            lteDbm = lteDbm + 140;

        return lteDbm;
    }

}
