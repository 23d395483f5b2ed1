/*
 * Holds one shared controller for a cell and Wi-Fi signal monitor, with nearly all of its data
 * kept in the SignalMonitor singleton `state`. `initialize` loads settings, language, package
 * data, chart series, thresholds and per-SIM TelephonyInfo objects into that state. After that,
 * `updateSlotMapping` picks a source code for each gauge, and `updateGauges` and
 * `updateChartSeries` push the latest readings into gauges and graph series. Background collection
 * runs as WorkManager jobs that `startWorkers` enqueues and `stopWorkers` cancels; their request
 * ids live in the state, so each job is enqueued once. The value -1000 marks "no reading" for
 * signal values throughout.
 */
package app.monitor2;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Parcel;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyDisplayInfo;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.androidplot.xy.SimpleXYSeries;
import com.pelmelix.sdk.vo.MNSIDataForSubscriber;
import com.melrotia.cellinfolite.R;
import com.melrotia.cellinfolite.app.Global1;
import com.melrotia.cellinfolite.utility.CellInfoCollector;
import com.melrotia.cellinfolite.utility.CellInfoHelper;
import com.melrotia.cellinfolite.utility.PermissionChecker;
import com.melrotia.cellinfolite.utility.SettingsLoader;
import com.melrotia.cellinfolite.utility.WifiScanUpdater;
import com.melrotia.cellinfolite.view.MyGauge;
import com.melrotia.cellinfolite.worker.BugFixWorker;
import com.melrotia.cellinfolite.worker.CellsInformationWorker;
import com.melrotia.cellinfolite.worker.PhoneInfoRTParamsWorker;
import com.melrotia.cellinfolite.worker.WifiConnectedWorker;

import app.location.model.ScanState;
import app.location.model.SignalMonitor;
import app.cellinfo.CellIdentityValues;
import app.cellinfo.CellInfoUtils;
import app.cellinfo.CellLog;
import app.cellinfo.CellSignalInfo;
import app.cellinfo.CellSnapshot;
import app.cellinfo.SignalLevels;
import app.cellinfo.TelephonyInfo;
import app.cellinfo.WifiNetworkInfo;
import app.cellinfo.ui.CellInfoAdapter;
import widget.WidgetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Keeps almost no fields of its own; its methods read and write the shared SignalMonitor, so
 * changes made here are seen by every other user of that singleton.
 */
public class CellInfoManager {

  /**
   * Set by the constructor, so the first object built becomes the one returned by getInstance.
   */
  public static CellInfoManager instance;
  /**
   * Fetched in the constructor before the singleton check runs, so even a rejected second
   * construction still touches SignalMonitor.getInstance.
   */
  public SignalMonitor state;
  /**
   * Its isActive flag decides whether layouts in updateSlotMapping reserve gauges for source code
   * 2.
   */
  ScanState deviceHelper = ScanState.getInstance();

  /**
   * A second construction throws once instance is set, so other code must use getInstance instead
   * of new.
   */
  public CellInfoManager() throws Exception {
    state = SignalMonitor.getInstance();
    if (instance != null) throw new Exception("This is a singleton.  Only one instance should be created.");
    else instance = this;
  }

  /**
   * Builds the instance lazily on first call. If construction throws, the stack trace is printed
   * and the current value of instance, possibly null, is returned.
   */
  public static CellInfoManager getInstance() {
    if (instance == null) {
      try {
        instance = new CellInfoManager();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return instance;
  }

  /**
   * Index 0 gives the device's default language and 2 to 8 give fixed codes. Index 1 or any other
   * value falls back to "en", for example 4 gives "ru" and 1 gives "en".
   */
  public static String getLanguageCode(int languageIdx) {
    String languageCode = "en";
    switch (languageIdx) {
      case 0:
        languageCode = Locale.getDefault().getLanguage();
        break;
      case 2:
        languageCode = "es";
        break;
      case 3:
        languageCode = "pt";
        break;
      case 4:
        languageCode = "ru";
        break;
      case 5:
        languageCode = "de";
        break;
      case 6:
        languageCode = "it";
        break;
      case 7:
        languageCode = "fr";
        break;
      case 8:
        languageCode = "pl";
        break;
    }
    return languageCode;
  }

  /**
   * Returns true only on API 30 or later with non-null info, in two cases: network type 20, or
   * network type 13 or 18 with override type 3, 4 or 5. Override 0, 1, 2 or any other value gives
   * false, as does any other network type.
   */
  public static boolean isNrNetwork(TelephonyDisplayInfo info) {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
      if (info != null) {
        if ((info.getNetworkType() == 13) || (info.getNetworkType() == 18)) {
          if (info.getOverrideNetworkType() == 0) {
            return (false);
          } else {
            if ((info.getOverrideNetworkType() == 1) || (info.getOverrideNetworkType() == 2)) {
              return (false);
            } else if ((info.getOverrideNetworkType() == 3) || (info.getOverrideNetworkType() == 4) || (info.getOverrideNetworkType() == 5)) {
              return (true);
            }

          }
        } else if (info.getNetworkType() == 20) {
          return (true);
        }
      }
    }
    return (false);
  }

  /**
   * Unlike isNrNetwork, this returns true for network type 13 or 18 with any override from 1 to 5,
   * and false for type 20. For example, type 13 with override 1 gives true here but false in
   * isNrNetwork.
   */
  public static boolean isNrOverride(TelephonyDisplayInfo info) {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
      if (info != null) {
        if ((info.getNetworkType() == 13) || (info.getNetworkType() == 18)) {
          if (info.getOverrideNetworkType() == 0) {
            return (false);
          } else {
            if ((info.getOverrideNetworkType() == 1) || (info.getOverrideNetworkType() == 2)) {
              return (true);
            } else if ((info.getOverrideNetworkType() == 3) || (info.getOverrideNetworkType() == 4) || (info.getOverrideNetworkType() == 5)) {
              return (true);
            }
          }
        }


      }
    }
    return (false);
  }

