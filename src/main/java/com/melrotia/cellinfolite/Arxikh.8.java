package com.melrotia.cellinfolite;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import androidx.fragment.app.FragmentActivity;
import app.cellinfo.AppConstants;
import com.androidplot.xy.SimpleXYSeries;
import com.melrotia.cellinfolite.dialogs.OptionsDialog;
import com.melrotia.cellinfolite.view.MyGauge;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import telephony.multisim.compat.PhoneListenerCompat;

public class Arxikh extends FragmentActivity implements
        androidx.core.app.ActivityCompat.OnRequestPermissionsResultCallback,
        SharedPreferences.OnSharedPreferenceChangeListener,
        OptionsDialog.Listener {

    CellPager infoStore;
    CellPager cellPager;
    public TelephonyManager telephonyManager;
    boolean hasLocation;

    ArrayList<CellRecord> primaryCells;
    ArrayList<CellRecord> secondaryCells;
    ArrayList<ConnectivityUtils> extraCells;

    // Core chart structures
    public SimpleXYSeries lineSeries1 = null;
    public SimpleXYSeries lineSeries2 = null;
    public SimpleXYSeries lineSeries3 = null;
    public SimpleXYSeries lineSeries4 = null;
    public SimpleXYSeries lineSeries5 = null;
    public SimpleXYSeries chartSeries1 = null;
    public SimpleXYSeries chartSeries2 = null;

    // Dual SIM structures
    public PhoneListenerCompat adHelper;

    // SIM data structures
    public ArrayList<SimSlot> simInfos;

    // Other structures
    PackageInfo packageInfo;
    public boolean showDetails;
    public String carrierName;
    public boolean gaugeLocked;

    // --- Util Methods

    // getNrSimCount: returns the number of SIMs / virtual SIMs, never less than 1

    private int getNrSimCount(Resources rs, TelephonyManager tm, PhoneListenerCompat cl, boolean debug) {
        // Each step runs only while simCount is still -1, trying sources from most to least
        // reliable: the platform phone count (API 23+), the active subscription limit (API 22),
        // SimSlot.readSimCount, then heuristics based on phone type and slot checks.
        int simCount;

        if (Build.VERSION.SDK_INT >= 23) {
            simCount = tm.getPhoneCount();
            if (debug) { debugLog = "nSIMS(23) = " + simCount; }
            // A phone count of 0 does not end the search; the resource-based count is tried next.
            if (simCount == 0) {
                simCount = SimSlot.readSimCount(rs, tm, -1);
                if (debug) { debugLog += " /R " + simCount; }
            }
        }
        else if (Build.VERSION.SDK_INT >= 22) {
            try {
                simCount = getActiveSimCount(subscriptionManager);
                if (debug) { debugLog = "nSIMS(22) = " + simCount; }
            } catch (Exception e) {
                // Any failure in the subscription lookup is treated as -1, which sends the code on
                // to the resource-based count.
                simCount = -1;
            }
            if (simCount == -1) {
                simCount = SimSlot.readSimCount(rs, tm, -1);
                if (debug)  { debugLog += " /R " + simCount; }
            }
        }
        else {
            simCount = SimSlot.readSimCount(rs, tm, -1);
            if (debug) debugLog = "nSIMS(getSimCount) = " + simCount;
        }

        if (simCount == -1) {
            // Both slot checks run before the heuristics below, so their results are available
            // even when cl is null.
            boolean serNumMatchesExpected = SimSlot.isDualSim(rs, tm, false);
            boolean secondarySlotSimInEmergencyMode = SimSlot.hasSimCard(rs, tm);

            if (cl != null) {
                // Only tried with the READ_PHONE_STATE permission
                if (hasPhoneStatePermission) {
                    try {
                        cl.querySlot(0);
                    } catch (Exception e) {
                        if (debug) { debugLog += ", MTK exception: " + simCount; }
                    }
                }
                else if (debug) {
                    debugLog += ", no READ_PHONE_STATE permission : " + simCount;
                }
            }

            if (simCount == -1) {
                // A CDMA phone that does not report as dual SIM is counted as one SIM without
                // trying reflection.
                if ((tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) && !serNumMatchesExpected)
                    simCount = 1;
                else if (reflectionEnabled)
                    simCount = ReflectionSubIds.countSims(tm, this, hasPhoneStatePermission);

                if (debug) debugLog += " // " + simCount;

                // Last resort: if a SIM is detected, the dual-SIM check decides between 2 and 1.
                if ((simCount == -1) && secondarySlotSimInEmergencyMode) {
                    if (serNumMatchesExpected)
                        simCount = 2;
                    else
                        simCount = 1;
                }
            }
        }

        if (simCount <= 0) {
            simCount = 1;
        }

        if (debug) { debugLog += ", F: " + simCount; }

        return simCount;
    }

    /* get the number of active SIMs (works with Android 5.1 or newer) */
    private int getActiveSimCount(SubscriptionManager sm) {
        // Without READ_PHONE_STATE, or with no manager passed in, a SubscriptionManager from this
        // context is used instead. Callers must treat -1 (below API 22) as unknown.
        if (Build.VERSION.SDK_INT >= 22) {
            if (hasPhoneStatePermission && sm != null) {
                return sm.getActiveSubscriptionInfoCountMax();
            }
            else {
                SubscriptionManager defaultManager = SubscriptionManager.from(this);
                return defaultManager.getActiveSubscriptionInfoCountMax();
            }
        }
        return -1;
    }

    public boolean hasCellChanged(CellLocation cellInfo, ArrayList<CellRecord> pCells, ArrayList<CellRecord> sCells) {

        // A change is only reported when there is more than one SIM. With no location and no cell
        // info list, the SIM count alone decides.
        if (cellInfo == null && cellInfoList == null) {
            return (simCount > 1);
        }
        if (Build.VERSION.SDK_INT == 21) {
            return (simCount > 1);
        }
        else {
            // Outside API 21 at least one of the lists must be non-empty, so both must be non-null
            // here.
            return ((simCount > 1) && ((pCells.size() > 0) || (sCells.size() > 0)));
        }
    }

    private void registerListenerPairs(List<TelephonyManager> tm, List<CellInfoReader> cia) {
        // isActive is cleared before the early return, so a skipped call still leaves it false.
        isActive = false;

        if (!hasLocation || (tm.size() <= 0) || (cia.size() <= 0)) {
            return;
        }

        // At most two manager/reader pairs are handled. The second is used only when both lists
        // hold at least two entries.
        stopPhoneListener(tm.get(0), cia.get(0), 0);
        if ((tm.size() > 1) && (cia.size() > 1)) {
            stopPhoneListener(tm.get(1), cia.get(1), 1);
        }
    }

    private void registerListeners(TelephonyManager tm, PhoneListenerCompat cl, CellInfoReader ci1, CellInfoReader ci2) {
        // A simCount of 0 or less matches no branch, so nothing is registered and only isActive is
        // cleared.
        isActive = false;

        if (sdkVersion >= 17) {
            if (simCount == 1) {
                stopPhoneListener(tm, ci1, 0);
            } else if (simCount > 1) {
                // With no second reader, multi-SIM falls back to the slot 0 listener alone.
                if (ci2 == null) {
                    stopPhoneListener(tm, ci1, 0);
                } else if (Build.VERSION.SDK_INT >= 21) {
                    stopPhoneListener(tm, ci1, 0);
                    stopPhoneListener(tm, ci2, 1);
                } else if ((cl != null)) {
                        releasePhoneListener(cl, ci1, 0);
                        releasePhoneListener(cl, ci2, 1);
                } else {
                    // With no helper below API 21, listenDsEnabled decides whether slot 1 is
                    // handled through the TelephonyManager as well.
                    if (listenDsEnabled) {
                        stopPhoneListener(tm, ci1, 0);
                        startPhoneListener(tm, ci2, 1);
                    } else {
                        stopPhoneListener(tm, ci1, 0);
                    }
                }
            }
        }
        else {
            if (simCount == 1) {
                stopPhoneListener(tm, ci1, 0);
            } else if (simCount > 1) {
                if (cl != null) {
                    releasePhoneListener(cl, ci1, 0);
                    releasePhoneListener(cl, ci2, 1);
                } else
                    stopPhoneListener(tm, ci1, 0);
            }
        }
    }

    // this function should support the parameter values for a single Slot-only
    @TargetApi(17)
    void listenCell(TelephonyManager tm, CellInfoReader ci, int si) {
        // A missing reader is logged as 101 only when the slot exists and is not inactive. Absent
        // or inactive slots are skipped without logging.
        if (ci == null) {
            if ((simInfos.size() > si) && !simInfos.get(si).inactive) {
                errorLog += String.format(Locale.US, "-- %s", 101);
            }
            return;
        }
        // A SecurityException is logged as 102 and not rethrown, so the caller goes on without
        // this listener.
        try {
            tm.listen(ci, PhoneStateListener.LISTEN_SERVICE_STATE |
                    PhoneStateListener.LISTEN_SIGNAL_STRENGTHS |
                    PhoneStateListener.LISTEN_CELL_LOCATION |
                    PhoneStateListener.LISTEN_CELL_INFO);
        }
        catch (SecurityException ex) {
            errorLog += String.format(Locale.US, "-- %s", 102);
        }
    }

    @TargetApi(17)
    void listenCellViaHelper(PhoneListenerCompat chh, CellInfoReader ci, int si) {
        // Same four events as listenCell, but routed through the helper with the slot index.
        chh.listen(ci, PhoneStateListener.LISTEN_SERVICE_STATE |
                PhoneStateListener.LISTEN_SIGNAL_STRENGTHS |
                PhoneStateListener.LISTEN_CELL_LOCATION |
                PhoneStateListener.LISTEN_CELL_INFO, si);
    }

    // Returns true when some cell data is present; with none, checks whether the primary slot still yields a valid cell
    private boolean shouldRefresh(CellLocation cell, CellLocation cdma, Resources rs) {
        boolean refreshCells;

        // No cell info, no GSM or CDMA location, and a network type of 0 or below (unknown) means
        // nothing to refresh yet.
        if (((cellInfoList == null) || (cellInfoList.size() == 0)) && (cell == null) && (cdma == null) && (telephonyManager.getNetworkType() <= 0)) {
            refreshCells = false;
        } else {
            refreshCells = true;
        }
        // From here on, only the case with no data is examined, and only when a primary reader and
        // at least one SIM entry exist.
        if (refreshCells || (primaryCell == null) || (simInfos.size() <= 0)) {
            return refreshCells;
        }
        // an all-invalid cell location carries nothing to show
        if ((primaryCell.cellLocation != null) && primaryCell.cellLocation.toString().equals("[2147483647,2147483647,2147483647]"))
            return refreshCells;

        CellRecord pri = null;

        boolean hasRegistered = useCellInfo;
        // When slot 0's simState is anything other than 1, a record is built from the location
        // even if cell info is not in use.
        boolean hasOldSlot = simInfos.get(0).simState != 1;

        if (cell == null) {
            // With no location, slot 0's network type, when it is non-zero, decides whether the
            // record is filled from cell info.
            if ((simInfos.get(0).networkType != 0))
                hasRegistered = AppConstants.usesCellInfo(simInfos.get(0).networkType);
        }

        if (hasRegistered || hasOldSlot)
            pri = new CellRecord(getResources(), telephonyManager, simInfos.get(0), primaryCell, 0, carrierName, simCount, showDetails);

        if (pri != null) {
            if (hasRegistered)
                pri.fillFromCellInfo(getResources(), -1, -1, -1, -1, -1, primaryCell, false);
            else
                pri.fillFromLocation(rs, primaryCell, -1, -1, -1, false);

            // Any valid area code, cell id or long cell id is enough to force a refresh.
            if (SignalUtils.isValidAreaCode(pri.areaCode) ||
                    SignalUtils.isValidCellId(pri.cellId) ||
                    SignalUtils.isValidLongCellId(pri.cellId))
                refreshCells = true;
        }

        return refreshCells;
    }

    public void resetGauges(MyGauge[] gauges) {
        if (gauges == null) return;

        for (int g = 0; g < gauges.length; g++) {
            // -1000 is the no-value marker used throughout. Every array element must be non-null.
            gauges[g].setValue(-1000);
            gauges[g].setCell(null, "-", null, false);
        }
    }

    public void updateGauges(MyGauge[] gauges, int[] mapping) {
        if ((gauges == null) || (mapping == null)) return;

        // Caps per slot: for example, cellsSeen = 2 with 6 gauges lets slot 1 fill at most 3
        // gauges.
        int s1threshold = Math.min(cellsSeen + 1, gauges.length);
        int s2threshold = Math.min(lastCellCount + 1, gauges.length);
        String s1 = primaryCells.size() > 0 ? primaryCells.get(0).label : null;
        String s2 = secondaryCells.size() > 0 ? secondaryCells.get(0).label : null;
        String secondaryXplus = extraCells.size() > 0 ? "+" : null;

        boolean s1Locked = gaugeLocked;

        // Only gauge 0 gets slot 1's colours, and simInfos must hold at least one entry.
        gauges[0].setColors(simInfos.get(0).colorPrimary, simInfos.get(0).colorSecondary);

        boolean s2Locked = gaugeLocked;

        int s1index = 0;
        int s2index = 0;
        int ookIndex = 0;
        int offset1 = cellPager.a ? 1 : 0;
        int offset2 = infoStore.a ? 1 : 0;

        int cp1 = primaryCells.size();
        int cp2 = secondaryCells.size();
        int ookSize = extraCells.size();

        // mapping must be at least as long as gauges. Gauges mapped to the same source take that
        // source's records in order: mapping {0,1,0,2} gives gauges 0 and 2 primary records 0 and
        // 1.
        for (int i = 0; i < gauges.length; i++) {
            // 0 = slot 1, 1 = slot 2, anything else = extra entries
            if (mapping[i] == 0) {
                if ((cp1 > s1index) && (s1index < s1threshold)) {
                    gauges[i].setScale(primaryCells.get(s1index).scaleType, primaryCells.get(s1index).scaleVariant);
                    gauges[i].setValue(primaryCells.get(s1index).signal);
                    gauges[i].setCell(primaryCells.get(s1index), s1, null, offset1 == 1);
                    s1index++;
                } else {
                    gauges[i].setValue(-1000);
                    gauges[i].setCell(null, "-", null, offset1 == 1);
                }
            } else if (mapping[i] == 1) {
                if ((cp2 > s2index) && (s2index <= s2threshold)) {
                    gauges[i].setScale(secondaryCells.get(s2index).scaleType, secondaryCells.get(s2index).scaleVariant);
                    gauges[i].setValue(secondaryCells.get(s2index).signal);
                    gauges[i].setCell(secondaryCells.get(s2index), s2, null, offset2 == 1);
                    s2index++;
                } else {
                    gauges[i].setValue(-1000);
                    gauges[i].setCell(null, "-", null, offset2 == 1);
                }
            } else {
                // Extra entries use a fixed scale and carry no CellRecord. The label is "+"
                // whenever any extra entry exists.
                if (ookSize > ookIndex) {
                    gauges[i].setScale(ConnectivityUtils.SCALE_TYPE, 0);
                    gauges[i].setValue(extraCells.get(ookIndex).signal);
                    gauges[i].setCell(null, secondaryXplus, extraCells.get(ookIndex), false);
                    ookIndex++;
                } else {
                    gauges[i].setValue(-1000);
                    gauges[i].setCell(null, "-", null, false);
                }
            }
        }
    }

    int sdkVersion;

    /* UI Thread - Display functions */

    public void setChartEnabled(boolean visible, int which) {
        // Any value other than 1 or 2 controls the third chart, which is stored inverted as a
        // hidden flag. Every call persists the preferences.
        if (which == 1) chart1Visible = visible;
        else if (which == 2) chart2Visible = visible;
        else chart3Hidden = !visible;
        saveDialogPreferences();
    }

    /* helper function to display titles and a okay/feedback response */
    static public class MessageDialog extends DialogFragment {
        /**
         * message and title are static, so they hold whatever the latest newInstance call set.
         */
        static String message, title;

        static MessageDialog newInstance(String msg, String dialogTitle) {
            MessageDialog newMsg = new MessageDialog();
            message = msg;
            title = dialogTitle;
            return newMsg;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            dialogBuilder.setTitle(title).setMessage(message)
                    .setNegativeButton(getString(R.string.ok_button), new OkListener(this))
                    .setPositiveButton(getString(R.string.feedback), new FeedbackListener(this));

            return  dialogBuilder.create();
        }

        @Override
        public void show(FragmentManager fragmentManager, String tag) {
            // Adding through a transaction that allows state loss lets the dialog be shown after
            // state is saved. Any failure only means the dialog does not appear.
            try {
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.add(this, tag);
                ft.commitAllowingStateLoss();
            }
            catch (Exception e) {
                // ignored
            }
        }
    }

    private void sendEmail(String appIssue, String content) {
        String versionName = "3.03.03";
        // The literal is used only when packageInfo is null.
        if (packageInfo != null) versionName = packageInfo.versionName;

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO,
                Uri.fromParts(getResources().getString(R.string.mailto), getResources().getString(R.string.emailaddress), null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name) + " "  + "(v." + versionName + ")" + appIssue);
        emailIntent.putExtra(Intent.EXTRA_TEXT, content);
        // With no app to handle the chooser, a toast is shown instead of the exception reaching
        // the caller.
        try {
            startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.send_email)));
        } catch (android.content.ActivityNotFoundException ex) {
            showToast(R.string.no_email_clients, 0);
        }
    }

    public void populateCellList(com.melrotia.cellinfolite.CellListAdapter cellsAdapter, ArrayList<CellRecord> primary, int primaryOffset, int origPri, ArrayList<CellRecord> secondary, int secondaryOffset, int origSec, int maxCells, boolean dupRecords, boolean isFlight, boolean refresh) {
        String servingText;
        String neighborText;
        boolean showSlotFlag = false;
        boolean s1gone = false;
        boolean s2gone = false;

         // Clearing here matters only for the early return below. Otherwise the adapter is cleared
         // again before filling.
         if (refresh)
            cellsAdapter.clear();

        // nothing to show: single SIM without cells, or multi SIM with both lists empty
        int pSize = primary.size();
        int sSize = secondary.size();
        // Nothing is added when there is nothing to show.
        if (((simCount == 1) && (pSize == 0)) || ((simCount > 1) && (pSize == 0) && (sSize == 0)))
            return;

        servingText = getString(com.melrotia.cellinfolite.R.string.serving);
        neighborText = getString(com.melrotia.cellinfolite.R.string.neighbor);

        cellsAdapter.clear();

        // A slot whose list is empty or whose first record has no service shows no rows at all.
        if ((pSize == 0) || (primary.get(0).noService)) {
            s1gone = true;
        }
        if ((sSize == 0) || (secondary.get(0).noService)) {
            s2gone = true;
        }

        // Rows per slot are capped: origPri = 7 with maxCells = 5 gives 5 rows. The list must hold
        // at least primaryOffset + max1 records.
        int max1 = Math.min(origPri, maxCells);
        int max2 = Math.min(origSec, maxCells);

        // First, the serving cell of slot 1
        if (!s1gone) {
            cellsAdapter.add(new CellListItem(primary.get(0), origPri, servingText, neighborText));
        }

        // Next, the serving cell of slot 2
        if (!isEmulator && !s2gone && dualSimEnabled) {
            CellListItem m;
            if (secondary.get(0).hasServing)
                m = new CellListItem(secondary.get(0), origSec, servingText, neighborText);
            else
                m = new CellListItem(0, secondary.get(0), 0, servingText, getString(R.string.no_serving));
            cellsAdapter.add(m);
        }

        // SLOT #1
        if (!s1gone) {
            boolean rebuild = needsRebuild(primary, secondary, 1);
            for (int i = 0; i < max1; i++) {
                // A group change from the previous record sets the slot flag. Comparing with the
                // previous record needs primaryOffset > 0.
                if (primaryOffset > 0) {
                    showSlotFlag = primary.get(i + primaryOffset).group != primary.get(i + primaryOffset - 1).group;
                }
                if (i == 0) {
                    showSlotFlag = showSlotFlag || (rebuild && (primary.get(i + primaryOffset).group == 1));
                }

                // Records with status 0 are skipped unless dupRecords is set.
                if (dupRecords || (primary.get(i + primaryOffset).status != 0))
                    cellsAdapter.add(new CellListItem(i + primaryOffset, primary.get(i + primaryOffset), servingText, neighborText, showSlotFlag));
            }
        }

        // Otherwise the serving cell of slot 2 goes after the slot 1 cells
        if (isEmulator && !s2gone && dualSimEnabled) {
            CellListItem m;
            if (secondary.get(0).hasServing)
                m = new CellListItem(secondary.get(0), origSec, servingText, neighborText);
            else
                m = new CellListItem(0, secondary.get(0), 0, servingText, getString(R.string.no_serving));
            cellsAdapter.add(m);
        }

        // SLOT #2
        if (!s2gone && dualSimEnabled) {
            needsRebuild(primary, secondary, 2);
            for (int i = 0; i < max2; i++) {
                if (dupRecords || (secondary.get(i + secondaryOffset).status != 0))
                    cellsAdapter.add(new CellListItem(i + secondaryOffset, secondary.get(i + secondaryOffset), servingText, neighborText, showSlotFlag));
            }
        }
    }

    // return indication if we should rebuild the CellList each time
    boolean needsRebuild(ArrayList<CellRecord> primary, ArrayList<CellRecord> secondary, int slot) {
        if (slot == 1)
            return ((primary.size() <= 0) || (simMode2 == 2));
        else
            return ((secondary.size() <= 0) || (simMode2 == 2));
    }

    void addSignalSample(ArrayList<CellRecord> ookList) {
        int yint;

        // Both series form a rolling window of cellCount samples. The oldest sample is dropped
        // from both together so they stay the same length. At most one is removed per call.
        if (lineSeries1.size() >= cellCount) {
            lineSeries1.removeFirst();
            chartSeries2.removeFirst();
        }

        // -1000 marks a missing sample
        if (primarySignal[currentIndex].intValue() == -1000) {
            // A null y value leaves a gap in the plot instead of drawing -1000.
            lineSeries1.addLast(null, null);
        } else {
            lineSeries1.addLast(null, primarySignal[currentIndex]);
        }

        if (neighborSignalValues[currentIndex].intValue() == -1000) {
            chartSeries2.addLast(null, null);
        } else {
            chartSeries2.addLast(null, neighborSignalValues[currentIndex]);
        }

        // the extended series are only shown when the first cell has a valid signal
        if ((ookList.size() <= 0) || (ookList.get(0).signal == -1000)) {
            lineSeries2.setModel(null, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY);
            lineSeries3.setModel(null, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY);
            lineSeries4.setModel(null, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY);
            lineSeries5.setModel(null, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY);
            chartSeries1.setModel(null, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY);
        } else {
            // Each extra series holds a single value taken from chartValues[1] to chartValues[5],
            // so chartValues needs at least 6 entries.
            yint = chartValues[1];
            lineSeries2.setModel(Collections.singletonList(yint), SimpleXYSeries.ArrayFormat.Y_VALS_ONLY);
            yint = chartValues[2];
            lineSeries3.setModel(Collections.singletonList(yint), SimpleXYSeries.ArrayFormat.Y_VALS_ONLY);
            yint = chartValues[3];
            lineSeries4.setModel(Collections.singletonList(yint), SimpleXYSeries.ArrayFormat.Y_VALS_ONLY);
            yint = chartValues[4];
            lineSeries5.setModel(Collections.singletonList(yint), SimpleXYSeries.ArrayFormat.Y_VALS_ONLY);

            yint = chartValues[5];
            chartSeries1.setModel(Collections.singletonList(yint), SimpleXYSeries.ArrayFormat.Y_VALS_ONLY);
        }
    }

    public int[] chartValues;

    public Number[] primarySignal;
    public Number[] neighborSignalValues;

    // In mode 2 the first two entries are swapped unless the alternate map starts with slot 0
    private int[] reorderSlots(int[] slotMap, int[] slotMapAlt, int simMode) {
        // Mode 1, any unknown mode, and mode 2 with slotMapAlt[0] == 0 return the same array, not
        // a copy. Otherwise, slotMap = {1,0} gives a new {0,1}.
        if (simMode == 1) {
            return slotMap;
        } else if (simMode == 2) {
            if ((slotMapAlt[0] == 0)) {
                return slotMap;
            } else {
                int[] newMap = new int[slotMap.length];
                newMap[0] = slotMap[1];
                newMap[1] = slotMap[0];
                return newMap;
            }
        }
        return slotMap;
    }

    /* if SubscriptionManager-based, tell us the mapping -- if not SubscriptionManager-based, we really
       don't know what we have and need to make an educated guess */
    private int[] mapSimSlots(Resources rs, int slotArray[]) {
        // With API 22+ and no reflection, slots follow the subscription order. Positions past the
        // last subscription get -1: one subscription in slot 1 with two entries gives {1,-1}.
        int[] simSlots = new int[slotArray.length];

        if ((Build.VERSION.SDK_INT >= 22) && !reflectionEnabled) {
            try {
                int index = 0;
                int lastIndex = subscriptionInfos.size();
                while (index < slotArray.length) {
                    if (index < lastIndex)
                        simSlots[index] = subscriptionInfos.get(index).getSimSlotIndex();
                    else
                        simSlots[index] = -1;
                    index++;
                }
            }
            catch (Exception ex) {
                simSlots = ReflectionSubIds.mapSlots(rs, slotArray, hasCdmaSlot);
            }
        } else if (reflectionEnabled) {
            if (Build.VERSION.SDK_INT >= 21) {
                simSlots = ReflectionSubIds.mapSlots(rs, slotArray, hasCdmaSlot);
            } else {
                // Below API 21 under reflection, an identity mapping is used. Below API 22 without
                // reflection, the array stays all zeros.
                simSlots = new int[slotArray.length];
                for (int i = 0; i < simSlots.length; i++) {
                    simSlots[i] = i;
                }
            }
        }
        return simSlots;
    }

    // Creates the notification channels (API 26+) or the compat builder, both opening this activity
    void setupNotifications(NotificationManager notificationManager) {
        if (Build.VERSION.SDK_INT >= 26) {
            channelIdSound = getString(R.string.notification_channel1);
            String channelName = getString(R.string.app_name);
            String channelDescription = getString(R.string.notification_channel_description);
            // The two channels differ only in sound. Re-creating an existing channel id does not
            // change its sound or importance, so changes to these settings reach only new
            // installs.
            NotificationChannel soundChannel = new NotificationChannel(channelIdSound, channelName, NotificationManager.IMPORTANCE_HIGH);
            soundChannel.setDescription(channelDescription);
            AudioAttributes soundAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            soundChannel.setSound(Uri.parse("android.resource://" + getString(R.string.package_name) + "/2131689472"), soundAttributes);
            soundChannel.enableLights(false);
            soundChannel.enableVibration(false);
            notificationManager.createNotificationChannel(soundChannel);

            channelIdSilent = getString(R.string.notification_channel1_nosound);
            String silentName = getString(R.string.app_name);
            String silentDescription = getString(R.string.notification_channel_nosound_description);
            NotificationChannel silentChannel = new NotificationChannel(channelIdSilent, silentName, NotificationManager.IMPORTANCE_HIGH);
            silentChannel.setDescription(silentDescription);
            AudioAttributes silentAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            silentChannel.setSound(Uri.parse("android.resource://" + getString(R.string.package_name) + "/2131689473"), silentAttributes);
            silentChannel.enableLights(false);
            silentChannel.enableVibration(false);
            notificationManager.createNotificationChannel(silentChannel);

            // notificationSound picks the channel only when the builder is created, so a later
            // change needs this method to run again.
            notificationBuilder = new Notification.Builder(this, notificationSound ? channelIdSound : channelIdSilent);
            Intent launchIntent = new Intent(this, Arxikh.class);
            launchIntent.setAction(Intent.ACTION_MAIN);
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, launchIntent, 0);
            if ((notificationBuilder != null) && (pendingIntent != null)) {
                notificationBuilder.setContentIntent(pendingIntent);
            }
        }
        else {
            try {
                // The application context is tried first, then the activity. If both fail,
                // compatBuilder keeps its previous value and a toast is shown.
                androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(getApplicationContext());
                builder.setContentTitle(getString(R.string.app_name));
                compatBuilder = builder;
            } catch (Exception e) {
                try {
                    androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(this);
                    builder.setContentTitle(getString(R.string.app_name));
                    compatBuilder = builder;
                } catch (Exception e2) {
                    showToast(R.string.notification_problem, 1);
                }
            }
            Intent launchIntent = new Intent(this, Arxikh.class);
            launchIntent.setAction(Intent.ACTION_MAIN);
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, launchIntent, 0);
            // The launch intent is attached only when a builder exists.
            if ((compatBuilder != null) && (pendingIntent != null)) {
                compatBuilder.setContentIntent(pendingIntent);
            }
        }
    }

    /* UTILITY / INSTANCE VARIABLES */

    int simCount;
    public boolean dualSimEnabled;
    SubscriptionManager subscriptionManager;
    List<SubscriptionInfo> subscriptionInfos;

    boolean isCdma, isEmulator;
    boolean listenDsEnabled, reflectionEnabled;

    String errorLog, debugLog;
    int lastCellCount;

    int cellCount, currentIndex, simMode2;
    int cellsSeen;
    boolean chart1Visible, chart2Visible, chart3Hidden;
    boolean isActive;
    boolean useCellInfo;
    public List<CellInfo> cellInfoList;

    // dual SIM / dual carrier
    boolean hasCdmaSlot;
    public boolean hasPhoneStatePermission;

    // Notifications
    public boolean notificationSound;
    private androidx.core.app.NotificationCompat.Builder compatBuilder;

    public CellInfoReader primaryCell;
    String channelIdSound;
    String channelIdSilent;
    private Notification.Builder notificationBuilder;

    private com.google.android.gms.location.FusedLocationProviderClient locationClient;
}
