/*
 * A WorkManager job that polls cell and signal data and reschedules itself as a one-time request
 * with a delay, for as long as the static enabled flag is set. A run does one of two things. It
 * may clear the subscription cache and restart the collector when subscriptions changed, no cell
 * info is cached, or unknown IDs are present. Otherwise it reads subscriber data, reorders and
 * processes the cells, and rotates the history logs and state diffs. It then writes the
 * serving-cell texts, a ring slot of two chart series, counters and the chart axis step, and posts
 * a notification and EventBus events. All results go into the shared SignalMonitor and
 * CellInfoManager singletons. Within collectCells, updateCellLists must come before
 * updateServingCells because it builds the diffs passed in.
 */
package com.melrotia.cellinfolite.worker;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import events.UpdateDataEvent;
import events.UpdateFragmentsEvent;

import org.greenrobot.eventbus.EventBus;

import com.pelmelix.sdk.vo.MNSIDataForSubscriber;
import com.pelmelix.sdk.vo.MobileNetworkSignalInfo;
import com.melrotia.cellinfolite.R;
import com.melrotia.cellinfolite.app.Global1;
import com.melrotia.cellinfolite.utility.CellInfoCollector;
import com.melrotia.cellinfolite.utility.CellInfoHelper;
import com.melrotia.cellinfolite.utility.NotificationHelper;

import app.location.model.LocationSnapshot;
import app.location.model.SignalMonitor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.cellinfo.AppConstants;
import app.cellinfo.CellInfoUtils;
import app.cellinfo.CellLog;
import app.cellinfo.CellSequencer;
import app.cellinfo.CellSignalInfo;
import app.cellinfo.NeighborCell;
import app.cellinfo.ServingCell;
import app.cellinfo.SignalLevels;
import app.cellinfo.StateDiff;
import app.cellinfo.TelephonyInfo;

import app.monitor2.CellInfoManager;

/**
 * Each run reads and writes the process-wide SignalMonitor and CellInfoManager singletons, so what
 * it computes stays there for the UI and for the next run.
 */
public class CellsInformationWorker extends Worker {
    Context context;
    OneTimeWorkRequest workRequest;
    /**
     * Static, so one value is shared by every worker instance in the process. This class only
     * reads it, in prepareAndSchedule.
     */
    public static boolean enabled = false;
    SignalMonitor state = SignalMonitor.getInstance();
    CellInfoManager storage = CellInfoManager.getInstance();
    CellInfoHelper cellHelper = new CellInfoHelper();