  /**
   * Passes through the eight codes the app supports and maps anything else to "en", so "ja"
   * becomes "en". A null argument throws NullPointerException from the first equals call.
   */
  public static String getSupportedLanguage(String languageCode) {
    if (languageCode.equals("en") || languageCode.equals("es") ||
        languageCode.equals("pt") || languageCode.equals("ru") || languageCode.equals("de") ||
        languageCode.equals("fr") || languageCode.equals("it") || languageCode.equals("pl")) {

    } else {
      languageCode = "en";
    }
    return languageCode;
  }

  /**
   * Schedules only when no request is stored in the state and at least one widget exists. The
   * period 6 * 60 * 60 * 1000 ms is six hours. REPLACE under the unique name "BUG_FIX" keeps a
   * single periodic job, and the stored request makes later calls in the same process do nothing.
   */
  private void scheduleBugFix(Context context) {
    if (state.workRequest == null) {
      int count = WidgetManager.getInstance(context).getWidgets().size();
      if (count > 0) {
        state.workRequest = new PeriodicWorkRequest.Builder(BugFixWorker.class, 6 * 60 * 60 * 1000, TimeUnit.MILLISECONDS)
            .build();
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("BUG_FIX", ExistingPeriodicWorkPolicy.REPLACE, state.workRequest);
      }
    }
  }

  /**
   * Appends the latest serving and neighbor values to the history series and refreshes the bar series.
   */
  public void updateChartSeries(List<CellSignalInfo> list) {

    // The history is capped at state.dataState points. Once the cap is reached, the oldest point
    // is dropped from both series together, so the two series stay the same length and their
    // indexes line up.
    int size = state.seriesPrimary.size();
    if (size >= state.dataState) {
      state.seriesPrimary.removeFirst();
      state.seriesSecondary.removeFirst();
    }

    // Values are read for the current lastSim slot. A -1000 value is stored as a null y value,
    // which leaves a gap in the plotted line instead of a point.
    if (state.seriesValuesA[state.lastSim].intValue() == -1000) {
      state.seriesPrimary.addLast(null, null);
    } else {
      state.seriesPrimary.addLast(null, state.seriesValuesA[state.lastSim]);
    }

    if (state.seriesValuesB[state.lastSim].intValue() == -1000) {
      state.seriesSecondary.addLast(null, null);
    } else {
      state.seriesSecondary.addLast(null, state.seriesValuesB[state.lastSim]);
    }

    // The bar series are filled only when the list is non-empty and its first cell has a reading.
    // Each bar gets one value from cellCountsA[1] to [5], and index 0 is not read here. Otherwise
    // the models are set to null, which clears the bars.
    if ((list.size() > 0) && (list.get(0).signalDbm != -1000)) {
      state.graphSeriesA.setModel(Collections.singletonList(state.cellCountsA[1]), SimpleXYSeries.ArrayFormat.Y_VALS_ONLY);
      state.graphSeriesB.setModel(Collections.singletonList(state.cellCountsA[2]), SimpleXYSeries.ArrayFormat.Y_VALS_ONLY);
      state.graphSeriesC.setModel(Collections.singletonList(state.cellCountsA[3]), SimpleXYSeries.ArrayFormat.Y_VALS_ONLY);
      state.graphSeriesD.setModel(Collections.singletonList(state.cellCountsA[4]), SimpleXYSeries.ArrayFormat.Y_VALS_ONLY);
      state.graphSeriesE.setModel(Collections.singletonList(state.cellCountsA[5]), SimpleXYSeries.ArrayFormat.Y_VALS_ONLY);
    } else {
      state.graphSeriesA.setModel(null, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY);
      state.graphSeriesB.setModel(null, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY);
      state.graphSeriesC.setModel(null, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY);
      state.graphSeriesD.setModel(null, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY);
      state.graphSeriesE.setModel(null, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY);
    }
  }

