package com.melrotia.cellinfolite;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoLte;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.SparseIntArray;
import androidx.fragment.app.FragmentActivity;
import app.cellinfo.AppConstants;
import com.google.android.gms.location.LocationRequest;
import com.melrotia.cellinfolite.exit.QuitCallback;
import com.melrotia.cellinfolite.info.CellUpdater;
import java.util.ArrayList;
import java.util.List;
import telephony.state.compat.PhoneListenerCompat;

public class Arxikh extends FragmentActivity
        implements androidx.core.app.ActivityCompat.OnRequestPermissionsResultCallback, SharedPreferences.OnSharedPreferenceChangeListener,
        CellUpdater.CellUpdateListener {

    private static String[] securityTypes = {"No Security", "WPA2-PSK-AES", "WPA/WPA2-PSK-TKIP/AES", "WPA-EAP-TKIP",
            "WPA-EAP-AES", "WPA/WPA2-EAP-TKIP/AES"};
    public static int targetSdkLevel = 29;
    static String settingsGFileName = "settingsg.wi";
    static String settingsMFileName = "settingsm.wi";
    static String settingsPpFileName = "settings.pp";
    static String settingsCiFileName = "settings.ci";
    static String odexName = "odex";

    private LocationManager locationManager;
    public TelephonyManager telephonyManager;
    public PhoneListenerCompat adHelper;
    private WifiManager wifiManager;
    boolean stateFlag;
    private LocationRequest locationRequest;
    int cellCount;
    public String carrierName;
    boolean isCdma;
    int simMode2;
    boolean sim2Active;
    public int baseTime;
    int stateValue;
    int modeValue;
    int simCount;
    int optionValue;
    public boolean showDetails;
    public CellInfoReader primaryCell;
    public CellInfoReader secondaryCell;
    CellLocation cellLocation;
    CellLocation cellLocation2;
    List<NeighboringCellInfo> neighboringCells;
    ArrayList<CellRecord> secondaryCells;
    boolean readyFlag;
    int registeredCount;
    ArrayList<String> identifiers;
    ArrayList<String> cellIdentifiers;
    SparseIntArray cellIdMap;
    int cellIndex;
    int primaryIndex;
    int pendingIndex;
    public int displayMode;
    public ArrayList<SimInfo> simInfos;


    private class ConnectivityCheckTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... x) {

            // Any failure in the VPN check counts as no VPN.
            if (connectivityManager != null) {
                try {
                    hasVpn = ConnectivityUtils.isVpnActive(connectivityManager);
                } catch (Exception ex) {
                    hasVpn = false;
                }

            }
            return null;
        }

    }


    private class ExitListener implements QuitCallback {

        @Override
        public void onDismissed(int value) {

            // Callbacks that arrive while the activity is already finishing are ignored, so
            // finish() is not called twice.
            if (isFinishing()) {
                return;
            }
        }

        @Override
        public void onFinish(int error) {

            if (isFinishing()) {
                return;
            }

            // Finishes first, then shows the warning for the given error code.
            finish();
            showSecurityWarning(error);
        }

        @Override
        public void onExit(int value) {

            if (isFinishing()) {
                return;
            }

            finish();
            System.exit(0);
            statusCodes[17] = 39;
        }
    }

    /**
     * Collects and orders the cell information of the SIM slots.
     */
    private class CellScanTask extends AsyncTask<Void, Void, Void> {

        /**
         * Checks CDMA only for slots with no CellLocation and a non-zero network type. The second
         * slot is checked only when two or more SIMs are present.
         */
        private void updateSimFlags(int simSlots) {

            // Determine the availability of active CDMA connectivity
            if (cellLocation == null && simSlots > 0 && simInfos.get(0).networkType != 0) {
                isCdma = AppConstants.isCdmaNetworkType(simInfos.get(0).networkType);
            }

            // Determine the availability of active CDMA connectivity in dual SIM devices
            if (simCount > 1 && cellLocation2 == null && simSlots > 1 && simInfos.get(1).networkType != 0) {
                sim2Active = AppConstants.isCdmaNetworkType(simInfos.get(1).networkType);
            }
        }

        private void addSimCell(Resources res, CellInfoReader secCell, int cellCount) {

            // Needs a second slot entry; with fewer than two SIM infos nothing is added.
            if (simInfos.size() < 2) {
                return;
            }

            boolean active2 = simInfos.get(1).active;

            if (secCell != null && active2) {

                // Treated as CDMA only when SIM 2 has CDMA connectivity, techCode 6 and slotIndex
                // 1 all hold.
                boolean cdma2 = (sim2Active && simInfos.get(1).techCode == 6 &&  simInfos.get(1).slotIndex == 1);
                CellRecord rec2 = new CellRecord(getResources(), secCell, simInfos.get(1), cellCount, simCount, showDetails);

                // Uses the last identifier index, or 0 when the list is empty, so it never goes to
                // -1.
                int subId = identifiers.size() == 0 ? 0 : identifiers.size() - 1;
                rec2.record = rec2.buildRecord(telephonyManager, null, null, cellCount,
                        rec2.subscriptionId, rec2.lac, rec2.cid, simInfos, identifiers, simCount, subId, cdma2);

                // A second-SIM cell with an identity gets signal values. Otherwise it is added
                // only in mode 1, built from the reader's raw ids.
                if (sim2Active && secCell.identity != null) {
                    rec2.fillSignal(getResources(), secCell.mcc, secCell.mnc, secCell.rssi,
                            secCell.rsrp, secCell.rsrq, secCell, cdma2);
                    secondaryCells.add(rec2);

                    // Display mode 2 also widens the tracked signal range with this record.
                    if (displayMode == 2) {
                        updateSignalRange(rec2, cellCount, null);
                    }
                } else if (simInfos.get(1).mode == 1) {

                    int lac = secCell.lac;
                    int cid = secCell.cid;
                    int pcid = secCell.psc;

                    // Zero, negative, 0x0FFFFFFF and Integer.MAX_VALUE all count as unavailable
                    // and are normalised to -1.
                    if (lac == 0x0FFFFFFF || lac == Integer.MAX_VALUE || lac <= 0) {
                        lac = -1;
                    }
                    if (cid == 0x0FFFFFFF || cid == Integer.MAX_VALUE || cid <= 0) {
                        cid = -1;
                    }
                    if (pcid == 0x0FFFFFFF || pcid == Integer.MAX_VALUE || pcid <= 0) {
                        pcid = -1;
                    }

                    if (adHelper != null && (cid <= 0 || cid >= 0x0FFFFFFF)) {

                        boolean listenFailed = false;
                        try {
                            adHelper.setListenEvents(1);
                        } catch (java.lang.Exception ex) {
                            if (0 != 0) {
                                try {
                                    GsmCellLocation location = (GsmCellLocation) null;
                                    lac = location.getLac();
                                    cid = location.getCid();
                                    pcid = location.getPsc();
                                } catch (java.lang.Exception ex2) {
                                    cid = secCell.cid;
                                    lac = secCell.lac;
                                    pcid = secCell.psc;
                                }
                            }
                            listenFailed = true;
                        }

                        if (!listenFailed) {
                            throw null;
                        }
                    }

                    rec2.fillFromReader(res, secCell, cid, lac, pcid, cdma2);
                    secondaryCells.add(rec2);

                    if (displayMode == 2) {
                        updateSignalRange(rec2, cellCount, null);
                    }
                }
            }
        }

        /**
         * Keeps cellIndex in [0, cellCount). It wraps only on exact equality, so it must start
         * below cellCount.
         */
        void advanceRotation() {

            cellIndex++;

            if (cellIndex == cellCount) {
                cellIndex = 0; // wrap around
            }
        }

        /**
         * Reorders cells in place so the cell to show first sits at index 0, and returns exactly
         * two flags: [rotate, robust]. primaryIndex ends as the position the chosen cell had
         * before the move.
         */
        private ArrayList<Boolean> reorderCells(Resources res, List<CellInfo> cells, final int simSlots) {

            boolean rotate = false;
            boolean robust = true;
            ArrayList<Boolean> booleans = new ArrayList<>();

            final int originalSize = cells.size();
            registeredCount = countRegisteredCells(cells, originalSize);
            primaryIndex = 0;
            pendingIndex = 0;

            boolean advanced, cdma35 = false, multiMode;

            // CellInfo exists only from API 17, so older devices get no reordering and robust is
            // false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // Any simCount other than 1 takes the multi-SIM path. Exactly one SIM takes the
                // single-SIM rules below.
                if (simCount != 1) {

                    // Needs exactly two registered cells, a registered CDMA cell first, and at
                    // least two slot entries.
                    advanced = (isCdma || sim2Active) && originalSize > 1 && registeredCount == 2 &&
                            cells.get(0).getClass().equals(CellInfoCdma.class) && cells.get(0).isRegistered() && simSlots > 1;

                    // Applies only when exactly one SIM is inactive and only the other SIM's
                    // reader is present.
                    if (advanced && ((!simInfos.get(1).active && primaryCell != null && secondaryCell == null)
                            || (!simInfos.get(0).active && primaryCell == null && secondaryCell != null))) {

                        // The search order is fixed: last cell first, then index 1, then index 2
                        // upward. The first registered LTE match wins.
                        if ((cells.get(originalSize - 1).isRegistered() &&
                                cells.get(originalSize - 1).getClass().equals(CellInfoLte.class))) {
                            primaryIndex = originalSize - 1;
                            cdma35 = true;
                        } else {

                            cdma35 = false;

                            if (originalSize > 1 && cells.get(1).isRegistered() &&
                                    cells.get(1).getClass().equals(CellInfoLte.class)) {
                                primaryIndex = 1;
                                cdma35 = true;
                            } else {
                                for (int i = 2; i < originalSize; i++) {
                                    if (cells.get(i).isRegistered() &&
                                            cells.get(i).getClass().equals(CellInfoLte.class)) {
                                        cdma35 = true;
                                        primaryIndex = i;
                                        break;
                                    }
                                }
                            }
                        }

                        // Move the registered LTE cell to the front and the first cell to the end
                        if (cdma35) {
                            CellInfo cdma = cells.get(primaryIndex);
                            cells.remove(primaryIndex);
                            // Worked order for [A(CDMA), B, C, D(LTE)] with primaryIndex 3: remove
                            // D gives [A,B,C], append A gives [A,B,C,A], drop index 0 gives
                            // [B,C,A], then insert D to get [D,B,C,A]. The size never changes.
                            cells.add(cells.get(0));
                            cells.remove(0);
                            cells.add(0, cdma);
                        }
                    }

                    multiMode = simSlots > 1 &&
                            simInfos.get(0).active && simInfos.get(1).active;

                    // With one registered cell and both SIMs active, this decides whether that
                    // cell also belongs to SIM 2 by matching its MNC against both slots.
                    if (registeredCount == 1 && multiMode && cells.get(0).isRegistered() &&
                            primaryCell != null && secondaryCell != null) {

                        int mcc = -1;
                        int mnc = -1;
                        String cid;

                        // Reads the operator from the CellInfo text. The offset 5 skips "mMcc=",
                        // and the later offset 6 skips the space plus a five-character label that
                        // must come next.
                        int dbm = cells.get(0).toString().indexOf("mMcc");
                        int mod;

                        if (dbm != -1) {
                            mod = cells.get(0).toString().indexOf(" ", dbm);
                            cid = cells.get(0).toString().substring(dbm + 5, mod);
                            dbm = cells.get(0).toString().indexOf(" ", mod + 1);
                            String nid = cells.get(0).toString().substring(mod + 6, dbm);

                            // A parse failure leaves -1 in mcc or mnc, so the CellDecoder fallback
                            // below is used if that pair is rejected.
                            try {
                                mcc = Integer.valueOf(cid);
                                mnc = Integer.valueOf(nid);
                            } catch (java.lang.Exception ignored) {
                            }
                        }

                        // A missing "mMcc" marker also sends the lookup to the decoder.
                        if (dbm == -1 || !CellRecord.isValidOperator(mcc, mnc)) {
                            CellDecoder decoder = new CellDecoder(cells.get(0), 1);
                            mcc = decoder.mcc;
                            mnc = decoder.mnc;
                        }

                        if (CellRecord.isValidOperator(mcc, mnc) && simSlots > 1 &&
                                mnc == simInfos.get(1).mnc && mnc == secondaryCell.networkMnc) {
                            if (mnc == simInfos.get(0).mnc || mnc == primaryCell.networkMnc ||
                                    simInfos.get(0).techCode != 5) {
                                if (mnc == simInfos.get(0).mnc && mnc == primaryCell.networkMnc &&
                                        simInfos.get(0).techCode == 5) {

                                    cellIdentifiers.clear();
                                    cellIdMap.clear();

                                    CellRecord rec = new CellRecord(res,
                                            cells.get(0), null, neighboringCells, 0,
                                            telephonyManager, adHelper, simInfos, primaryCell,
                                            secondaryCell, cellLocation, cellLocation2,
                                            cellIdMap, cellIdMap, cellIdMap, carrierName,
                                            cellIdentifiers, 0, false, simMode2 == 1, isCdma,
                                            baseTime, false, showDetails);

                                    // A network code of 0 on either side never counts as a match.
                                    if (rec.networkCode == simInfos.get(1).slotNetworkCode &&
                                            rec.networkCode != 0 && simInfos.get(1).slotNetworkCode != 0) {
                                        rotate = true;
                                        // Duplicates the first cell so it sits at both index 0 and
                                        // index 1. The list grows by one, so originalSize no
                                        // longer matches cells.size().
                                        cells.add(0, cells.get(0));
                                    }

                                }
                            } else {

                                // Same duplication when SIM 1 cannot claim this operator, so the
                                // single registered cell is counted for both slots.
                                cells.add(0, cells.get(0));
                                rotate = true;

                            }
                        }
                    }

                    // Without a duplication, robust reports only whether a registered LTE cell was
                    // moved to the front.
                    if (!rotate) {
                        robust = cdma35;
                    }

                } else {

                    // A single cell, or none, is left as it is and marked not robust.
                    if (originalSize > 1) {
                        if (isCdma) {
                            if (cells.get(0).isRegistered()) {
                                cdma35 = false;
                                if (cells.get(0).getClass().equals(CellInfoCdma.class)) {

                                    if ((cells.get(originalSize - 1).isRegistered() &&
                                            cells.get(originalSize - 1).getClass().equals(CellInfoLte.class))) {
                                        primaryIndex = originalSize - 1;
                                        cdma35 = true;
                                    } else {
                                        if (originalSize > 1 && cells.get(1).isRegistered() &&
                                                cells.get(1).getClass().equals(CellInfoLte.class)) {
                                            primaryIndex = 1;
                                            cdma35 = true;
                                        } else {
                                            for (int y = 2; y < originalSize; y++) {
                                                if (cells.get(y).isRegistered() &&
                                                        cells.get(y).getClass().equals(CellInfoLte.class)) {
                                                    cdma35 = true;
                                                    primaryIndex = y;
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                    if (cdma35) {
                                        CellInfo cdma = cells.get(primaryIndex);
                                        cells.remove(primaryIndex);
                                        cells.add(cells.get(0));
                                        cells.remove(0);
                                        cells.add(0, cdma);
                                    } else {
                                        robust = false;
                                    }
                                } else {
                                    robust = false;
                                }
                            } else {
                                // Move the first registered cell to the front
                                for (CellInfo cell : cells) {
                                    if (cell.isRegistered()) {
                                        cells.remove(primaryIndex);
                                        cells.add(0, cell);
                                        booleans.add(rotate);
                                        booleans.add(robust);
                                        return booleans;
                                    }
                                    primaryIndex++;
                                }

                                robust = false;
                            }
                        } else if (!cells.get(0).isRegistered()) {
                            // Move the first registered cell to the front
                            for (CellInfo cell : cells) {
                                if (cell.isRegistered()) {
                                    cells.remove(primaryIndex);
                                    cells.add(0, cell);
                                    booleans.add(rotate);
                                    booleans.add(robust);
                                    return booleans;
                                }
                                primaryIndex++;
                            }

                            robust = false;
                        } else if (cells.get(0).getClass().equals(CellInfoCdma.class) && originalSize > 1 &&
                                cells.get(1).isRegistered() && cells.get(1).getClass().equals(CellInfoLte.class)) {
                            primaryIndex = 1;
                            swapCells(cells, 0, originalSize - 1);
                        } else {
                            robust = false;
                        }
                    } else {
                        robust = false;
                    }
                }

            } else {
                robust = false;
            }

            booleans.add(rotate);
            booleans.add(robust);
            return booleans;
        }

    }

}
