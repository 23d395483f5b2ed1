/*
 * Reads cell information from the Android telephony APIs for one or two SIM slots and decides
 * which slots are on CDMA networks. It turns raw cell snapshots into per-slot lists of
 * CellSignalInfo, which it stores in the SignalMonitor singleton. In the usual flow,
 * getAllCellInfos collects one CellSnapshot per cell and subscription, and processCells hands a
 * non-empty list to buildSignalLists. buildSignalLists refreshes the per-slot CDMA flags, lets
 * prioritizeCells reorder or duplicate the head of the list, splits cells by SIM slot, counts
 * cells that match each slot's network type and widens the stored signal bounds. Almost all
 * results go into SignalMonitor fields rather than return values: scanning and monitoring hold the
 * CDMA verdicts for slot 0 and slot 1, and sampleTotal, minLimit and maxLimit hold other results.
 * Call order therefore matters.
 */
package com.melrotia.cellinfolite.utility;

import android.content.Context;
import android.os.Build;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoLte;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;

import app.cellinfo.AppConstants;
import app.cellinfo.CellInfoUtils;
import app.cellinfo.CellSequencer;
import app.cellinfo.CellSignalInfo;
import app.cellinfo.CellSnapshot;
import app.cellinfo.CellSnapshot2;
import app.cellinfo.SignalLevels;
import app.cellinfo.TelephonyInfo;
import com.pelmelix.sdk.vo.MNSIDataForSubscriber;
import com.pelmelix.sdk.vo.MobileNetworkSignalInfo;
import com.melrotia.cellinfolite.app.Global1;
import app.location.model.SignalMonitor;
import app.monitor2.CellInfoManager;
import model.SignalSample;

import java.util.ArrayList;
import java.util.List;

public class CellInfoHelper {
    /**
     * Shared singleton state that most methods both read and write; results such as the CDMA
     * flags, counters and signal bounds end up in its fields, so every CellInfoHelper instance
     * sees and changes the same values.
     */
    SignalMonitor cellSettings = SignalMonitor.getInstance();
    CellInfoManager subscriptionHelper = CellInfoManager.getInstance();
    /**
     * Permission queries; each call passes Global1.instance as the context, so these helpers never
     * use the Context handed to the public methods.
     */
    PermissionChecker deviceConfig = PermissionChecker.getInstance();

    /**
     * Picks a display name for a slot's network type. A TelephonyInfo for the slot wins first,
     * then the device-wide TelephonyManager type, then the technology of the first cell already
     * collected for that slot. Without the phone-state permission the result is the empty string.
     */
    private String resolveNetworkType(List<CellSignalInfo> cells, int cellCount, int simSlot) {
        TelephonyInfo telephonyInfo = this.cellSettings.getCellInfoById(simSlot);
        if (telephonyInfo != null) {
            // For generation 6 only a non-zero networkType gives an answer; a zero value falls
            // through to the device query below instead of returning the generation name.
            if (telephonyInfo.networkGeneration == 6) {
                if (telephonyInfo.networkType != 0) {
                    return AppConstants.networkTypeName(telephonyInfo.networkType);
                }
            } else {
                return telephonyInfo.networkGenerationName;
            }
        }

        String networkTypeName;
        if (this.deviceConfig.getPhoneStatePermission(Global1.instance)) {
            int networkType = this.cellSettings.getTelephonyManager(Global1.instance).getNetworkType();
            // A device type of 0 is resolved from the first collected cell: an empty list gives
            // networkTypeName(0), "LTECDMA" is reported as "LTE" so it matches the LTE case in
            // countMatchingSignals, and a null technology gives networkTypeName(-1).
            if (networkType == 0) {
                if (cells == null || cells.size() <= 0) {
                    networkTypeName = AppConstants.networkTypeName(networkType);
                } else if ("LTECDMA".equals(cells.get(0).technology)) {
                    networkTypeName = "LTE";
                } else {
                    networkTypeName = cells.get(0).technology;
                    if (networkTypeName == null) {
                        networkTypeName = AppConstants.networkTypeName(-1);
                    }
                }
            } else if (networkType > 19) {
                if (this.cellSettings.neighborsA != null && this.cellSettings.neighborsA.size() > 0) {
                    if (Build.VERSION.SDK_INT <= 29 || this.deviceConfig.getPhoneStatePermission(Global1.instance)) {
                        networkType = this.cellSettings.neighborsA.get(0).getNetworkType();
                    }

                    networkTypeName = AppConstants.networkTypeName(networkType);
                } else {
                    networkTypeName = AppConstants.networkTypeName(-1);
                }
            } else {
                networkTypeName = AppConstants.networkTypeName(networkType);
            }
        } else {
            networkTypeName = "";
        }

        return networkTypeName;
    }