  /**
   * levelMapping gives each gauge a source: 0 is the primary cell list, 1 is the secondary list,
   * and any other value takes the next Wi-Fi network or a blank placeholder. counterA and counterC
   * index the next cell in each list, counterB and counterD count gauges per source for labels,
   * and counterE indexes Wi-Fi. Example: mapping {0,0,1,1,2,2} with cellIndex 1 shows primary
   * cells 0 and 1 labelled serving and neighbour 1, then two secondary cells, then two Wi-Fi
   * networks.
   */
  public void updateGauges(Context context, MyGauge[] gauges, int[] levelMapping) {
    if ((gauges != null) && (levelMapping != null)) {
      int counterA = 0;
      int counterB = 0;
      int counterC = 0;
      int counterD = 0;
      int counterE = 0;
      String technology = null;
      String technologyB = null;
      String technologyC = null;
      int simSlot = 0;

      // With no data, every gauge is first blanked with the redraw flag true. The loop below still
      // runs and overwrites any gauge for which data exists.
      if ((state.getCellInfoCount() == 0) || (state.getPrimaryList(context).size() == 0)) {
        for (int a = 0; a < gauges.length; a++) {
          gauges[a].setValues(-1000);
          gauges[a].update(null, "-", null, true);
        }
      }

      // cellIndex and levelIndex limit how many cells from each list get gauges; a value of 1
      // allows two cells per list.
      int maxPrimary = Math.min(state.cellIndex + 1, gauges.length);
      int maxSecondary = Math.min(state.levelIndex + 1, gauges.length);

      List<CellSignalInfo> primaryCells = state.getPrimaryList(context);
      // Technology labels come from the first cell of each list. leadCell is reused, so it ends up
      // as the cell whose simSlot is taken below.
      CellSignalInfo leadCell = null;
      if (primaryCells.size() > 0) {
        leadCell = primaryCells.get(0);
        technology = leadCell.technology;
      }
      List<CellSignalInfo> neighborCells = state.getSecondaryList(context);
      if (neighborCells.size() > 0) {
        leadCell = neighborCells.get(0);
        technologyB = leadCell.technology;
      }
      if (state.wifiNetworks.size() > 0) {
        technologyC = "+";
      }
      // The slot comes from the first primary cell, else from the first secondary cell, else stays
      // 0. It selects the TelephonyInfo whose roaming and data state drive gauge 0's indicator.
      if (primaryCells.size() > 0) {
        leadCell = primaryCells.get(0);
        simSlot = leadCell.simSlot;
      } else if (neighborCells.size() > 0) {
        leadCell = neighborCells.get(0);
        simSlot = leadCell.simSlot;
      }
      TelephonyInfo info = state.getCellInfoById(simSlot);
      if (info != null) {
        gauges[0].setIndicator(info.roaming, info.dataState);
      }

      int primarySize = state.getPrimaryList(context).size();
      int secondarySize = state.getSecondaryList(context).size();
      int readingCount = state.wifiNetworks.size();
      // These flags are passed as the redraw argument to update. A label change sets one to true,
      // and it then stays true for the remaining gauges of that source during this pass.
      boolean currentState = state.primaryStateDiff.capabilitiesChanged;
      boolean nextState = state.secondaryStateDiff.capabilitiesChanged;

      for (int a = 0; a < gauges.length; a++) {
        // Gauges beyond the end of the mapping array get the serving-cell label and an empty
        // reading.
        if (levelMapping.length <= a) {
          gauges[a].label = getCellLabel(0, false);
          gauges[a].setValues(-1000);
          gauges[a].update(null, "-", null, false);
        } else if (levelMapping[a] == 0) {
          boolean isConnected = false;
          isConnected = state.isSimConnected(context, 0);
          // counterA advances only when a non-null cell is shown, so a null entry is read again by
          // the next primary gauge. counterB below advances for every primary gauge.
          if ((primarySize > counterA) && (counterA < maxPrimary)) {
            CellSignalInfo current = state.getPrimaryList(context).get(counterA);
            String label = getCellLabel(counterB, isConnected);
            if (!label.equals(gauges[a].label)) {
              gauges[a].label = label;
              currentState = true;
            }
            if (current != null) {
              // update gauges
              gauges[a].setRange(current.minDbm, current.maxDbm);
              gauges[a].setValues(current.signalDbm);
              gauges[a].update(current, technology, null, currentState);
              counterA++;
            } else {
              gauges[a].setValues(-1000);
              gauges[a].update(null, "-", null, currentState);
            }
          } else {
            gauges[a].setValues(-1000);
            gauges[a].label = getCellLabel(counterB, isConnected);
            gauges[a].update(null, "-", null, currentState);
          }
          // Label numbering follows gauge position within this source: the first primary gauge is
          // the serving cell, the next is neighbour 1, and so on up to neighbour 5.
          counterB++;
        } else if (levelMapping[a] == 1) {
          boolean isConnected = false;
          isConnected = state.isSimConnected(context, 1);
          // Mirrors the primary branch above for the secondary list, using counterC, counterD and
          // nextState.
          if ((secondarySize > counterC) && (counterC < maxSecondary)) {
            CellSignalInfo ref = state.getSecondaryList(context).get(counterC);
            String description = getCellLabel(counterD, isConnected);
            if (!description.equals(gauges[a].label)) {
              gauges[a].label = description;
              nextState = true;
            }
            if (ref != null) {
              gauges[a].setRange(state.getSecondaryList(context).get(counterC).minDbm, state.getSecondaryList(context).get(counterC).maxDbm);
              gauges[a].setValues(state.getSecondaryList(context).get(counterC).signalDbm);
              gauges[a].update(state.getSecondaryList(context).get(counterC), technologyB, null, nextState);
              counterC++;
            } else {
              gauges[a].setValues(-1000);
              gauges[a].update(null, "-", null, nextState);
            }

          } else {
            gauges[a].setValues(-1000);
            gauges[a].label = getCellLabel(counterD, isConnected);
            gauges[a].update(null, "-", null, nextState);
          }
          counterD++;

          // fill WiFi readings
        } else if (readingCount > counterE) {
          gauges[a].setRange(WifiNetworkInfo.minRssi, 0);
          String ssid = state.wifiNetworks.get(counterE).ssid;
          gauges[a].label = ssid;
          gauges[a].setValues(state.wifiNetworks.get(counterE).rssi);
          gauges[a].update(null, technologyC, state.wifiNetworks.get(counterE), false);
          counterE++;

          // fill empty placeholders
        } else {
          gauges[a].setValues(-1000);
          gauges[a].label = "--";
          gauges[a].update(null, "-", null, false);
        }
      }
    }
  }

