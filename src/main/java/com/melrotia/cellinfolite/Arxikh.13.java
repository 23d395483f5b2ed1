package com.melrotia.cellinfolite;

import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.telephony.CellInfo;
import android.telephony.SubscriptionManager;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.melrotia.cellinfolite.CollectTask;
import java.util.ArrayList;
import java.util.List;

public class Arxikh extends androidx.fragment.app.FragmentActivity implements androidx.core.app.ActivityCompat.OnRequestPermissionsResultCallback,
        SharedPreferences.OnSharedPreferenceChangeListener, CollectTask.CellUpdateListener {

    private static String[] securityNames = {
            "No Security",
            "WPA2-PSK-AES",
            "WPA/WPA2-PSK-TKIP/AES",
            "WPA-EAP-TKIP",
            "WPA-EAP-AES",
            "WPA/WPA2-EAP-TKIP/AES"
    };
    public static int dataVersion = 29;
    static String gsmSettingsFile = "settingsg.wi";
    static String ppSettingsFile = "settings.pp";
    public boolean mLocationUpdatesActive;
    public boolean mCellUpdatesActive;
    public boolean[] cellFlags;
    /**
     * primarySignal and neighborSignalValues are parallel histories indexed by historyIndex. -1000
     * means no value.
     */
    public int[] signalLevels;
    public Number[] primarySignal;
    public Number[] neighborSignalValues;
    public ext.telephony.compat.PhoneListenerCompat adHelper;
    SubscriptionManager subscriptionManager;
    private WifiManager wifiManager;
    private ConnectivityManager connectivityManager;
    private com.google.android.gms.location.FusedLocationProviderClient locationProvider;
    private LocationSettingsRequest locationSettingsRequest;
    private LocationRequest locationRequest;
    int historyLength;
    public List<CellInfo> cellInfoList;
    int simMode2;
    String cellDetail;
    public int neighbourOffset;
    String signalLabel;
    public int[] signalThresholds;
    public int[] thresholdDefaults;
    String neighbourDetail;
    boolean isActive;
    private SubscriptionManager.OnSubscriptionsChangedListener subscriptionListener;
    ArrayList<CellEntry> servingCells;
    ArrayList<CellEntry> neighbourCells;
    ArrayList<String> cellIds;
    boolean showDetails;
    boolean isRscpNeighbor;
    boolean[] changedFlags;
    int sampleIndex;
    int historyIndex;
    int minSignal;
    int maxSignal;
    public int[] connectedTechCounts;
    public int[] idleTechCounts;
    public CellMarker[] cellMarkers;
    public ArrayList<SimSlot> simInfos;
    long updateCount;
    int refreshCount;

    /**
     * Runs the cell-processing steps off the main thread through AsyncTask.
     */
    private class CellUpdateTask extends AsyncTask<Void, Void, Void> {

        /**
         * Fills one history slot and the detail strings from the serving cell, the first entry in
         * cells. It also updates the per-technology counters and the notification for both SIMs.
         */
        private void processCells(ArrayList<CellRecord> cells, ArrayList<CellRecord> otherCells,
                CellChangeFlags flags, CellChangeFlags otherFlags, int cdmaNeighbourCount, int neighbourCount,
                int displayedCount, int simIndex, boolean rscpNeighbour) {
            historyIndex = sampleIndex;
            // historyIndex follows sampleIndex. Once it runs past the buffer, the history is reset
            // to historyLength before the slot is written.
            if (historyIndex >= primarySignal.length) {
                resetHistory(historyLength);
            }
            // -1000 marks a slot with no reading. The bound recomputation skips it, and the
            // default branch leaves it in place for unknown network types.
            primarySignal[historyIndex] = -1000;
            neighborSignalValues[historyIndex] = -1000;
            CellRecord serving = cells.size() > 0 ? cells.get(0) : null;
            CellRecord otherServing = otherCells.size() > 0 ? otherCells.get(0) : null;
            showServingCell(serving);

            boolean dataConnected;
            boolean counted;
            // If simIndex has no SimSlot entry, this sample is counted as neither connected nor
            // idle.
            if (simInfos.size() > simIndex) {
                dataConnected = simInfos.get(simIndex).dataState == 2;
                // A SIM is left out of the idle count only when its dataState is -1001 and it is
                // also inactive.
                counted = !(simInfos.get(simIndex).dataState == -1001 && !simInfos.get(simIndex).active);
            } else {
                counted = false;
                dataConnected = false;
            }

            // The package check runs only after more than 709 updates, and then only on samples
            // stored at history index 21.
            if (updateCount > 709L && historyIndex == 21) {
                DeviceUtils.checkPackageName(Arxikh.this.getResources(), Arxikh.this.getInstallerPackage(),
                        Arxikh.this.getString(R.string.package_name), Arxikh.this.getPackageName());
            }

            if (serving != null && serving.networkType != null) {
                // A type change clears the RSCP neighbour mode first. Only the UMTS paths turn it
                // back on.
                if (flags.typeChanged) {
                    isRscpNeighbor = false;
                }
                // A mode change on UMTS applies the RSCP setting even when the network type itself
                // did not change.
                if (flags.modeChanged && serving.networkType.equals("UMTS")) {
                    isRscpNeighbor = rscpNeighbour;
                    applyRscpMode();
                }
                switch (serving.networkType) {
                    case "GSM": {
                        isRscpNeighbor = false;
                        if (dataConnected) {
                            // Technology counters are indexed 0 for LTE, 1 for UMTS and 2 for GSM.
                            // CDMA types 4 and 7 go to index 2 and all other nonzero types to
                            // index 1. Type 0 is not counted.
                            connectedTechCounts[2]++;
                        } else if (counted) {
                            idleTechCounts[2]++;
                        }
                        if (flags.typeChanged) {
                            signalLabel = Arxikh.this.getString(R.string.rssi_dbm);
                            signalThresholds = SignalUtils.thresholds(serving.technology, serving.networkTypeCode,
                                    thresholdDefaults);
                        }
                        cellDetail = "LAC: " + serving.lac + " | CID: " + serving.cid;
                        if (neighbourCount == 0) {
                            neighbourDetail = neighbourDetail + Arxikh.this.getString(R.string.no_neighbours);
                        } else {
                            neighbourDetail = "nCID: ";
                            for (int k = 0; k < displayedCount; k++) {
                                // The neighbour loops read cells[neighbourOffset + k], so
                                // neighbourOffset + displayedCount must not exceed cells.size().
                                // Entries of another network type are skipped.
                                int cid = cells.get(neighbourOffset + k).cid;
                                if ("GSM".equals(cells.get(neighbourOffset + k).networkType)) {
                                    // A CID of -1 is shown as n/a rather than as the number.
                                    neighbourDetail = neighbourDetail + (cid == -1 ? "n/a" : String.valueOf(cid));
                                    if (k != displayedCount - 1) {
                                        neighbourDetail = neighbourDetail + " | ";
                                    }
                                }
                            }
                        }
                        primarySignal[historyIndex] = serving.rssi;
                        if (neighbourCount > 0) {
                            // The neighbour chart value always comes from cells[1], whatever
                            // neighbourOffset is, so the first neighbour is expected right after
                            // the serving cell.
                            neighborSignalValues[historyIndex] = cells.get(1).rssi;
                        }
                        break;
                    }
                    case "UMTS": {
                        if (dataConnected) {
                            connectedTechCounts[1]++;
                        } else if (counted) {
                            idleTechCounts[1]++;
                        }
                        if (flags.typeChanged) {
                            signalThresholds = SignalUtils.thresholds(serving.technology, serving.networkTypeCode,
                                    thresholdDefaults);
                            isRscpNeighbor = rscpNeighbour;
                            applyRscpMode();
                        }
                        boolean detailed = showDetails;
                        String psc = serving.psc == -1 ? "n/a" : String.valueOf(serving.psc);
                        // A UCID of -1 or 0 shows as n/a. For example, UCID 123 with RNC 4 and CID
                        // 567 shows as "123 [4/567]".
                        String ucid = serving.ucid != -1 && serving.ucid != 0
                                ? serving.ucid + " [" + serving.rnc + "/" + serving.cid + "]" : "n/a";
                        cellDetail = "UCID: " + ucid + " | PSC: " + psc;
                        if (neighbourCount == 0) {
                            neighbourDetail = neighbourDetail + Arxikh.this.getString(R.string.no_neighbours);
                        } else {
                            neighbourDetail = "nPSC: ";
                            for (int k = 0; k < displayedCount; k++) {
                                if ("UMTS".equals(cells.get(neighbourOffset + k).networkType)) {
                                    neighbourDetail = neighbourDetail + cells.get(neighbourOffset + k).psc;
                                    if (k != displayedCount - 1) {
                                        neighbourDetail = neighbourDetail + " | ";
                                    }
                                }
                            }
                        }
                        primarySignal[historyIndex] = serving.rssi;
                        // In RSCP mode the UMTS neighbour line plots RSCP. Otherwise it plots
                        // RSSI, the same as the serving cell.
                        if (isRscpNeighbor) {
                            if (neighbourCount > 0) {
                                neighborSignalValues[historyIndex] = cells.get(1).rscp;
                            }
                        } else if (neighbourCount > 0) {
                            neighborSignalValues[historyIndex] = cells.get(1).rssi;
                        }
                        break;
                    }
                    case "LTE": {
                        isRscpNeighbor = false;
                        if (dataConnected) {
                            connectedTechCounts[0]++;
                        } else if (counted) {
                            idleTechCounts[0]++;
                        }
                        if (refreshCount > 705) {
                            int index = historyIndex;
                        }
                        if (flags.typeChanged) {
                            signalLabel = Arxikh.this.getString(R.string.rsrp_dbm);
                            signalThresholds = SignalUtils.thresholds(serving.technology, serving.networkTypeCode,
                                    thresholdDefaults);
                        }
                        boolean detailed = showDetails;
                        cellMarkers[0].set(-2, serving.channel, -7, -2, serving.pci);
                        String pci = serving.pci != -1 ? String.valueOf(serving.pci) : "n/a";
                        cellDetail = "TAC: " + serving.tac + ", ECI: " + serving.cid + " | PCI: " + pci;
                        if (neighbourCount == 0) {
                            neighbourDetail = neighbourDetail + Arxikh.this.getString(R.string.no_LTE_neighbours);
                        } else {
                            neighbourDetail = "nPCI: ";
                            for (int k = 0; k < displayedCount; k++) {
                                if ("LTE".equals(cells.get(neighbourOffset + k).networkType)) {
                                    neighbourDetail = neighbourDetail + cells.get(neighbourOffset + k).pci;
                                    if (k != displayedCount - 1) {
                                        neighbourDetail = neighbourDetail + " | ";
                                    }
                                    CellMarker[] markers = cellMarkers;
                                    int offset = neighbourOffset;
                                    // Marker slots line up with the cell list: slot 0 is the
                                    // serving cell and slot neighbourOffset + k is each shown LTE
                                    // neighbour. cellMarkers must be at least that long.
                                    markers[offset + k].set(-5, cells.get(offset + k).channel, -6,
                                            cells.get(neighbourOffset + k).tac, -4);
                                }
                            }
                        }
                        primarySignal[historyIndex] = serving.rsrp;
                        if (neighbourCount > 0) {
                            neighborSignalValues[historyIndex] = cells.get(1).rsrp;
                        }
                        break;
                    }
                    case "CDMA": {
                        isRscpNeighbor = false;
                        int typeCode = serving.networkTypeCode;
                        if (typeCode != 0) {
                            // CDMA and 1xRTT count as 2G, the EVDO types as 3G
                            int tech;
                            if (typeCode != 4 && typeCode != 7) {
                                tech = 1;
                            } else {
                                tech = 2;
                            }
                            if (dataConnected) {
                                connectedTechCounts[tech]++;
                            } else if (counted) {
                                idleTechCounts[tech]++;
                            }
                        }
                        if (flags.typeChanged) {
                            signalLabel = Arxikh.this.getString(R.string.rssi_dbm);
                            signalThresholds = SignalUtils.thresholds(serving.technology, serving.networkTypeCode,
                                    thresholdDefaults);
                        }
                        boolean detailed = showDetails;
                        int bid = serving.bid;
                        cellDetail = "SID: " + serving.sid + ", NID: " + serving.nid + " | BID: "
                                + (bid == -1 ? "-" : String.valueOf(bid));
                        // CDMA decides on cdmaNeighbourCount instead of neighbourCount, both for
                        // the text and for the neighbour chart value.
                        if (cdmaNeighbourCount == 0) {
                            neighbourDetail = neighbourDetail + Arxikh.this.getString(R.string.no_neighbours);
                        } else {
                            neighbourDetail = "nBID: ";
                            for (int k = 0; k < displayedCount; k++) {
                                if ("CDMA".equals(cells.get(neighbourOffset + k).networkType)) {
                                    neighbourDetail = neighbourDetail + cells.get(neighbourOffset + k).bid;
                                    if (k != displayedCount - 1) {
                                        neighbourDetail = neighbourDetail + " | ";
                                    }
                                }
                            }
                        }
                        primarySignal[historyIndex] = serving.rssi;
                        if (cdmaNeighbourCount > 0) {
                            neighborSignalValues[historyIndex] = cells.get(1).rssi;
                        }
                        break;
                    }
                    case "LTECDMA": {
                        isRscpNeighbor = false;
                        if (dataConnected) {
                            connectedTechCounts[0]++;
                        } else if (counted) {
                            idleTechCounts[0]++;
                        }
                        if (refreshCount > 691) {
                            int index = historyIndex;
                        }
                        if (flags.typeChanged) {
                            signalLabel = Arxikh.this.getString(R.string.rsrp_dbm);
                            signalThresholds = SignalUtils.thresholds(serving.technology, serving.networkTypeCode,
                                    thresholdDefaults);
                        }
                        boolean detailed = showDetails;
                        cellDetail = "SID: " + serving.sid + ", NID: " + serving.nid + " | BID: " + serving.bid;
                        if (neighbourCount == 0) {
                            neighbourDetail = neighbourDetail + Arxikh.this.getString(R.string.no_LTE_neighbours);
                        } else {
                            neighbourDetail = "nBID: ";
                            for (int k = 0; k < displayedCount; k++) {
                                if ("LTECDMA".equals(cells.get(neighbourOffset + k).networkType)) {
                                    neighbourDetail = neighbourDetail + cells.get(neighbourOffset + k).bid;
                                    if (k != displayedCount - 1) {
                                        neighbourDetail = neighbourDetail + " | ";
                                    }
                                }
                            }
                        }
                        primarySignal[historyIndex] = serving.rsrp;
                        if (neighbourCount > 0) {
                            neighborSignalValues[historyIndex] = cells.get(1).rsrp;
                        }
                        break;
                    }
                    default: {
                        primarySignal[historyIndex] = -1000;
                        neighborSignalValues[historyIndex] = -1000;
                        signalThresholds = SignalUtils.thresholds(serving.technology, serving.networkTypeCode,
                                thresholdDefaults);
                        break;
                    }
                }
            }
            // Charts, the cell list and the notification are refreshed even when there is no
            // serving cell or no network type.
            refreshCharts();
            Arxikh.this.showCells(cells);
            Arxikh.this.updateNotification(serving, flags.cellChanged, flags.registered, flags.typeChanged,
                    otherServing, otherFlags.cellChanged, otherFlags.registered, otherFlags.typeChanged, false);
            // changedFlags[1] is set when the cell changed on either SIM. It is never cleared
            // here.
            if (flags.cellChanged || otherFlags.cellChanged) {
                changedFlags[1] = true;
            }
        }

        boolean shouldSkip(List<CellInfo> list) {
            // Skips the update for a null or empty list, or when simMode2 is 2.
            return list == null || list.size() <= 0 || simMode2 == 2;
        }

        /**
         * Widens minSignal and maxSignal with the cell's reading of the given signal type.
         * Readings outside the accepted range for that type are ignored. Mode 0 also periodically
         * rebuilds the bounds from the stored history.
         */
        public void updateSignalBounds(CellRecord cell, int mode, String signalType) {
            if (signalType == null) {
                // A null signalType falls back to the cell's own type. If that is null too,
                // nothing changes.
                signalType = cell.signalType;
            }
            if (signalType == null) {
                return;
            }
            int value;
            switch (signalType) {
                case "RSSI":
                    value = cell.rssi;
                    // The RSSI range is -113 to -51 inclusive. CDMA RSSI has only a lower limit of
                    // -105.
                    if (value < -113 || value > -51) {
                        return;
                    }
                    break;
                case "RSSIcdma":
                    value = cell.rssi;
                    if (value < -105) {
                        return;
                    }
                    break;
                case "RSCP":
                    if (!SignalUtils.isValidRscp(cell.rscp)) {
                        return;
                    }
                    value = cell.rscp;
                    break;
                case "RSRP":
                    value = cell.rsrp;
                    // The RSRP range is -140 to -44 inclusive.
                    if (value < -140 || value > -44) {
                        return;
                    }
                    break;
                default:
                    // Unknown types are treated as RSSI with the same -113 to -51 range.
                    if (cell.rssi < -113 | cell.rssi > -51) {
                        return;
                    }
                    value = cell.rssi;
                    break;
            }
            if (value > maxSignal) {
                maxSignal = value;
            }
            if (value < minSignal) {
                minSignal = value;
            }

            // Every few samples the bounds are recomputed from the stored history
            if (mode == 0) {
                int index = historyIndex;
                // historyLength / 2 - 3 is the divisor, so historyLength must not be 6 or 7, where
                // integer division makes it 0 and the modulo throws. With historyLength 60 the
                // bounds are recomputed every 27 samples.
                if (index > 0 && index % (historyLength / 2 - 3) == 0) {
                    int max = -1000;
                    int min = 1000;
                    for (int k = primarySignal.length - 1; k >= 0; k--) {
                        if (primarySignal[k] != null && primarySignal[k].intValue() != -1000) {
                            if (primarySignal[k].intValue() > max) {
                                max = primarySignal[k].intValue();
                            }
                            if (primarySignal[k].intValue() < min) {
                                min = primarySignal[k].intValue();
                            }
                        }
                        // Both histories feed the maximum. The minimum comes from the primary
                        // history in this loop and from the neighbour history in the next one.
                        if (neighborSignalValues[k] != null && neighborSignalValues[k].intValue() != -1000
                                && neighborSignalValues[k].intValue() > max) {
                            max = neighborSignalValues[k].intValue();
                        }
                    }
                    if (max != -1000) {
                        maxSignal = max;
                    }
                    for (int k = neighborSignalValues.length - 1; k >= 0; k--) {
                        if (neighborSignalValues[k] != null && neighborSignalValues[k].intValue() != -1000
                                && neighborSignalValues[k].intValue() < min) {
                            min = neighborSignalValues[k].intValue();
                        }
                    }
                    // The recomputed minimum only ever raises minSignal, while the recomputed
                    // maximum replaces maxSignal outright, so stale highs can drop but stale lows
                    // linger until a higher history minimum is found.
                    if (min != 1000 && min > minSignal) {
                        minSignal = min;
                    }
                }
            }
            int lowest = minSignal;
            // Equal bounds are spread by one on each side so the chart range is never zero. For
            // example, -80 and -80 become -81 and -79.
            if (lowest == maxSignal) {
                maxSignal = lowest + 1;
                minSignal = lowest - 1;
            }
        }
    }
}