    /**
     * Decides whether slot 0 is on CDMA. When fine location is granted and isSdkAtMost40 is set,
     * the legacy cell location decides; otherwise it falls back to phone type and network type.
     */
    public boolean isCdmaPhone() {
        boolean hasLocationPermission = this.deviceConfig.getFineLocationPermission(Global1.instance);
        boolean isCdma = false;
        if (hasLocationPermission && this.cellSettings.isSdkAtMost40) {
            try {
                CellLocation cellLocation = this.cellSettings.getTelephonyManager(Global1.instance).getCellLocation();
                // A non-null cell location decides on its own: a CdmaCellLocation means CDMA, and
                // any other kind means not CDMA.
                if (cellLocation != null) {
                    return cellLocation instanceof CdmaCellLocation;
                }

                // The phone type is only consulted up to SDK 23; 2 is TelephonyManager's CDMA
                // phone type.
                boolean cdmaPhoneType = Build.VERSION.SDK_INT <= 23
                        && this.cellSettings.getTelephonyManager(Global1.instance).getPhoneType() == 2;

                if (Build.VERSION.SDK_INT <= 29 || this.deviceConfig.getPhoneStatePermission(Global1.instance)) {
                    // A non-zero network type overrides the phone type; only a type of 0 leaves
                    // the phone-type answer in place.
                    return this.cellSettings.getTelephonyManager(Global1.instance).getNetworkType() == 0 ? cdmaPhoneType : AppConstants.isCdmaNetworkType(this.cellSettings.getTelephonyManager(Global1.instance).getNetworkType());
                }

                return cdmaPhoneType;
            } catch (Exception e) {
                return false;
            }
        }

        // Fallback without location access or on newer SDKs: the same phone-type check, then a
        // non-zero network type overrides it when phone-state permission is granted.
        if (Build.VERSION.SDK_INT <= 23) {
            isCdma = this.cellSettings.getTelephonyManager(Global1.instance).getPhoneType() == 2;
        }

        if (this.deviceConfig.getPhoneStatePermission(Global1.instance)
                && this.cellSettings.getTelephonyManager(Global1.instance).getNetworkType() != 0) {
            isCdma = AppConstants.isCdmaNetworkType(this.cellSettings.getTelephonyManager(Global1.instance).getNetworkType());
        }

        return isCdma;
    }

    /**
     * Decides whether the second SIM (slot 1) is on CDMA. It needs more than one SIM, fine
     * location, isSdkAtMost40 and a TelephonyInfo for slot 1; if any is missing, or a read throws,
     * the answer is false.
     */
    public boolean isSecondSimCdma() {
        boolean isCdma = false;
        boolean cdmaPhoneType = true;
        if (this.cellSettings.getSimCount(Global1.instance) > 1
                && this.deviceConfig.getFineLocationPermission(Global1.instance)) {
            if (this.cellSettings.isSdkAtMost40) {
                try {
                    CellLocation cellLocation = this.cellSettings.getTelephonyManagerForSlot(Global1.instance, 1).getCellLocation();
                    TelephonyInfo telephonyInfo = this.cellSettings.getCellInfoById(1);
                    if (telephonyInfo != null) {
                        boolean result;
                        if (cellLocation != null) {
                            result = cellLocation instanceof CdmaCellLocation;
                            // A CDMA location on a slot whose TelephonyInfo has phoneType 1 is
                            // only accepted when a non-zero network type is itself a CDMA type.
                            if (result && telephonyInfo.phoneType == 1) {
                                if (telephonyInfo.networkType != 0 && AppConstants.isCdmaNetworkType(telephonyInfo.networkType)) {
                                    isCdma = true;
                                }

                                return isCdma;
                            }
                        } else {
                            // Without a location, a network type of 0 falls back to phoneType 2;
                            // any other type is checked directly with isCdmaNetworkType.
                            if (telephonyInfo.phoneType != 2) {
                                cdmaPhoneType = false;
                            }

                            if (telephonyInfo.networkType == 0) {
                                return cdmaPhoneType;
                            }

                            result = AppConstants.isCdmaNetworkType(telephonyInfo.networkType);
                        }

                        isCdma = result;
                    }
                } catch (Exception e) {
                    // treated as not CDMA
                }
            }
        }

        return isCdma;
    }

    /**
     * Accepts a signal when it has a dbm value and a network type string that is not empty,
     * "UNKNOWN" or "IWLAN", its type code is not 18, and classifyNetworkType does not return 1.
     */
    public boolean isValidSignal(MobileNetworkSignalInfo signal) {
        if (signal != null && signal.dbm != null && signal.getNetworkTypeString() != null && signal.getNetworkType() != 18
                && !signal.getNetworkTypeString().equals("") && !signal.getNetworkTypeString().equals("UNKNOWN")
                && !signal.getNetworkTypeString().equals("IWLAN")
                && SignalSample.classifyNetworkType(signal.getNetworkTypeString(), signal.is5GConnected) != 1) {
            return true;
        }
        // Type code 18 is accepted on its own, even without dbm or a type string; a null signal is
        // rejected.
        return signal != null && signal.getNetworkType() == 18;
    }

    /**
     * Builds one CellSnapshot per visible cell across all active subscriptions. It returns null
     * without fine location permission and an empty list when no cells are reported.
     */
    public List<CellSnapshot> getAllCellInfos() {
        List<CellSnapshot> snapshots = null;
        if (this.deviceConfig.getFineLocationPermission(Global1.instance)) {
            snapshots = new ArrayList<>();

            int[] subscriptionIds = this.cellSettings.getSubscriptionIds(Global1.instance);
            // Integer.MAX_VALUE marks an unknown slot; it stays in place for every subscription
            // when the SDK or phone-state check fails.
            int simSlotIndex = Integer.MAX_VALUE;

            for (int subscriptionId : subscriptionIds) {
                if (Build.VERSION.SDK_INT >= 22 && PermissionChecker.getInstance().getPhoneStatePermission(Global1.instance)) {
                    simSlotIndex = this.subscriptionHelper.getSubscriptionManager(Global1.instance)
                            .getActiveSubscriptionInfo(subscriptionId).getSimSlotIndex();
                }

                for (CellInfo cellInfo : AppConstants.getAllCellInfo(
                        this.cellSettings.getTelephonyManagerForSubscription(Global1.instance, subscriptionId))) {
                    snapshots.add(new CellSnapshot(subscriptionId, simSlotIndex, cellInfo));
                }
            }
        }

        return snapshots;
    }

    /**
     * Entry point that ignores a null or empty list and a null first element; the sequencer is
     * passed through unchanged.
     */
    public void processCells(Context context, List<CellSnapshot> snapshots, CellSequencer sequencer) {
        if (snapshots != null && snapshots.size() != 0) {
            CellSnapshot first = snapshots.get(0);
            if (first != null) {
                this.buildSignalLists(context, snapshots, sequencer);
            }
        }
    }