  /**
   * Fills state.signalLevels with one source code per gauge for layouts of 6 or 3 gauges. Codes 0
   * and 1 point to the SIM lists and 2 to the ScanState source; any other count leaves the array
   * unchanged.
   */
  public void updateSlotMapping(Context context, int count) {
    // The dual-SIM layout is used only when the device reports multi-SIM and every slot is
    // enabled.
    boolean flagA = state.isMultiSim(context);
    boolean[] enabledSlots = state.getSimEnabledFlags(context);
    for (int a = 0; a < enabledSlots.length; a++) {
      if (!enabledSlots[a]) {
        flagA = false;
      }
    }

    boolean sim0Connected = state.isSimConnected(context, 0);
    boolean sim1Connected = state.isSimConnected(context, 1);
    // Picks the filler code for the last gauge or gauges. It starts at 1 when firstSim is 2, but
    // is overridden by: 2 if scanning is active, 0 if SIM 0 is connected, 1 if SIM 1 is connected.
    // Example: scanning off, only SIM 1 connected gives 1, so the 3-gauge dual layout with
    // firstSim 1 becomes {0,1,1}.
    int unsupportedSimSlot = 0;
    if (state.firstSim == 2) {
      unsupportedSimSlot = 1;
    }

    if (deviceHelper.isActive()) {
      unsupportedSimSlot = 2;
    } else if (sim0Connected) {
      unsupportedSimSlot = 0;
    } else if (sim1Connected) {
      unsupportedSimSlot = 1;
    }


    // firstSim is recomputed first. A value of 1 puts code 0 in the leading gauges, and any other
    // value puts code 1 first.
    if (flagA) {
      state.firstSim = resolveSimSlot(context);
      if (state.firstSim == 1) {
        if (count == 6) {
          if (deviceHelper.isActive()) {
            state.signalLevels = new int[]{0, 0, 1, 1, 2, 2};
          } else {
            state.signalLevels = new int[]{0, 0, 1, 1, unsupportedSimSlot, unsupportedSimSlot};
          }
        } else if (count == 3) {
          state.signalLevels = new int[]{0, 1, unsupportedSimSlot};
        }
      } else {
        if (count == 6) {
          if (deviceHelper.isActive()) {
            state.signalLevels = new int[]{1, 1, 0, 0, 2, 2};
          } else {
            state.signalLevels = new int[]{1, 1, 0, 0, unsupportedSimSlot, unsupportedSimSlot};
          }
        } else if (count == 3) {
          state.signalLevels = new int[]{1, 0, unsupportedSimSlot};
        }
      }
    } else {
      // Without the dual layout, one SIM fills all six gauges with code 0, or three with 0 and
      // three with 2 while scanning. With several SIMs but not all enabled, the code for firstSim
      // fills the gauges. While scanning, portrait shows three SIM gauges and landscape shows four
      // before the two code-2 gauges.
      int simCount = state.getSimCount(context);
      if (simCount == 1) {
        if (count == 6) {
          if (deviceHelper.isActive()) {
            state.signalLevels = new int[]{0, 0, 0, 2, 2, 2};
          } else {
            state.signalLevels = new int[]{0, 0, 0, 0, 0, 0};
          }
        } else if (count == 3) {
          state.signalLevels = new int[]{0, 1, unsupportedSimSlot};
        }
      } else {
        state.firstSim = resolveSimSlot(context);
        if (state.firstSim == 1) {
          if (count == 6) {
            if (deviceHelper.isActive()) {
              if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                state.signalLevels = new int[]{0, 0, 0, 2, 2, 2};
              } else {
                state.signalLevels = new int[]{0, 0, 0, 0, 2, 2};
              }
            } else {
              state.signalLevels = new int[]{0, 0, 0, 0, 0, 0};
            }
          } else if (count == 3) {
            state.signalLevels = new int[]{0, 1, unsupportedSimSlot};
          }
        } else {
          if (count == 6) {
            if (deviceHelper.isActive()) {
              if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                state.signalLevels = new int[]{1, 1, 1, 2, 2, 2};
              } else {
                state.signalLevels = new int[]{1, 1, 1, 1, 2, 2};
              }
            } else {
              state.signalLevels = new int[]{1, 1, 1, 1, 1, 1};
            }
          } else if (count == 3) {
            state.signalLevels = new int[]{1, 0, unsupportedSimSlot};
          }
        }
      }
    }
  }

  /**
   * Also returns true for a non-empty log whenever state.maxLevel is 2.
   */
  public boolean isListEmptyOrSingle(List<CellSnapshot> log) {
    return log == null || log.size() <= 0 || state.maxLevel == 2;
  }

  /**
   * levelType 1 checks the primary list and any other value checks the secondary list. An empty
   * list gives true, and a non-empty list gives true only when state.maxLevel is 2.
   */
  public boolean isMissingCells(List<CellSignalInfo> primary, List<CellSignalInfo> secondary, int levelType) {
    boolean result = true;
    if (levelType == 1) {
      if (primary.size() > 0) {
        if (state.maxLevel == 2) {
          result = true;
        } else {
          result = false;
        }
      } else {
        return true;
      }
    } else {
      if (secondary.size() > 0) {
        if (state.maxLevel == 2) {
          result = true;
        } else {
          result = false;
        }
      } else {
        return true;
      }
    }
    return result;
  }

  public int getDataSimSlot(Context context) {
    // returns 2 when the default data subscription is on the second slot, otherwise 1
    int simCount = state.getSimCount(context);
    // With zero or one SIM, no subscription lookup is made.
    if ((simCount == 0) || (simCount == 1)) {
      return 1;
    }
    // getDefaultDataSubscriptionId needs API 24 and the phone-state permission; without either,
    // slot 1 is reported.
    if ((PermissionChecker.getInstance().getPhoneStatePermission(context))
        && (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)) {
      SubscriptionManager mgr = state.getSubscriptionManager(context);
      int defaultDataId = SubscriptionManager.getDefaultDataSubscriptionId();
      SubscriptionInfo subSlotZero = mgr.getActiveSubscriptionInfoForSimSlotIndex(0);
      if (subSlotZero != null) {
        subSlotZero.getSubscriptionId();
      }
      SubscriptionInfo subSlotOne = mgr.getActiveSubscriptionInfoForSimSlotIndex(1);
      // Only slot 1's subscription is compared with the default data id. If slot 1 has no active
      // subscription, the result is 1.
      if ((subSlotOne != null) && (subSlotOne.getSubscriptionId() == defaultDataId)) {
        return 2;
      } else {
        return 1;
      }
    }
    return 1;
  }

  /**
   * The name is resolved inside the app's private files directory. The result is false when the
   * file is absent, when deletion fails or when any exception is thrown.
   */
  public boolean deleteFile(Context context, String filename) {
    boolean result = false;
    try {
      File file = new File(context.getApplicationContext().getFilesDir().getAbsolutePath(), filename);
      if (file.exists()) {
        result = file.delete();
      }
    } catch (Exception e) {
    }
    return result;
  }

  /**
   * The subject is built as the app name, then " (v." plus the version plus ")", then `from`. The
   * version comes from packageInfo once initialize has loaded it, otherwise from the fixed string.
   * If no app can handle the send intent, a short toast is shown instead.
   */
  public void sendFeedbackEmail(Context context, String from, String template) {
    String version = "3.03.03";
    if (state.packageInfo != null) {
      version = state.packageInfo.versionName;
    }
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("message/rfc822");
    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{context.getResources().getString(R.string.emailaddress)});
    intent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.app_name) + " (v." + version + ")" + from);
    intent.putExtra(Intent.EXTRA_TEXT, template);
    try {
      context.startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.send_email)));
    } catch (ActivityNotFoundException e) {
      showToast(context, R.string.no_email_clients, Toast.LENGTH_SHORT);
    }
  }

  public CellSignalInfo findSaCell(int simSlot) {
    // Slot 0 searches the primary list and any other slot the secondary list. The application
    // instance is the context, so no caller context is needed.
    List<CellSignalInfo> list = simSlot == 0 ? state.getPrimaryList(Global1.instance) : state.getSecondaryList(Global1.instance);
    for (CellSignalInfo cell : list) {
      // Returns the first cell with raw type code 2 and technology "5G(SA)", or null when none
      // match.
      if (cell.rawTypeCode == 2 && (cell.technology.equals("5G(SA)"))) {
        return cell;
      }
    }
    return null;
  }

  /**
   * Counter 0 gives the serving-cell string and 1 to 5 give the neighbour strings nb1 to nb5. Any
   * other counter returns null.
   */
  public String getCellLabel(int counter, boolean isConnected) {
    String label = null;
    if (counter == 0) {
      label = Global1.instance.getString(R.string.scell);
    } else if ((counter - 1) == 0) {
      label = Global1.instance.getString(R.string.nb1);
    } else if ((counter - 1) == 1) {
      label = Global1.instance.getString(R.string.nb2);
    } else if ((counter - 1) == 2) {
      label = Global1.instance.getString(R.string.nb3);
    } else if ((counter - 1) == 3) {
      label = Global1.instance.getString(R.string.nb4);
    } else if ((counter - 1) == 4) {
      label = Global1.instance.getString(R.string.nb5);
    }
    return label;
  }

  /**
   * Rebuilds the per-SIM TelephonyInfo list from scratch: one entry for each slot that returns
   * subscriber data, so zero, one or two entries. It needs state.labelA set first, which
   * initialize does before calling it. firstSim is resolved last, after the CDMA flags have been
   * refreshed.
   */
  public void refreshSubscriptions(Context passedContext) {
    PermissionChecker checker = PermissionChecker.getInstance();
    CellInfoHelper helper = new CellInfoHelper();
    state.scanning = helper.isCdmaPhone();

    MNSIDataForSubscriber sim0Data = state.getDataForSubscriber(passedContext, 0);
    MNSIDataForSubscriber sim1Data = state.getDataForSubscriber(passedContext, 1);
    ArrayList<TelephonyInfo> pairs = new ArrayList<TelephonyInfo>();
    if (sim0Data != null) {
      pairs.add(new TelephonyInfo(passedContext, sim0Data, state.getTelephonyManagerForSlot(passedContext, sim0Data.simSlot), state.getSubscriptionManager(passedContext),
          state.scanning, checker.getPhoneStatePermission(passedContext), state.labelA, state.getSimCount(passedContext), sim0Data.simSlot, sim0Data.subscriber, state.enabledG));
    }
    if (sim1Data != null) {
      pairs.add(new TelephonyInfo(passedContext, sim1Data, state.getTelephonyManagerForSlot(passedContext, sim1Data.simSlot), state.getSubscriptionManager(passedContext),
          state.scanning, checker.getPhoneStatePermission(passedContext), state.labelA, state.getSimCount(passedContext), sim1Data.simSlot, sim1Data.subscriber, state.enabledG));
    }
    state.setCellInfos(pairs);
    state.monitoring = helper.isSecondSimCdma();
    state.firstSim = resolveSimSlot(passedContext);
  }

  /**
   * The manager is cached in the state and created only on API 22 or later, with
   * SubscriptionManager.from used if the system service is null. On older APIs the cached value,
   * normally null, is returned.
   */
  public SubscriptionManager getSubscriptionManager(Context passedContext) {
    if ((null == state.subscriptionManager)
        && (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1)) {
      state.subscriptionManager = (SubscriptionManager) passedContext.getApplicationContext()
          .getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
      if (state.subscriptionManager == null) {
        state.subscriptionManager = SubscriptionManager.from(passedContext.getApplicationContext());
      }
    }
    return (state.subscriptionManager);
  }

  /**
   * Looks up the package named in the package_name resource. If that fails, the context's own
   * ApplicationInfo is used; null is returned only if both lookups throw.
   */
  public ApplicationInfo getAppInfo(Context context) {
    ApplicationInfo result = null;
    try {
      String name = context.getResources().getString(R.string.package_name);
      result = context.getApplicationContext().getPackageManager().getApplicationInfo(name, 0);
    } catch (Exception e) {
      try {
        result = context.getApplicationInfo();
      } catch (Exception e2) {
        result = null;
      }
    }
    return result;
  }

  // initialize shared state, settings, graph series and subscriptions
  public void initialize(Context context) {
    // Every later call uses the application context, so objects stored in the state are tied to
    // the application rather than to the caller.
    Context passedContext = context.getApplicationContext();
    state.bssid = passedContext.getString(R.string.networkcellinfolite_folder);
    PermissionChecker.getInstance();

    // Preferences are loaded before and again after the store restart, and refreshUpdateCode runs
    // only after the second load.
    SettingsLoader loader = new SettingsLoader();
    loader.loadReflectionPreferences(passedContext);
    loader.loadPreferences(passedContext);

    // cellCount holds the platform API level here.
    state.cellCount = android.os.Build.VERSION.SDK_INT;
    state.getStore(passedContext).restart();
    loader.loadPreferences(passedContext);
    loader.refreshUpdateCode();

    // initialize Wi-Fi manager
    WifiScanUpdater updater = new WifiScanUpdater();
    updater.updateWifiState(passedContext, state.getWifiManager(passedContext));

    // fixedFlag swaps two pairs of limits. Unset gives minSamples 50, sdkLimitB 3, colorLimit 500
    // and pixelLimit 250; set reverses each pair.
    if (!state.fixedFlag) {
      state.minSamples = 50;
      state.sdkLimitB = 3;
      state.colorLimit = 500;
      state.pixelLimit = 250;
    } else {
      state.minSamples = 3;
      state.sdkLimitB = 50;
      state.colorLimit = 250;
      state.pixelLimit = 500;
    }

    state.locationManager = (LocationManager) passedContext.getApplicationContext()
        .getSystemService(Context.LOCATION_SERVICE);

    // On API 24 or later, applyLocale ignores sampleLimit and returns the device language. The
    // result is then narrowed to a supported code, so a device language of "ja" stores "en".
    state.labelA = applyLocale(passedContext, state.sampleLimit);
    state.labelA = getSupportedLanguage(state.labelA);
    state.enabledF = passedContext.getApplicationContext().getPackageManager()
        .hasSystemFeature(PackageManager.FEATURE_TELEPHONY);

    state.appInfo = getAppInfo(passedContext);
    if (state.appInfo == null) {
      state.appInfo = passedContext.getApplicationInfo();
    }
    try {

      state.packageInfo = passedContext.getApplicationContext()
          .getPackageManager()
          .getPackageInfo(passedContext.getPackageName(), 0);
    } catch (Exception e) {
    }
    // labelB is the APK path. It is retried with the context's own ApplicationInfo if the first
    // lookup gave none.
    if (state.appInfo != null) {
      state.labelB = state.appInfo.publicSourceDir;
    }
    if (state.labelB == null) {
      if (state.appInfo == null) {
        state.appInfo = passedContext.getApplicationInfo();
      }
      if (state.appInfo != null) {
        state.labelB = state.appInfo.publicSourceDir;
      }
    }
    // Both values derive from the APK file size. With a size of 10,000 and longInterval 1,000,
    // lastUpdateMillis becomes 9,000; rssiMax is the size minus batchSize, rounded. Without a
    // path, 872 is used.
    if (state.labelB != null) {
      File file = new File(state.labelB);
      long c = file.length();
      long d = c - state.longInterval;
      state.lastUpdateMillis = d;
      state.rssiMax = Math.round(file.length() - state.batchSize);
    } else {
      state.lastUpdateMillis = 872;
    }

    passedContext.getResources();
    // Series are sized by dataState, the same cap that updateChartSeries trims to, so this must
    // run before any chart update.
    createSeries(passedContext, state.dataState);

    if (state.appInfo == null) {
      state.appInfo = getAppInfo(passedContext);
      if (state.appInfo == null) {
        state.appInfo = passedContext.getApplicationInfo();
      }
    }

    state.lastScanMillis = CellInfoUtils.getApkTime(state.appInfo);
    state.appLabel = CellInfoUtils.formatCompactDate(state.lastScanMillis);
    // Fills cellCountsB, which pickThresholds reads a few steps below, so this call must come
    // first.
    updateNetworkTypes(passedContext, state.defaultSim);
    for (int a = 0; a < state.cells.length; a++) {
      state.cells[a] = new CellIdentityValues();
    }
    state.cellInfoAdapter = new CellInfoAdapter(passedContext, state.cellData, state.getLabelColors(), state.getLabelColorsDark(), state.getSimLabelColors(), false, state.signalFlag, state.getSimCount(passedContext), state.graphVisible);
    state.installerName = passedContext.getPackageManager()
        .getInstallerPackageName(passedContext.getPackageName());
    // peakCell and currentCell resume from the last logged entries when logs exist. lastCell and
    // neighborCell always start fresh.
    int size = state.primaryCellLogs.size();
    int sizeB = state.secondaryCellLogs.size();
    state.lastCell = new CellLog(true);
    state.neighborCell = new CellLog(true);
    if (size > 0) {
      state.peakCell = state.primaryCellLogs.get(size - 1);
    } else {
      state.peakCell = new CellLog(true);
    }
    if (sizeB > 0) {
      state.currentCell = state.secondaryCellLogs.get(sizeB - 1);
    } else {
      state.currentCell = new CellLog(true);
    }
    // Thresholds come from the freshly created lastCell and cellCountsB. cellCountsA later feeds
    // bar series 1 to 5 in updateChartSeries.
    state.cellCountsA = SignalLevels.pickThresholds(state.lastCell.getGeneration(), state.lastCell.getMcc(), state.cellCountsB);
    state.levels = WifiNetworkInfo.buildLevelThresholds(deviceHelper.sampleRate);
    // A null installer name, as reported by the package manager, sets exitFlag.
    if (state.installerName == null) {
      state.exitFlag = true;
    }
    // Runs last because it reads labelA, set above.
    refreshSubscriptions(passedContext);
  }

  /**
   * The whole file is read into one array sized by the channel size. The parcel is rewound to
   * position 0 before readBundle, because unmarshall leaves the position at the end. Any exception
   * returns the bundle read so far, normally null.
   */
  public Bundle readBundle(Context context, String filename) {
    Parcel parcel = Parcel.obtain();
    Bundle bundle = null;
    try {
      FileInputStream stream = context.openFileInput(filename);
      int size = (int) stream.getChannel().size();
      byte[] bytes = new byte[size];
      stream.read(bytes, 0, size);
      stream.close();
      parcel.unmarshall(bytes, 0, size);
      parcel.setDataPosition(0);
      bundle = parcel.readBundle();
      bundle.putAll(bundle);
      return bundle;
    } catch (Exception e) {
      parcel.recycle();
      return bundle;
    }
  }

  /**
   * Both arrays start full of nulls, which the series treat as missing points.
   */
  public void initSeries(int samples) {
    state.seriesValuesA = new Number[samples];
    state.seriesValuesB = new Number[samples];
  }

  /**
   * Creates the serving and neighbor history series used by the graph.
   */
  public void createSeries(Context context, int samples) {
    // Arrays are allocated only on the first call, so later calls reuse them and ignore samples.
    // Arrays.asList gives a fixed-size list view of each array, and useImplicitXVals plots each
    // value against its index.
    if (state.seriesValuesA == null) {
      initSeries(samples);
    }
    state.seriesPrimary = new SimpleXYSeries(Arrays.asList(state.seriesValuesA),
        SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, context.getString(R.string.serving_s));
    state.seriesPrimary.useImplicitXVals();
    state.seriesSecondary = new SimpleXYSeries(Arrays.asList(state.seriesValuesB),
        SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, context.getString(R.string.neighbor_n) + "1");
    state.seriesSecondary.useImplicitXVals();
  }

  /**
   * MODE_PRIVATE replaces any existing file. Any exception gives false, and the parcel is recycled
   * in every case by the finally block.
   */
  public boolean writeBundle(Context context, Bundle bundle, String filename) {
    Parcel parcel = Parcel.obtain();
    try {
      FileOutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
      bundle.writeToParcel(parcel, 0);
      stream.write(parcel.marshall());
      stream.flush();
      stream.close();
    } catch (Exception e) {
      return false;
    } finally {
      parcel.recycle();
    }
    return true;
  }

  public int resolveSimSlot(Context context) {
    // preferredSim 0 means follow the default data SIM, giving 1 or 2. Any other stored value is
    // returned unchanged.
    if (state.preferredSim == 0) {
      return getDataSimSlot(context);
    } else {
      return state.preferredSim;
    }
  }

  public String applyLocale(Context context, int localeChoice) {
    String languageCode = getLanguageCode(localeChoice);

    DisplayMetrics dm = context.getResources().getDisplayMetrics();
    Configuration conf = context.getResources().getConfiguration();

    // Below API 24 the chosen locale is applied to the resources and to Locale's default. From API
    // 24 the choice is reset to 0 in the state and the device language is returned, so index 2 on
    // API 30 yields the device language, not "es".
    boolean flag = (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) ? true : false;
    if (flag) {
              /* deprecated call */
      conf.locale = new Locale(languageCode.toLowerCase());
      Locale.setDefault(conf.locale);
      context.getResources().updateConfiguration(conf, dm);
    } else {
      state.sampleLimit = 0;
      languageCode = getLanguageCode(0);
    }
    return languageCode;
  }

  public void showToast(Context passedContext, int message, int duration) {
    // The toast is shown with the application context and skipped when that context is null.
    if (passedContext.getApplicationContext() != null) {
      Toast.makeText(passedContext.getApplicationContext(), message, duration).show();
    }
  }

  /**
   * Nothing starts until the intro has been shown. Each worker is enqueued when its widget type
   * exists or when showHelpDocs is false. Unique names with KEEP, together with the stored ids,
   * stop duplicate enqueues. Example: showHelpDocs true with only a Wi-Fi widget starts just
   * WifiConnectedWorker and sets sessionActive.
   */
  public void startWorkers(Context context, boolean showHelpDocs) {
    Log.d("PERFORMANCE", " CellDataCollection " + showHelpDocs);
    if (!Global1.instance.isIntroShown()) {
      return;
    }
    WidgetManager widgetManager = WidgetManager.getInstance(context);
    state.sessionActive = false;
    if (showHelpDocs) {
      if (widgetManager.hasSimWidgets() || widgetManager.hasWifiWidget()) {
        state.sessionActive = true;
      }
    }

    if ((widgetManager.hasSimWidgets()) || (!showHelpDocs)) {
      // The static enabled flags are set even when the worker is already queued, and stopWorkers
      // clears them again.
      CellsInformationWorker.enabled = true;
      if (state.sessionId == null) {
        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(CellsInformationWorker.class).build();
        WorkManager.getInstance(context).enqueueUniqueWork("cell_info", ExistingWorkPolicy.KEEP, oneTimeWorkRequest);
        state.sessionId = oneTimeWorkRequest.getId();
      }
    }
    if ((widgetManager.hasSimWidgets()) || (!showHelpDocs)) {
      PhoneInfoRTParamsWorker.enabled = true;
      if (state.groupId == null) {
        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(PhoneInfoRTParamsWorker.class).build();
        WorkManager.getInstance(context).enqueueUniqueWork("phone_info", ExistingWorkPolicy.KEEP, oneTimeWorkRequest);
        state.groupId = oneTimeWorkRequest.getId();
      }
    }
    if ((widgetManager.hasWifiWidget()) || (!showHelpDocs)) {
      WifiConnectedWorker.enabled = true;
      if (state.requestId == null) {
        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(WifiConnectedWorker.class).build();
        WorkManager.getInstance(context).enqueueUniqueWork("wifi", ExistingWorkPolicy.KEEP, oneTimeWorkRequest);
        state.requestId = oneTimeWorkRequest.getId();
      }
    }
    scheduleBugFix(context);
  }

  /**
   * Restarts the collector, then starts every worker regardless of widgets, because showHelpDocs
   * is false.
   */
  public void resetCollection(Context context) {
    CellInfoCollector.getInstance(context).restart();
    startWorkers(context, false);
  }


  /**
   * Mirrors startWorkers: only workers whose widget type is absent are cancelled. Clearing the ids
   * lets a later startWorkers enqueue them again, and sessionActive stays true while any widget
   * remains.
   */
  public void stopWorkers(Context context) {
    WidgetManager widgetManager = WidgetManager.getInstance(context);
    state.sessionActive = false;
    if (widgetManager.hasSimWidgets() || widgetManager.hasWifiWidget()) {
      state.sessionActive = true;
    }
    if (!(widgetManager.hasSimWidgets())) {
      CellsInformationWorker.enabled = false;
      if (state.sessionId != null) {
        WorkManager.getInstance(context).cancelWorkById(state.sessionId);
        state.sessionId = null;
      }
    }
    if (!(widgetManager.hasSimWidgets())) {
      PhoneInfoRTParamsWorker.enabled = false;
      if (state.groupId != null) {
        WorkManager.getInstance(context).cancelWorkById(state.groupId);
      }
      state.groupId = null;
    }
    if (!(widgetManager.hasWifiWidget())) {
      WifiConnectedWorker.enabled = false;
      if (state.requestId != null) {
        WorkManager.getInstance(context).cancelWorkById(state.requestId);
      }
      state.requestId = null;
    }
  }

  /**
   * Both tables are keyed by defaultSim. cellCountsB is the input that pickThresholds uses in
   * initialize.
   */
  public void updateNetworkTypes(Context context, int defaultSim) {
    state.sampleIds = SignalLevels.getLevelThresholds(defaultSim);
    state.cellCountsB = SignalLevels.getAltThresholds(defaultSim);
  }


}