    public CellsInformationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;

    }

    /**
     * Refreshes the raw inputs that collectCells later reads. A slot without subscriber data keeps
     * its previous cell location. The cellsA list always gets replaced, from the helper below API
     * 29 or from the collector's readings from API 29 on.
     */
    private void updateSubscriberData() {
        // API level 29 is Q, so this test and the one further down split at the same version.
        if (Build.VERSION.SDK_INT >= 29)
            AppConstants.requestCellInfoUpdate(getApplicationContext());

        CellInfoCollector cic = CellInfoCollector.getInstance(getApplicationContext());

        MNSIDataForSubscriber localMobileNetworkSignalInfo1 = state.getDataForSubscriber(getApplicationContext(), 0);
        if (null != localMobileNetworkSignalInfo1) {
            state.setCellLocation(0, cellHelper.getCellLocation2(localMobileNetworkSignalInfo1));
        }

        MNSIDataForSubscriber localMobileNetworkSignalInfo2 = state.getDataForSubscriber(getApplicationContext(), 1);
        if (null != localMobileNetworkSignalInfo2) {
            state.setCellLocation(1, cellHelper.getSecondCellLocation(localMobileNetworkSignalInfo2));
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            state.setCellsA(cellHelper.getAllCellInfos());
        else
            state.setCellsA(cic.getAllCellReadings());

    }

    /**
     * updates the current serving cells.
     */
    public void updateServingCells(Context context, List<CellSignalInfo> valA, List<CellSignalInfo> valB, StateDiff types, StateDiff bands, int pri1, int pri2, int slot, boolean has_alt) {
        // cellA and cellB are the first entries of valA and valB, or null for an empty list.
        // Entries of valA after index 0 are read as neighbours, starting at state.pollCount, which
        // collectCells sets to 1. pri1 or pri2 (depending on technology) decides whether
        // neighbours are listed, and slot bounds the neighbour loop.
        CellSignalInfo cellA = null;
        CellSignalInfo cellB = null;

        // the write position follows the ring index
        if ((state.lastSim = state.pending) >= state.seriesValuesA.length)
            storage.initSeries(state.dataState);

        // lastSim was just copied from the ring index, and the series were rebuilt from dataState
        // if that index lay beyond their length. The slot is preset to -1000 in both series, so a
        // run with no serving cell, a null technology or an unmatched one leaves -1000 there.
        state.seriesValuesA[state.lastSim] = -1000;
        state.seriesValuesB[state.lastSim] = -1000;

        if (valA.size() > 0) cellA = valA.get(0);
        if (valB.size() > 0) cellB = valB.get(0);
        if (cellA != null) {
            // updateServingLabel resets neighbourText first ("", or null for a scanned cell). The
            // "no neighbours" text below then replaces it.
            updateServingLabel(cellA.simSlot, cellA);
        }
        // A slot whose data state is 2 counts into countsA. Any other known state (not -1001), or
        // another phone type, counts into countsB. Without TelephonyInfo neither counter moves.
        boolean isDataSlot = false;
        boolean isSelectedSlot = false;

        if (cellA != null) {
            TelephonyInfo info = state.getCellInfoById(cellA.simSlot);
            if (info != null) {
                isDataSlot = (info.dataState == 2);
                isSelectedSlot = (info.dataState != -1001 || info.isOtherPhoneType);
            }
        }
        // A null technology skips the whole switch, so counters, texts and thresholds keep their
        // old values. A frequency change clears testFlag first, and a UMTS cell whose ssid changed
        // takes has_alt and refreshes the unit label at once.
        if (cellA != null && cellA.technology != null) {
            if (types.frequencyChanged) state.testFlag = false;
            if (types.ssidChanged && cellA.technology.equals("UMTS")) {
                state.testFlag = has_alt;
                updateRssiLabel(context);
            }

            switch (cellA.technology) {
                // GSM counts under index 0. The unit label and thresholds are only reset on a
                // frequency change, so otherwise they persist from earlier runs.
                case "GSM":

                    state.testFlag = false;

                    if (isDataSlot) ++state.countsA[0];
                    else if (isSelectedSlot) ++state.countsB[0];
                    if (types.frequencyChanged) {
                        state.unitLabel = context.getString(R.string.rssi_dbm);
                        state.cellCountsA = SignalLevels.pickThresholds(cellA.techCode, cellA.networkType, state.cellCountsB);
                    }

                    state.cellText = "LAC: " + cellA.lac + " | CID: " + cellA.cid;
                    // Only neighbours of the same technology are appended, and a cid of -1 shows
                    // as n/a. Example: pollCount 1, slot 2, neighbour cids 101 and -1 give "nCID:
                    // 101 | n/a".
                    if (pri2 == 0) {
                        state.neighbourText = context.getString(R.string.no_neighbours);
                    } else {
                        state.neighbourText = "nCID: ";
                        for (int j = 0; j < slot; j++) {
                            long cidVal = valA.get(state.pollCount + j).cid;
                            if ("GSM".equals(valA.get(state.pollCount + j).technology)) {
                                state.neighbourText += (cidVal == -1) ? "n/a" : cidVal;
                                if (j != slot - 1) {
                                    state.neighbourText += " | ";
                                }
                            }
                        }
                    }

                    // Series A holds the serving cell's signal. Series B always takes entry 1 of
                    // valA, the first neighbour, and not the entry at pollCount.
                    state.seriesValuesA[state.lastSim] = cellA.signalDbm;
                    if (pri2 > 0) {
                        state.seriesValuesB[state.lastSim] = valA.get(1).signalDbm;
                    }
                    break;


                case "CDMA":

                    state.testFlag = false;

                    // An unknown network type is not counted at all. CDMA and 1xRTT count under
                    // index 0, and any other CDMA-family type under index 2.
                    if (cellA.networkType != TelephonyManager.NETWORK_TYPE_UNKNOWN) {
                        int countIndex = (cellA.networkType == TelephonyManager.NETWORK_TYPE_CDMA
                                || cellA.networkType == TelephonyManager.NETWORK_TYPE_1xRTT) ? 0 : 2;
                        if (isDataSlot) ++state.countsA[countIndex];
                        else if (isSelectedSlot) ++state.countsB[countIndex];
                    }
                    if (types.frequencyChanged) {
                        state.unitLabel = context.getString(R.string.rssi_dbm);
                        state.cellCountsA = SignalLevels.pickThresholds(cellA.techCode, cellA.networkType, state.cellCountsB);
                    }

                    // A base station id of -1 is shown as "-".
                    state.cellText = "SID: " + cellA.systemId + ", NID: " + cellA.networkId
                            + " | BID: " + ((cellA.baseStationId == -1) ? "-" : cellA.baseStationId);
                    // CDMA checks pri1, both for the neighbour text and for series B, while the
                    // other branches check pri2.
                    if (pri1 == 0) {
                        state.neighbourText = context.getString(R.string.no_neighbours);
                    } else {
                        state.neighbourText = "nBID: ";
                        for (int j = 0; j < slot; j++) {
                            if ("CDMA".equals(valA.get(state.pollCount + j).technology)) {
                                state.neighbourText += valA.get(state.pollCount + j).baseStationId;
                                if (j != slot - 1) {
                                    state.neighbourText += " | ";
                                }
                            }
                        }
                    }

                    state.seriesValuesA[state.lastSim] = cellA.signalDbm;
                    if (pri1 > 0) {
                        state.seriesValuesB[state.lastSim] = valA.get(1).signalDbm;
                    }
                    break;


                case "UMTS":

                    // UMTS counts under index 1 and is the only branch that does not clear
                    // testFlag. The flag keeps whatever the checks above or the frequency-change
                    // block set.
                    if (isDataSlot) ++state.countsA[1];
                    else if (isSelectedSlot) ++state.countsB[1];
                    // On a frequency change the unit label comes from updateRssiLabel and not from
                    // a fixed string, so it follows the new testFlag.
                    if (types.frequencyChanged) {
                        state.cellCountsA = SignalLevels.pickThresholds(cellA.techCode, cellA.networkType, state.cellCountsB);

                        state.testFlag = has_alt;
                        updateRssiLabel(context);
                    }

                    // A PSC of -1 shows as n/a.
                    String pscVal = cellA.psc == -1 ? "n/a" : String.valueOf(cellA.psc);
                    // A longCid of -1 or 0 shows as n/a. Otherwise it is printed with rncId and
                    // cid, for example longCid 300, rncId 4, cid 5 gives "300 [4/5]".
                    String ucidVal = (cellA.longCid == -1 || cellA.longCid == 0) ? "n/a" : cellA.longCid + " [" + cellA.rncId + "/" + cellA.cid + "]";
                    state.cellText = "UCID: " + ucidVal + " | PSC: " + pscVal;
                    if (pri2 == 0) {
                        state.neighbourText = context.getString(R.string.no_neighbours);
                    } else {
                        state.neighbourText = "nPSC: ";
                        for (int j = 0; j < slot; j++) {
                            // Unlike GSM and CDMA, this loop checks that the index lies inside
                            // valA before reading it.
                            if (state.pollCount + j < valA.size() && "UMTS".equals(valA.get(state.pollCount + j).technology)) {
                                state.neighbourText += valA.get(state.pollCount + j).psc;
                                if (j != slot - 1) {
                                    state.neighbourText += " | ";
                                }
                            }
                        }
                    }

                    state.seriesValuesA[state.lastSim] = cellA.signalDbm;
                    // With testFlag set, series B holds the neighbour's RSCP instead of its signal
                    // dBm, which matches the combined label chosen in updateRssiLabel.
                    if (state.testFlag) {
                        if (pri2 > 0) {
                            state.seriesValuesB[state.lastSim] = valA.get(1).rscp;
                        }
                    } else {
                        if (pri2 > 0) {
                            state.seriesValuesB[state.lastSim] = valA.get(1).signalDbm;
                        }
                    }
                    break;


                case "LTE":

                    state.testFlag = false;

                    // LTE counts under index 3 when isSimConnected holds for the slot, and under
                    // index 2 otherwise. The same check makes updateServingLabel show "5G(NSA)",
                    // so such cells count alongside 5G(SA).
                    int slot1 = state.isSimConnected(getApplicationContext(), cellA.simSlot) ? 3 : 2;
                    if (isDataSlot) ++state.countsA[slot1];
                    else if (isSelectedSlot) ++state.countsB[slot1];
                    if (types.frequencyChanged) {
                        state.unitLabel = context.getString(R.string.rsrp_dbm);
                        state.cellCountsA = SignalLevels.pickThresholds(cellA.techCode, cellA.networkType, state.cellCountsB);
                    }
                    // cells[0] gets the serving eNB id (cast to int) and PCI. Each LTE neighbour
                    // fills cells[pollCount + j] in the loop below. The negative constants are
                    // passed as they stand.
                    state.cells[0].setValues(-2, (int) cellA.enbId, -7, -2, cellA.pci);

                    String pciValue = (cellA.pci != -1) ? String.valueOf(cellA.pci) : "n/a";
                    state.cellText = "TAC: " + cellA.summaryArea + ", ECI: " + cellA.cid + " | PCI: " + pciValue;
                    if (pri2 == 0) {
                        state.neighbourText = context.getString(R.string.no_LTE_neighbours);
                    } else {
                        state.neighbourText = "nPCI: ";
                        for (int j = 0; j < slot; j++) {
                            if (state.pollCount + j < valA.size() && "LTE".equals(valA.get(state.pollCount + j).technology)) {
                                state.neighbourText += valA.get(state.pollCount + j).pci;
                                if (j != slot - 1) {
                                    state.neighbourText += " | ";
                                }
                                state.cells[state.pollCount + j].setValues(-5, (int) valA.get(state.pollCount + j).enbId, -6, valA.get(state.pollCount + j).summaryArea, -4);
                            }
                        }
                    }

                    // LTE series use RSRP rather than signal dBm.
                    state.seriesValuesA[state.lastSim] = cellA.rsrp;
                    if (pri2 > 0) {
                        state.seriesValuesB[state.lastSim] = valA.get(1).rsrp;
                    }
                    break;


                case "5G(SA)":

                    state.testFlag = false;

                    // 5G(SA) counts under index 3 and plots SS-RSRP in both series.
                    if (isDataSlot) ++state.countsA[3];
                    else if (isSelectedSlot) ++state.countsB[3];
                    if (types.frequencyChanged) {
                        state.unitLabel = context.getString(R.string.ssrsrp_dbm);
                        state.cellCountsA = SignalLevels.pickThresholds(cellA.techCode, cellA.networkType, state.cellCountsB);
                    }

                    pciValue = (cellA.pci != -1) ? String.valueOf(cellA.pci) : "n/a";
                    state.cellText = "TAC: " + cellA.summaryArea + ", NCI " + cellA.cid + " | PCI: " + pciValue;
                    if (pri2 == 0) {
                        state.neighbourText = context.getString(R.string.no_neighbours);
                    } else {
                        state.neighbourText = "nPCI: ";
                        for (int j = 0; j < slot; j++) {
                            if ("5G(SA)".equals(valA.get(state.pollCount + j).technology)) {
                                state.neighbourText += valA.get(state.pollCount + j).pci;
                                if (j != slot - 1) {
                                    state.neighbourText += " | ";
                                }
                            }
                        }
                    }

                    state.seriesValuesA[state.lastSim] = cellA.nrSsRsrp;
                    if (pri2 > 0) {
                        state.seriesValuesB[state.lastSim] = valA.get(1).nrSsRsrp;
                    }
                    break;


                case "LTECDMA":

                    state.testFlag = false;

                    // LTECDMA counts under index 2 and plots RSRP. The base station id is printed
                    // raw, without the "-" substitution used for CDMA.
                    if (isDataSlot) ++state.countsA[2];
                    else if (isSelectedSlot) ++state.countsB[2];
                    if (types.frequencyChanged) {
                        state.unitLabel = context.getString(R.string.rsrp_dbm);
                        state.cellCountsA = SignalLevels.pickThresholds(cellA.techCode, cellA.networkType, state.cellCountsB);
                    }

                    state.cellText = "SID: " + cellA.systemId + ", NID: " + cellA.networkId + " | BID: " + cellA.baseStationId;
                    if (pri2 == 0) {
                        state.neighbourText = context.getString(R.string.no_LTE_neighbours);
                    } else {
                        state.neighbourText = "nBID: ";
                        for (int j = 0; j < slot; j++) {
                            if ("LTECDMA".equals(valA.get(state.pollCount + j).technology)) {
                                state.neighbourText += valA.get(state.pollCount + j).baseStationId;
                                if (j != slot - 1) {
                                    state.neighbourText += " | ";
                                }
                            }
                        }
                    }

                    state.seriesValuesA[state.lastSim] = cellA.rsrp;
                    if (pri2 > 0) {
                        state.seriesValuesB[state.lastSim] = valA.get(1).rsrp;
                    }
                    break;


                // For any other technology, thresholds are refreshed on every run, whatever the
                // diffs say. The texts set by updateServingLabel are kept.
                default:

                    state.seriesValuesA[state.lastSim] = -1000;
                    state.seriesValuesB[state.lastSim] = -1000;
                    state.cellCountsA = SignalLevels.pickThresholds(cellA.techCode, cellA.networkType, state.cellCountsB);
                    break;
            }
        }

        // The ring index moves only after this run's slot is written, so the next run writes the
        // following slot.
        advanceRingIndex();
        storage.updateChartSeries(valA);

        // Both SIMs' diffs go to the notification, so it reflects changes on either slot.
        new NotificationHelper().updateSignalNotification(context, cellA, types.channelChanged, types.capabilitiesChanged
                , types.frequencyChanged, cellB, bands.channelChanged, bands.capabilitiesChanged
                , bands.frequencyChanged, false);

        // Data views are told to refresh only when the channel changed on either SIM.
        if ((types.channelChanged) || (bands.channelChanged)) {
            EventBus.getDefault().post(new UpdateDataEvent(3));
        }
    }

    /**
     * Updates the last and previous cell logs of both SIMs.
     */
    public void updateCellLists(List<CellSignalInfo> primary, List<CellSignalInfo> secondary) {

        // Rotates the logs: the previous lastCell becomes peakCell and a new one is built, so the
        // StateDiff always compares the previous poll with the current one. An empty list yields a
        // CellLog(true) and adds no history entry. The second SIM is handled only when more than
        // one SIM is counted. Otherwise secondaryStateDiff keeps its value from an earlier run.
        int ver = Build.VERSION.SDK_INT;
        String time = CellInfoUtils.getCurrentDateTime();
        // One timestamp and location are shared by the live log and the history entry, so both
        // describe the same poll.
        LocationSnapshot loc = new LocationSnapshot(null);

        if (primary.size() > 0) {
            state.peakCell = state.lastCell;
            state.lastCell = new CellLog(primary, state.currentPattern, loc, 50, ver, time);
            addHistoryEntry(primary, state.primaryCellLogs, loc, 50, ver, time);

            state.primaryStateDiff = new StateDiff(state.peakCell, state.lastCell);
        } else {
            state.peakCell = state.lastCell;
            state.lastCell = new CellLog(true);
            state.primaryStateDiff = new StateDiff(state.peakCell, state.lastCell);
        }

        if (state.getSimCount(getApplicationContext()) > 1) {
            if (secondary.size() > 0) {
                state.currentCell = state.neighborCell;
                state.neighborCell = new CellLog(secondary, state.currentPattern, loc, 50, ver, time);
                addHistoryEntry(secondary, state.secondaryCellLogs, loc, 50, ver, time);
                state.secondaryStateDiff = new StateDiff(state.currentCell, state.neighborCell);
            } else {
                state.currentCell = state.neighborCell;
                state.neighborCell = new CellLog(true);
                state.secondaryStateDiff = new StateDiff(state.currentCell, state.neighborCell);
            }
        }

    }

    /**
     * Add current cell info. to history list
     */
    public void addHistoryEntry(List<CellSignalInfo> cellList, ArrayList<CellLog> cellLog, LocationSnapshot status, int servingRssi, int version, String dateTime) {
        // Builds a separate CellLog from the same inputs, appends it and trims the list. For
        // example, with scanInterval 50, a 51st entry causes the oldest one, at index 0, to be
        // dropped.
        CellLog source = new CellLog(cellList, state.currentPattern, status, servingRssi, version, dateTime);
        cellLog.add(source);
        trimHistory(cellLog);
    }

    /**
     * Restricts the number of entries kept in the history list.
     */
    public void trimHistory(ArrayList<CellLog> pointList) {
        while (pointList.size() > state.scanInterval) pointList.remove(0);
    }

    /**
     * Collects one poll and schedules the next one under "cell_info" (prepareAndSchedule).
     * Clearing the static enabled flag stops the chain at the next run.
     */
    @Override
    @NonNull
    public ListenableWorker.Result doWork() {
        // Every outcome is reported as success, so WorkManager never retries a run.
        return prepareAndSchedule();
    }

    /**
     * The delay is maxInterval while a session is active and minInterval otherwise. A refresh run
     * collects nothing, and the successor queued at the end does the collecting. A successor is
     * queued on both paths, but not when enabled is false.
     */
    public Result prepareAndSchedule() {
        if (enabled) {
            int latestPollCountInterval = state.maxInterval;
            if (!state.sessionActive) {
                latestPollCountInterval = state.minInterval;
            }

            // Any one of these conditions forces a subscription refresh instead of a poll.
            if (state.isSubscriptionChanged(context)
                    || (state.getCellInfoCount() == 0)
                    || state.hasUnknownCellIds()
            ) {

                state.resetSubscriptionCache();
                storage.refreshSubscriptions(context);

                CellInfoCollector cic = CellInfoCollector.getInstance(getApplicationContext());
                cic.restart();

            } else {
                updateSubscriberData();
                collectCells();

            }

            // The delay is given in milliseconds.
            workRequest = new OneTimeWorkRequest.Builder(CellsInformationWorker.class)
                    .setInitialDelay(latestPollCountInterval, TimeUnit.MILLISECONDS)
                    .build();

            // The id of the successor request is stored in shared state.
            state.sessionId = workRequest.getId();
            // Appended behind the running request, so this run isn't cancelled by its successor.
            WorkManager.getInstance(getApplicationContext())
                    .enqueueUniqueWork("cell_info", ExistingWorkPolicy.APPEND_OR_REPLACE, workRequest);

            return Result.success();
        } else
            return Result.success();
    }

    /**
     * Collects the current cell information and refreshes the shared state and views.
     */
    public void collectCells() {
        // The name stands as it is. The value comes from isListEmptyOrSingle on the processed list
        // and is passed on as has_alt, which decides testFlag for UMTS cells.
        boolean hasFiftyPercentDifference = false;

        // The count is read before processing, so the sequencer sees the previous total.
        int clientCellInfoCount = state.getCellInfoCount();

        List<MobileNetworkSignalInfo> list = CellInfoCollector.buildSignalInfoList(context, state.getCellsA());

        if (list.size() > 0) {
            state.simReady = cellHelper.isValidSignal(list.get(0));
        } else {
            state.simReady = false;
        }

        cellHelper.updateCellTypes();

        // These indices are reset before processCells and are read afterwards as neighbour counts
        // and loop bounds. pollCount 1 makes index 0 of each list the serving cell.
        state.pollCount = 1;
        state.errorCount = 1;
        state.primaryIndex = 0;
        state.secondaryIndex = 0;
        state.signalRank = 0;
        state.bandCount = 0;

        state.resetLimits();
        state.sessionNames.clear();

        // prevSlot is the ring slot written on the previous run. alarmFlag is set on every
        // workerCount-th slot, for example workerCount 5 and lastSim 4 gives (5 % 5) == 0. Both
        // workerCount and retryLimit must be nonzero, or % throws ArithmeticException.
        int prevSlot = state.lastSim;
        state.alarmFlag = ((prevSlot + 1) % state.workerCount) == 0;
        state.historyFlag = ((prevSlot + 1) % state.retryLimit) == 0;

        CellSequencer sequencer = new CellSequencer(state.getCellsA()
                , clientCellInfoCount, state.lowSignalFlag, 1);

        // When reorderCells returns null, processing falls back to the unordered cellsA list.
        state.setCellsB(cellHelper.reorderCells(state.getCellsA(), sequencer));
        if (null == state.getCellsB()) {
            cellHelper.processCells(getApplicationContext(), state.getCellsA(), sequencer);
            hasFiftyPercentDifference = storage.isListEmptyOrSingle(state.getCellsA());
        } else {
            cellHelper.processCells(getApplicationContext(), state.getCellsB(), sequencer);
            hasFiftyPercentDifference = storage.isListEmptyOrSingle(state.getCellsB());
        }
        storage.updateSlotMapping(getApplicationContext(), state.sampleCount);

        // Must come before updateServingCells, which receives the diffs built here.
        updateCellLists(state.getPrimaryList(context), state.getSecondaryList(context));

        // Clamps the number of neighbours listed. For example, tertiaryIndex 6 and signalRank 3
        // give 3.
        state.cellIndex = Math.min(state.tertiaryIndex, state.signalRank);
        state.levelIndex = Math.min(state.tertiaryIndex, state.bandCount);

        // With firstSim 1, the primary list is shown with its own diff and indices. Otherwise the
        // roles swap and the secondary indices are used.
        if (state.firstSim == 1) {
            updateServingCells(getApplicationContext(), state.getPrimaryList(context), state.getSecondaryList(context)
                    , state.primaryStateDiff, state.secondaryStateDiff, state.primaryIndex, state.signalRank, state.cellIndex, hasFiftyPercentDifference);
        } else {
            updateServingCells(getApplicationContext(), state.getSecondaryList(context), state.getPrimaryList(context)
                    , state.secondaryStateDiff, state.primaryStateDiff, state.secondaryIndex, state.bandCount, state.levelIndex, hasFiftyPercentDifference);
        }


        state.eventCount += 1;
        state.eventMillis += 1;

        // Runs before maxValue and minValue take the new limits, because it compares the limits
        // with their values from the previous run.
        adjustWindowStep();

        state.maxValue = state.maxLimit;
        state.minValue = state.minLimit;

        // Fragments are told to refresh before the cell cards are posted.
        EventBus.getDefault().post(new UpdateFragmentsEvent());

        postCellCards();


    }

    /**
     * Sets the operator label of the serving cell.
     *
     * @param type SIM slot of the cell
     * @param cell serving cell
     */
    public void updateServingLabel(int type, CellSignalInfo cell) {
        // When the cell is not scanned, the label is "5G(NSA)" if isSimConnected holds, else
        // "LTE+" if the SIM is data-only, else the cell's own displayName. For example, "LTE+ - "
        // is followed by the operator name. A scanned cell or a null cell leaves operatorName as
        // "--" and nulls the texts. Only a null cell also clears unitLabel.
        if (cell != null) {
            state.neighbourText = "";
            String cellLabel = cell.displayName;

            if (cell.scanned) {
                state.operatorName = "--";
                state.cellText = null;
                state.neighbourText = null;
            } else {
                if (state.isSimConnected(getApplicationContext(), type))
                    cellLabel = "5G(NSA)";
                else if (state.isSimDataOnly(getApplicationContext(), type))
                    cellLabel = "LTE+";
                state.operatorName = cellLabel + " - " + cell.operatorName;
            }
        } else {
            state.operatorName = "--";
            state.cellText = null;
            state.neighbourText = null;
            state.unitLabel = null;
        }
    }

    /**
     * Only runs when the limits changed. It picks at most 8 axis points (byteCount) and an integer
     * step (mode), then lowers maxLimit so the range is an exact multiple of the step. Example:
     * minLimit -50, maxLimit -110 gives 60/7 = 8.57, rounded up to 9, so maxLimit becomes -50 -
     * 7*9 = -113.
     */
    public void adjustWindowStep() {
        if (state.maxLimit != state.maxValue || state.minLimit != state.minValue) {

            // set range
            state.byteCount = 8;

            // step length
            double stepLength = (double) (state.minLimit - state.maxLimit) / (state.byteCount - 1);
            // A negative step means minLimit is below maxLimit, and the axis is then left
            // unchanged.
            if (stepLength < 0) {
                return;
            }
            // Shrinks the point count until each step covers at least one unit. For a range of 3:
            // 3/7, 3/6 and 3/5 are below 1, and 3/3 = 1 stops at byteCount 4. Equal limits end at
            // byteCount 2 with mode 0.
            while (stepLength < 1) {
                // make smaller range
                state.byteCount--;
                stepLength = (double) (state.minLimit - state.maxLimit) / (state.byteCount - 1);
            }

            // Gives back one point when the shrink overshot, that is, when the step is not exactly
            // 1.
            if (state.byteCount < 8 && stepLength != 1) {
                // optimum range
                state.byteCount++;
                stepLength = (double) (state.minLimit - state.maxLimit) / (state.byteCount - 1);
            }

            // Drops points while rounding the step up would waste more than half a unit. For a
            // range of 22: 22/7 = 3.14 rounds to 4, so byteCount becomes 7 and 22/6 = 3.67 is
            // kept.
            if (stepLength > 1) {
                double potentialNewStepLength = Math.ceil(stepLength);
                while (potentialNewStepLength - stepLength > 0.5) {
                    // reduce the range
                    state.byteCount--;

                    // try a new step length
                    double newStepLength = (double) (state.minLimit - state.maxLimit) / (state.byteCount - 1);

                    // A step past the rounded target undoes the last drop, and an exact match
                    // stops with that step.
                    if (newStepLength > potentialNewStepLength) {
                        // reached the limit of reducing
                        state.byteCount++;
                        break;
                    } else if (newStepLength == potentialNewStepLength) {
                        // same value
                        stepLength = newStepLength;
                        break;
                    }

                    stepLength = newStepLength;
                    potentialNewStepLength = Math.ceil(stepLength);
                }
            }

            // The rounded step sets the new maxLimit, so minLimit stays fixed and only maxLimit
            // moves.
            state.mode = (int) Math.ceil(stepLength);
            state.maxLimit = state.minLimit - ((state.byteCount - 1) * state.mode);
        }
    }

    /**
     * update counter for new data entry, wrapping around at the end of the ring.
     */
    public void advanceRingIndex() {
        // Wraps at dataState. For example, with dataState 60, index 59 advances to 0.
        if (++state.pending == state.dataState)
            state.pending = 0;
    }

    /**
     * Sets the signal unit label depending on testFlag.
     *
     * @param con context used to read the label
     */
    public void updateRssiLabel(Context con) {
        // With testFlag set, the label names both the serving RSSI and the neighbour RSCP plotted
        // in the UMTS branch.
        if (state.testFlag)
            state.unitLabel = con.getString(R.string.servingrssi_neighborrscp_dbm);
        else
            state.unitLabel = con.getString(R.string.rssi_dbm);
    }

    /**
     * Posts a card for the first entry of each list when that list is non-empty. The primary list
     * always gets the sim1 label and the secondary the sim2 label, whatever firstSim says. Card
     * strings come from Global1.instance, while the lists are read with the worker's context.
     */
    public void postCellCards() {

        List<CellSignalInfo> lst1 = state.getPrimaryList(context);
        if (lst1.size() > 0) {
            CellSignalInfo cellInfo = lst1.get(0);
            TelephonyInfo cellInfoById = state.getCellInfoById(cellInfo.simSlot);
            ServingCell cell1 = new ServingCell(cellInfo, cellInfoById, Global1.instance.getString(R.string.sim1),
                    Global1.instance.getString(R.string.serving), 10, R.color.color_yellow, true);

            EventBus.getDefault().post(cell1);
        }

        List<CellSignalInfo> lst2 = state.getSecondaryList(context);
        if (lst2.size() > 0) {

            CellSignalInfo cellInfo = lst2.get(0);
            TelephonyInfo cellInfoById = state.getCellInfoById(cellInfo.simSlot);
            NeighborCell cell2 = new NeighborCell(cellInfo, cellInfoById, Global1.instance.getString(R.string.sim2),
                    Global1.instance.getString(R.string.serving), 10, R.color.color_yellow, true);
            EventBus.getDefault().post(cell2);

        }
    }

}