    /**
     * Splits the snapshots into slot-0 (primary) and slot-1 (secondary) CellSignalInfo lists and
     * stores both in SignalMonitor. Along the way it updates the CDMA flags, the per-slot match
     * counters and the signal bounds. inputList may be reordered or grow by one element inside
     * prioritizeCells, so the loop below runs over the adjusted list.
     */
    public void buildSignalLists(Context context, List<CellSnapshot> inputList, CellSequencer sequencer) {
        ArrayList<CellSignalInfo> primaryCells = new ArrayList<>();
        ArrayList<CellSignalInfo> secondaryCells = new ArrayList<>();
        ArrayList<CellSignalInfo> orderedCells = new ArrayList<>();
        int cellCount = this.cellSettings.getCellInfoCount();
        // The CDMA flags are refreshed before prioritizeCells, because its reordering branches
        // depend on scanning and monitoring.
        this.updatePhoneTypes();
        this.cellSettings.wifiStates = this.prioritizeCells(context, inputList, cellCount);
        // prioritizeCells returns [duplicatedFirst, moved]; only the first flag is passed on to
        // each CellSignalInfo.
        boolean wifiConnected = this.cellSettings.wifiStates.get(0);
        boolean wifiScanning = this.cellSettings.wifiStates.get(1);
        boolean firstPrimarySkipped = true;
        int totalIndex = 0;
        int primaryRunning = 0;
        int secondaryRunning = 0;
        String primaryNetworkType = null;
        String secondaryNetworkType = null;

        for (int currentIndex = 0; currentIndex < inputList.size(); ++currentIndex) {
            CellSnapshot rawCell = inputList.get(currentIndex);
            MobileNetworkSignalInfo signal = CellInfoCollector.buildSignalInfo(context, rawCell);
            // A CellSignalInfo is built for every snapshot. Snapshots on slots other than 0 and 1
            // go into neither list but still advance totalIndex.
            CellSignalInfo ci = new CellSignalInfo(context.getResources(), rawCell,
                    signal, this.cellSettings.neighborsA,
                    this.cellSettings.getTelephonyManager(Global1.instance),
                    this.cellSettings.getCellInfoCount(), currentIndex,
                    this.cellSettings.getCellInfoById(rawCell.getSimSlot()),
                    this.cellSettings.getCellLocation(rawCell.getSimSlot()),
                    this.cellSettings.levelMap, this.cellSettings.rangeMap,
                    this.cellSettings.rateMap, this.cellSettings.labelA,
                    this.cellSettings.sessionNames, wifiConnected,
                    this.cellSettings.maxLevel == 1,
                    this.cellSettings.scanning,
                    this.cellSettings.pollCount,
                    this.cellSettings.stopFlag);

            if (ci.simSlot == 0) {
                // Only the first snapshot overall can set slot 0's CDMA flag here, and only when
                // it is registered, slot 0 has no cell location and the network type is non-zero.
                if (totalIndex == 0 && ci.registered
                        && this.cellSettings.getCellLocation(ci.simSlot) == null
                        && ci.networkType != 0) {
                    this.cellSettings.scanning = AppConstants.isCdmaNetworkType(ci.networkType);
                }

                // unregistered GSM cells of a single SIM go to the end of the list
                if (this.cellSettings.getSimCount(Global1.instance) == 1
                        && !ci.registered
                        && "GSM".equals(ci.technology)) {
                    orderedCells.add(ci);
                } else {
                    primaryCells.add(ci);
                }

                // The network type is resolved once per call, from the first slot-0 cell added,
                // and then reused for every later slot-0 cell.
                if (primaryNetworkType == null) {
                    primaryNetworkType = this.resolveNetworkType(primaryCells, cellCount, ci.simSlot);
                }

                this.cellSettings.signalRank += this.countMatchingSignals(primaryNetworkType, ci);

                if (this.cellSettings.firstSim == 1) {
                    // Position among the cells that are not on slot 1: for the slot order [0, 1,
                    // 0], the third cell has totalIndex 2 and secondaryRunning 1, giving geoIndex
                    // 1.
                    int geoIndex = totalIndex - secondaryRunning;
                    if (geoIndex < this.cellSettings.tertiaryIndex + this.cellSettings.pollCount) {
                        if (primaryNetworkType.equals("LTE")) {
                            this.updateSignalRange(ci, geoIndex, "RSRP");
                        } else {
                            this.updateSignalRange(ci, geoIndex, null);
                        }
                    }
                }

                ++primaryRunning;

            } else if (ci.simSlot == 1) {
                // Until the first registered slot-1 cell is handled, sampleCounter follows
                // totalIndex. It ends at that cell's overall index, or at the last slot-1 index if
                // none is registered. Only that first registered cell gets the operator-name and
                // second-SIM updates.
                if (firstPrimarySkipped) {
                    this.cellSettings.sampleCounter = totalIndex;
                    if (ci.registered) {
                        if (this.cellSettings.getCellLocation(ci.simSlot) == null
                                && ci.networkType != 0) {
                            this.cellSettings.monitoring = AppConstants.isCdmaNetworkType(ci.networkType);
                        }

                        TelephonyInfo dualSimInfo = this.cellSettings.getCellInfoById(1);
                        if (dualSimInfo != null) {
                            ci.updateOperatorName(dualSimInfo, signal);
                            if (dualSimInfo.networkGeneration == 6) {
                                secondaryNetworkType = ci.technology;
                            }
                        }

                        // Runs before ci is added to secondaryCells, so applySecondSimInfo sees
                        // only the slot-1 cells that came before it.
                        ci.applySecondSimInfo(this.cellSettings.cellCount, secondaryCells, signal);
                        ci.refreshSecondSimAsu(signal);
                        firstPrimarySkipped = false;
                    }
                }

                secondaryCells.add(ci);

                if (secondaryNetworkType == null) {
                    secondaryNetworkType = this.resolveNetworkType(secondaryCells, cellCount, ci.simSlot);
                }

                this.cellSettings.bandCount += this.countMatchingSignals(secondaryNetworkType, ci);

                if (this.cellSettings.firstSim == 2) {
                    // Mirror of the slot-0 rule: counts only cells not on slot 0, and the limit
                    // uses errorCount instead of pollCount.
                    int geoIndex = totalIndex - primaryRunning;
                    if (geoIndex < this.cellSettings.tertiaryIndex + this.cellSettings.errorCount) {
                        if (secondaryNetworkType.equals("LTE")) {
                            this.updateSignalRange(ci, geoIndex, "RSRP");
                        } else {
                            this.updateSignalRange(ci, geoIndex, null);
                        }
                    }
                }

                ++secondaryRunning;
            }

            ++totalIndex;
        }

        // Unregistered single-SIM GSM cells held back earlier are appended here, keeping their
        // relative order after all other slot-0 cells.
        for (int j = 0; j < orderedCells.size(); ++j) {
            primaryCells.add(orderedCells.get(j));
        }

        if (primaryCells.size() > 0) {
            // The stored counts exclude pollCount entries, and a zero signalRank or bandCount is
            // never reduced below zero here.
            this.cellSettings.slotCounter = primaryCells.size() - this.cellSettings.pollCount;
        }
        if (this.cellSettings.signalRank > 0) {
            this.cellSettings.signalRank -= this.cellSettings.pollCount;
        }
        if (secondaryCells.size() > 0) {
            this.cellSettings.channelCount = secondaryCells.size() - this.cellSettings.pollCount;
            if (this.cellSettings.bandCount > 0) {
                this.cellSettings.bandCount -= this.cellSettings.pollCount;
            }
        }
        orderedCells.clear();

        // selectedIndex comes from countActiveCells, so 3 means exactly three registered
        // snapshots.
        if (this.cellSettings.selectedIndex == 3) {
            int primaryActiveCount = CellInfoUtils.getVisibleCellCount(primaryCells, false);
            int secondaryActiveCount = CellInfoUtils.getVisibleCellCount(secondaryCells, false);
            if (primaryActiveCount == 2 && this.cellSettings.scanning) {
                boolean inserted = false;
                // When the first two slot-0 cells are registered with techCodes 3 then 2, the
                // first is rotated to the end: [A, B, C] becomes [B, C, A], and sampleTotal is set
                // to 1.
                if (primaryCells.get(0).registered && primaryCells.get(0).techCode == 3 && primaryCells.get(1).registered && primaryCells.get(1).techCode == 2) {
                    this.cellSettings.sampleTotal = 1;
                    inserted = true;
                }

                if (inserted) {
                    primaryCells.add(primaryCells.get(0));
                    primaryCells.remove(0);
                }
            }

            if (secondaryActiveCount == 2 && this.cellSettings.monitoring) {
                boolean inserted = false;
                // Same rotation for slot 1, gated by the slot-1 CDMA flag; here sampleCounter is
                // set to 1.
                if (secondaryCells.get(0).registered && secondaryCells.get(0).techCode == 3 && secondaryCells.get(1).registered && secondaryCells.get(1).techCode == 2) {
                    this.cellSettings.sampleCounter = 1;
                    inserted = true;
                }

                if (inserted) {
                    secondaryCells.add(secondaryCells.get(0));
                    secondaryCells.remove(0);
                }
            }
        }

        this.cellSettings.setPrimaryCells(primaryCells);
        this.cellSettings.setSecondaryCells(secondaryCells);
    }

    /**
     * Returns the cell location for slot 0. It returns null for a null subscriber, without fine
     * location permission, or when every source is empty or throws.
     */
    public CellLocation getCellLocation2(MNSIDataForSubscriber subscriber) {
        CellLocation location = null;
        if (subscriber == null) {
            return null;
        }

        if (this.deviceConfig.getFineLocationPermission(Global1.instance)) {
            CellLocation newestCellLocation;
            if (this.cellSettings.getSimCount(Global1.instance) == 1) {
                // With a single SIM, the live TelephonyManager location is preferred; the
                // subscriber's stored location is only a fallback.
                if (this.cellSettings.isSdkAtMost40) {
                    try {
                        location = this.cellSettings.getTelephonyManager(Global1.instance).getCellLocation();
                    } catch (Exception e) {
                        // falls back to the subscriber's location
                    }
                }

                if (location != null) {
                    return location;
                }

                // A stored location whose text is three Integer.MAX_VALUE values is treated as no
                // location.
                if (subscriber.newestCellLocation == null
                        || subscriber.newestCellLocation.toString().equals("[2147483647,2147483647,2147483647]")) {
                    return location;
                }

                newestCellLocation = subscriber.newestCellLocation;
            } else {
                // With several SIMs the subscriber's stored location comes first, and the slot-0
                // manager is only asked when it is null and the first subscription id is
                // non-negative.
                newestCellLocation = subscriber.newestCellLocation;
                if (newestCellLocation == null) {
                    if (this.cellSettings.isSdkAtMost40 && this.cellSettings.getSimCount(Global1.instance) >= 1
                            && this.cellSettings.getSubscriptionIds(Global1.instance)[0] >= 0
                            && this.cellSettings.getSimCount(Global1.instance) > 0) {
                        try {
                            return this.cellSettings.getTelephonyManagerForSlot(Global1.instance, 0).getCellLocation();
                        } catch (Exception e) {
                            return location;
                        }
                    }

                    return location;
                }
            }

            location = newestCellLocation;
        }

        return location;
    }

    /**
     * Returns the cell location for slot 1. It only answers when the SIM count is not 1, so a
     * count of 0 also takes this path, and otherwise gives null.
     */
    public CellLocation getSecondCellLocation(MNSIDataForSubscriber subscriber) {
        if (subscriber == null) {
            return null;
        } else {
            CellLocation location = null;
            if (this.deviceConfig.getFineLocationPermission(Global1.instance)) {
                if (this.cellSettings.getSimCount(Global1.instance) != 1) {
                    CellLocation newestCellLocation = subscriber.newestCellLocation;
                    if (subscriber.newestCellLocation == null) {
                        TelephonyManager[] managers = this.cellSettings.getTelephonyManagers(Global1.instance);
                        // The fallback to the second TelephonyManager needs isSdkAtMost40, a
                        // positive SIM count, a non-negative second subscription id and at least
                        // two managers.
                        if (!this.cellSettings.isSdkAtMost40 || this.cellSettings.getSimCount(Global1.instance) <= 0 || this.cellSettings.getSubscriptionIds(Global1.instance)[1] < 0 || managers.length <= 1) {
                            return location;
                        }

                        try {
                            newestCellLocation = managers[1].getCellLocation();
                        } catch (Exception e) {
                            return location;
                        }
                    }

                    location = newestCellLocation;
                }
            }

            return location;
        }
    }

    /**
     * Sets both CDMA flags from scratch. For slot 0 it uses, in order, the stored cell location
     * class, the TelephonyInfo phoneType, then the device phone type. Slot 1 is only updated when
     * there are two or more SIMs and a TelephonyInfo exists for it.
     */
    public void updateCellTypes() {
        if (this.cellSettings.getCellLocation(0) != null) {
            this.cellSettings.scanning = this.cellSettings.getCellLocation(0) instanceof CdmaCellLocation;
        } else {
            TelephonyInfo firstSimInfo = this.cellSettings.getCellInfoById(0);
            if (firstSimInfo != null) {
                this.cellSettings.scanning = firstSimInfo.phoneType == 2;
            } else {
                this.cellSettings.scanning = this.cellSettings.getTelephonyManager(Global1.instance).getPhoneType() == 2;
            }
        }

        TelephonyInfo secondSimInfo = this.cellSettings.getCellInfoById(1);
        if (this.cellSettings.getSimCount(Global1.instance) > 1 && secondSimInfo != null) {
            if (this.cellSettings.getCellLocation(1) != null) {
                this.cellSettings.monitoring = this.cellSettings.getCellLocation(1) instanceof CdmaCellLocation;
                // A CDMA location with phoneType 1 is kept only if a non-zero network type
                // confirms it is a CDMA type.
                if (this.cellSettings.monitoring && secondSimInfo.phoneType == 1) {
                    this.cellSettings.monitoring = secondSimInfo.networkType != 0
                            && AppConstants.isCdmaNetworkType(secondSimInfo.networkType);
                }
            } else {
                this.cellSettings.monitoring = secondSimInfo.phoneType == 2;
            }
        }

    }

    /**
     * Returns 1 when the cell's technology matches the given network type name, else 0; for "LTE",
     * an "LTECDMA" cell also counts. networkType must not be null, since a switch on a null String
     * throws NullPointerException, and unlisted names always give 0.
     */
    public int countMatchingSignals(String networkType, CellSignalInfo cell) {
        boolean matches = true;
        switch (networkType) {
            case "CDMA":
                if ("CDMA".equals(cell.technology)) {
                    matches = true;
                } else {
                    matches = false;
                }

                if (matches) {
                    return 1;
                }
                break;
            case "UMTS":
                if ("UMTS".equals(cell.technology)) {
                    matches = true;
                } else {
                    matches = false;
                }

                if (matches) {
                    return 1;
                }
                break;
            case "GSM":
                if ("GSM".equals(cell.technology)) {
                    matches = true;
                } else {
                    matches = false;
                }

                if (matches) {
                    return 1;
                }
                break;
            case "LTE":
                if ("LTE".equals(cell.technology)) {
                    return 1;
                }

                if ("LTECDMA".equals(cell.technology)) {
                    return 1;
                }
        }

        return 0;
    }

    /**
     * Counts registered snapshots. It returns -1 when size is 0 or less, so the list is only
     * iterated when size is positive.
     */
    public int countActiveCells(List<CellSnapshot> snapshots, int size) {
        if (size > 0) {
            int registeredCount = 0;
            for (CellSnapshot snapshot : snapshots) {
                if (snapshot.isRegistered()) {
                    registeredCount++;
                }
            }

            return registeredCount;
        } else {
            return -1;
        }
    }

    /**
     * Applies the sequencer's order when it differs from the current one. For orderedIndex [1, 0,
     * 2] the result is [s1, s0, s2]. It returns null when the order is unchanged or the sizes
     * differ. mobileStates always ends as [TRUE, x], where x tells whether a reordered list was
     * returned.
     */
    public List<CellSnapshot> reorderCells(List<CellSnapshot> snapshots, CellSequencer sequencer) {
        this.cellSettings.mobileStates = new ArrayList<>();
        this.cellSettings.mobileStates.add(Boolean.TRUE);

        boolean reordered = false;
        for (int index = 0; index < sequencer.orderedIndex.size(); ++index) {
            if (sequencer.orderedIndex.get(index).intValue() != index) {
                reordered = true;
                break;
            }
        }

        if (reordered && snapshots.size() == sequencer.orderedIndex.size()) {
            List<CellSnapshot> reorderedList = new ArrayList<>();

            for (int index = 0; index < snapshots.size(); ++index) {
                reorderedList.add(snapshots.get(sequencer.orderedIndex.get(index).intValue()));
            }

            this.cellSettings.mobileStates.add(Boolean.TRUE);
            return reorderedList;
        }

        this.cellSettings.mobileStates.add(Boolean.FALSE);
        return null;
    }

    /**
     * Updates the CDMA flags only where a slot has no cell location and its TelephonyInfo reports
     * a non-zero network type; in every other case the previous flag value is kept.
     */
    public void updatePhoneTypes() {
        if (this.cellSettings.getCellLocation(0) == null) {
            TelephonyInfo firstSimInfo = this.cellSettings.getCellInfoById(0);
            if (firstSimInfo != null && firstSimInfo.networkType != 0) {
                this.cellSettings.scanning = AppConstants.isCdmaNetworkType(firstSimInfo.networkType);
            }
        }

        if (this.cellSettings.getSimCount(Global1.instance) > 1) {
            if (this.cellSettings.getCellLocation(1) == null) {
                TelephonyInfo secondSimInfo = this.cellSettings.getCellInfoById(1);
                if (secondSimInfo != null && secondSimInfo.networkType != 0) {
                    this.cellSettings.monitoring = AppConstants.isCdmaNetworkType(secondSimInfo.networkType);
                }
            }
        }

    }

    /**
     * Moves one element; toIndex is applied after the removal, so moving 0 to size - 1 turns [A,
     * B, C] into [B, C, A].
     */
    public void moveCell(List<CellSnapshot> snapshots, int fromIndex, int toIndex) {
        CellSnapshot snapshot = snapshots.get(fromIndex);
        snapshots.remove(fromIndex);
        snapshots.add(toIndex, snapshot);
    }

    /**
     * Reorders the snapshot list in place so the cell to show first is at index 0, and may insert
     * a second copy of the first snapshot. It returns [duplicatedFirst, moved]. It also records
     * selectedIndex and leaves sampleTotal at the index used for any move.
     */
    public ArrayList<Boolean> prioritizeCells(Context context, List<CellSnapshot> snapshots, int cellCount) {
        ArrayList<Boolean> result = new ArrayList<>();
        int size = snapshots.size();
        this.cellSettings.selectedIndex = this.countActiveCells(snapshots, size);
        boolean duplicatedFirst = false;
        TelephonyInfo firstSimInfo = this.cellSettings.getCellInfoById(0);
        boolean moved = true;
        TelephonyInfo secondSimInfo = this.cellSettings.getCellInfoById(1);
        // Both counters start at 0 on each call; sampleTotal doubles as the scan position in the
        // loops below.
        this.cellSettings.sampleTotal = 0;
        this.cellSettings.sampleCounter = 0;

        // Single-SIM ordering. With one snapshot or fewer nothing moves, and moved becomes false.
        if (this.cellSettings.getSimCount(Global1.instance) == 1) {
            if (size > 1) {
                if (!this.cellSettings.scanning) {
                    if (!snapshots.get(0).isRegistered()) {
                        // moves the first registered cell to the front
                        for (CellSnapshot snapshot : snapshots) {
                            if (snapshot.isRegistered()) {
                                // sampleTotal equals this snapshot's index, so the remove drops
                                // exactly it; returning right away keeps the for-each from
                                // continuing over the changed list.
                                snapshots.remove(this.cellSettings.sampleTotal);
                                snapshots.add(0, snapshot);
                                result.add(duplicatedFirst);
                                result.add(moved);
                                return result;
                            }

                            this.cellSettings.sampleTotal++;
                        }

                        moved = false;
                    } else if (snapshots.get(0).getCellIdentity2() != null && snapshots.get(0).getCellIdentity2().get() instanceof android.telephony.CellIdentityCdma && size > 1
                            && snapshots.get(1).isRegistered() && snapshots.get(1).getCellIdentity2() != null && snapshots.get(1).getCellIdentity2().get() instanceof android.telephony.CellIdentityLte) {
                        this.cellSettings.sampleTotal = 1;
                        this.moveCell(snapshots, 0, size - 1);
                    } else {
                        moved = false;
                    }
                } else if (!snapshots.get(0).isRegistered()) {
                    for (CellSnapshot snapshot : snapshots) {
                        if (snapshot.isRegistered()) {
                            snapshots.remove(this.cellSettings.sampleTotal);
                            snapshots.add(0, snapshot);
                            result.add(duplicatedFirst);
                            result.add(moved);
                            return result;
                        }

                        this.cellSettings.sampleTotal++;
                    }

                    moved = false;
                } else if (snapshots.get(0).getCellIdentity2().get() instanceof CellIdentityLte) {
                    // Looks for a registered LTE cell at the last index, then at index 1, then
                    // from index 2 upward. For [L0, N1, L2] it finds index 2, and the steps below
                    // give [L2, N1, L0].
                    int lastIndex = size - 1;
                    boolean found = true;
                    if (snapshots.get(lastIndex).isRegistered() && snapshots.get(lastIndex).getCellIdentity2().get() instanceof CellIdentityLte) {
                        this.cellSettings.sampleTotal = lastIndex;
                    } else if (size > 1 && snapshots.get(1).isRegistered() && snapshots.get(1).getCellIdentity2().get() instanceof CellIdentityLte) {
                        this.cellSettings.sampleTotal = 1;
                    } else {
                        found = false;
                        for (int index = 2; index < size; index++) {
                            if (snapshots.get(index).isRegistered() && snapshots.get(index).getCellIdentity2().get() instanceof CellIdentityLte) {
                                this.cellSettings.sampleTotal = index;
                                found = true;
                                break;
                            }
                        }
                    }

                    if (found) {
                        // registered LTE cell goes first, the previous first cell goes last
                        CellSnapshot lteCell = snapshots.get(this.cellSettings.sampleTotal);
                        snapshots.remove(this.cellSettings.sampleTotal);
                        snapshots.add(snapshots.get(0));
                        snapshots.remove(0);
                        snapshots.add(0, lteCell);
                    } else {
                        moved = false;
                    }
                } else {
                    moved = false;
                }
            } else {
                moved = false;
            }
        } else {
            boolean movedLte;
            // Multi-SIM LTE promotion: a CDMA flag is set, exactly two snapshots are registered,
            // the first is a registered CDMA cell, cellCount is above 1, and not both slots are
            // marked isOtherPhoneType.
            if ((this.cellSettings.scanning || this.cellSettings.monitoring) && size > 1 && this.cellSettings.selectedIndex == 2
                    && snapshots.get(0).getCellIdentity2().get() instanceof CellIdentityCdma && snapshots.get(0).isRegistered()
                    && cellCount > 1 && (!secondSimInfo.isOtherPhoneType || !firstSimInfo.isOtherPhoneType)) {
                int lastIndex = size - 1;
                boolean found = true;
                if (snapshots.get(lastIndex).isRegistered() && snapshots.get(lastIndex).getCellIdentity2().get() instanceof CellIdentityLte) {
                    this.cellSettings.sampleTotal = lastIndex;
                } else if (size > 1 && snapshots.get(1).isRegistered() && snapshots.get(1).getCellIdentity2().get() instanceof CellIdentityLte) {
                    this.cellSettings.sampleTotal = 1;
                } else {
                    found = false;
                    for (int index = 2; index < size; index++) {
                        if (snapshots.get(index).isRegistered() && snapshots.get(index).getCellIdentity2().get() instanceof CellIdentityLte) {
                            this.cellSettings.sampleTotal = index;
                            found = true;
                            break;
                        }
                    }
                }

                if (found) {
                    CellSnapshot lteCell = snapshots.get(this.cellSettings.sampleTotal);
                    snapshots.remove(this.cellSettings.sampleTotal);
                    snapshots.add(snapshots.get(0));
                    snapshots.remove(0);
                    snapshots.add(0, lteCell);
                    movedLte = true;
                } else {
                    movedLte = false;
                }
            } else {
                movedLte = false;
            }

            // When both slots are marked isOtherPhoneType and only one snapshot is registered, the
            // first cell's PLMN is compared with both slots to decide whether to duplicate it.
            boolean bothOtherPhoneType = cellCount > 1 && secondSimInfo.isOtherPhoneType && firstSimInfo.isOtherPhoneType;
            moved = movedLte;
            duplicatedFirst = false;
            if (this.cellSettings.selectedIndex == 1 && bothOtherPhoneType && snapshots.get(0).isRegistered()) {
                MobileNetworkSignalInfo signal = CellInfoCollector.buildSignalInfo(context, snapshots.get(0));
                if (signal != null) {
                    // reads mMcc and mMnc from the cell's text form
                    String cellText = snapshots.get(0).toString();
                    int index = cellText.indexOf("mMcc");
                    int mcc;
                    int mnc;
                    if (index != -1) {
                        int spaceIndex = cellText.indexOf(" ", index);
                        // Text parsing example: for "mMcc=310 mMnc=260 ...", index + 5 skips
                        // "mMcc=" to read "310", and spaceIndex + 6 skips " mMnc=" to read "260"
                        // up to the next space. A parse failure leaves mnc at -1.
                        index += 5;
                        String mccText = cellText.substring(index, spaceIndex);
                        index = cellText.indexOf(" ", spaceIndex + 1);
                        String mncText = cellText.substring(spaceIndex + 6, index);
                        mcc = -1;
                        try {
                            mcc = Integer.valueOf(mccText);
                            mnc = Integer.valueOf(mncText);
                        } catch (Exception e) {
                            mnc = -1;
                        }
                    } else {
                        mnc = -1;
                        mcc = -1;
                    }

                    // When the text gives no valid PLMN, it is read from a CellSnapshot2 built
                    // from the same snapshot.
                    if (index == -1 || !CellSignalInfo.isValidPlmn(mcc, mnc)) {
                        CellSnapshot2 plmnSource = new CellSnapshot2(snapshots.get(0), 1);
                        mcc = plmnSource.mcc;
                        mnc = plmnSource.mnc;
                    }

                    if (CellSignalInfo.isValidPlmn(mcc, mnc) && firstSimInfo != null && mnc == secondSimInfo.networkMnc
                            && mnc == signal.networkMnc.intValue()) {
                        if (mnc != firstSimInfo.networkMnc && mnc != signal.networkMnc.intValue() && firstSimInfo.simState == 5) {
                            snapshots.add(0, snapshots.get(0));
                            duplicatedFirst = true;
                            moved = true;
                        } else if (mnc == firstSimInfo.networkMnc && mnc == signal.networkMnc.intValue() && firstSimInfo.simState == 5) {
                            this.cellSettings.nameList.clear();
                            this.cellSettings.signalMap.clear();
                            CellSnapshot snapshot = snapshots.get(0);
                            CellSignalInfo cell = new CellSignalInfo(context.getResources(), snapshot, signal,
                                    this.cellSettings.neighborsA, this.cellSettings.getTelephonyManager(Global1.instance),
                                    this.cellSettings.getCellInfoCount(), 0,
                                    this.cellSettings.getCellInfoById(snapshot.getSimSlot()),
                                    this.cellSettings.getCellLocation(snapshot.getSimSlot()),
                                    this.cellSettings.signalMap, this.cellSettings.signalMap, this.cellSettings.signalMap,
                                    this.cellSettings.labelA, this.cellSettings.nameList, false,
                                    this.cellSettings.maxLevel == 1, this.cellSettings.scanning,
                                    this.cellSettings.pollCount, this.cellSettings.stopFlag);
                            // Only when that type equals slot 0's data network type, both
                            // non-zero, is the first snapshot inserted again at the front, making
                            // buildSignalLists process it twice.
                            if (cell.networkType == firstSimInfo.dataNetworkType && cell.networkType != 0
                                    && firstSimInfo.dataNetworkType != 0) {
                                snapshots.add(0, snapshot);
                                duplicatedFirst = true;
                                moved = true;
                            }
                        }
                    }
                }
            }
        }

        result.add(duplicatedFirst);
        result.add(moved);
        return result;
    }

    /**
     * Widens the stored signal bounds with one cell's reading. minLimit grows to the highest value
     * seen and maxLimit drops to the lowest. A null label means the cell's own label is used.
     * Readings outside the accepted range return early, which also skips the history recalculation
     * and the equal-bounds adjustment.
     */
    public void updateSignalRange(CellSignalInfo cell, int position, String signalLabel) {
        if (signalLabel == null) {
            signalLabel = cell.signalLabel;
        }

        if (signalLabel == null) {
            return;
        }

        switch (signalLabel) {
            case "RSRP":
                // RSRP is accepted from -140 to -44; for example -95 raises minLimit if it was
                // -100 and lowers maxLimit if it was -90.
                if (cell.rsrp >= -140 && cell.rsrp <= -44) {
                    if (cell.rsrp > this.cellSettings.minLimit) {
                        this.cellSettings.minLimit = cell.rsrp;
                    }

                    if (cell.rsrp < this.cellSettings.maxLimit) {
                        this.cellSettings.maxLimit = cell.rsrp;
                    }
                    break;
                }

                return;
            case "RSSIcdma":
                // CDMA RSSI has only a lower cutoff of -105, with no upper bound.
                if (cell.signalDbm < -105) {
                    return;
                }

                if (cell.signalDbm > this.cellSettings.minLimit) {
                    this.cellSettings.minLimit = cell.signalDbm;
                }

                if (cell.signalDbm < this.cellSettings.maxLimit) {
                    this.cellSettings.maxLimit = cell.signalDbm;
                }
                break;
            case "RSSI":
                if (cell.signalDbm >= -113 && cell.signalDbm <= -51) {
                    if (cell.signalDbm > this.cellSettings.minLimit) {
                        this.cellSettings.minLimit = cell.signalDbm;
                    }

                    if (cell.signalDbm < this.cellSettings.maxLimit) {
                        this.cellSettings.maxLimit = cell.signalDbm;
                    }
                    break;
                }

                return;
            case "RSCP":
                // RSCP acceptance is decided by SignalLevels.isRsrpGood.
                if (!SignalLevels.isRsrpGood(cell.rscp)) {
                    return;
                }

                if (cell.rscp > this.cellSettings.minLimit) {
                    this.cellSettings.minLimit = cell.rscp;
                }

                if (cell.rscp < this.cellSettings.maxLimit) {
                    this.cellSettings.maxLimit = cell.rscp;
                }
                break;
            default:
                // Unknown labels use the plain RSSI range of -113 to -51.
                if (cell.signalDbm < -113 || cell.signalDbm > -51) {
                    return;
                }

                if (cell.signalDbm > this.cellSettings.minLimit) {
                    this.cellSettings.minLimit = cell.signalDbm;
                }

                if (cell.signalDbm < this.cellSettings.maxLimit) {
                    this.cellSettings.maxLimit = cell.signalDbm;
                }
                break;
        }

        // periodically recomputes the range from the stored history
        if (position == 0 && this.cellSettings.lastSim > 0 && this.cellSettings.lastSim % (this.cellSettings.dataState / 2 - 3) == 0) {
            // Runs only for position 0 when lastSim is a positive multiple of dataState / 2 - 3;
            // with dataState 20 the divisor is 7, so lastSim 7, 14 and so on trigger it. Entries
            // that are null or equal to -1000 are ignored.
            int highest = -1000;
            int lowest = 1000;

            for (int index = this.cellSettings.seriesValuesA.length - 1; index >= 0; --index) {
                Number signalValue = this.cellSettings.seriesValuesA[index];
                if (signalValue != null && signalValue.intValue() != -1000) {
                    if (signalValue.intValue() > highest) {
                        highest = signalValue.intValue();
                    }

                    if (signalValue.intValue() < lowest) {
                        lowest = signalValue.intValue();
                    }
                }

                // Reads seriesValuesB with seriesValuesA's indices, so seriesValuesB is expected
                // to be at least as long as seriesValuesA.
                Number rateValue = this.cellSettings.seriesValuesB[index];
                if (rateValue != null && rateValue.intValue() != -1000 && rateValue.intValue() > highest) {
                    highest = rateValue.intValue();
                }
            }

            if (highest != -1000) {
                this.cellSettings.minLimit = highest;
            }

            for (int index = this.cellSettings.seriesValuesB.length - 1; index >= 0; --index) {
                Number rateValue = this.cellSettings.seriesValuesB[index];
                if (rateValue != null && rateValue.intValue() != -1000 && rateValue.intValue() < lowest) {
                    lowest = rateValue.intValue();
                }
            }

            // The history only raises maxLimit toward the lowest stored value; it never lowers it,
            // so this step can only narrow the low side.
            if (lowest != 1000 && lowest > this.cellSettings.maxLimit) {
                this.cellSettings.maxLimit = lowest;
            }
        }

        // Equal bounds are pulled one apart, so -90 and -90 become minLimit -89 and maxLimit -91,
        // which keeps the range non-zero.
        if (this.cellSettings.maxLimit == this.cellSettings.minLimit) {
            int limit = this.cellSettings.maxLimit;
            this.cellSettings.minLimit = limit + 1;
            this.cellSettings.maxLimit = limit - 1;
        }

    }
}
