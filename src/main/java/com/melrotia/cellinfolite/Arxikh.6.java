package com.melrotia.cellinfolite;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.util.SparseIntArray;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import app.cellinfo.AppConstants;
import app.cellinfo.CellInfoUtils;
import com.melrotia.cellinfolite.info.CellUpdateHelper;
import compat.telephony.mtk.PhoneListenerCompat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Activity whose fields hold the SIM, cell, Wi-Fi and graph state that buildDebugInfo reads into
 * its troubleshooting report.
 */
public class Arxikh extends FragmentActivity
    implements ActivityCompat.OnRequestPermissionsResultCallback,
        SharedPreferences.OnSharedPreferenceChangeListener,
        CellUpdateHelper.CellUpdateListener {
  public boolean dualSimEnabled;
  public boolean dataSimActive;
  public boolean[] cellFlags;
  String debugLog;
  private LocationManager locationManager;
  public TelephonyManager telephonyManager;
  public PhoneListenerCompat adHelper;
  boolean cellApiEnabled;
  SubscriptionManager subscriptionManager;
  int sdkVersion;
  private ConnectivityManager connectivityManager;
  boolean reflectionEnabled;
  CellInfo2 cellInfo;
  public boolean notificationBar;
  public boolean keepScreenOn;
  boolean compactLayout;
  String simInfoText;
  public String carrierName;
  boolean isCdma;
  int simMode2; // 1 = RSSI, otherwise RSCP
  boolean wifiEnabled2;
  boolean isLteCdma;
  int binWidth;
  boolean scanAlwaysAvailable;
  boolean sim2Active;
  boolean hasVpn;
  SparseIntArray bandMap; // earfcn
  int wifiState;
  SparseIntArray bandMapSecondary; // uarfcn
  boolean wifi5GhzSupport;
  SparseIntArray bandMapTertiary; // arfcn
  int elapsedTime;
  public int[] signalSortOrder;
  int secondaryCount;
  int cellsSeen;
  int lastCellCount;
  int scanPeriod;
  int matchTotal;
  ArrayList<Boolean> cellFlags2;
  boolean scanStarted;
  int sameNeighbors2;
  ArrayList<Boolean> cellListNewChange;
  public boolean mapStateAgreed;
  public boolean locationConsent;
  public boolean agreeMlsRequest;
  public boolean notifyConsent;
  int simCount;
  public List<TelephonyManager> telephonyManagers;
  List<SubscriptionInfo> subscriptionInfos;
  boolean cdmaActive;
  boolean displayedInitState;
  boolean dualCellListS;
  boolean verboseDebug;
  int displayMode3;
  public boolean bandsEnabled;
  boolean isRscpNeighbor;
  String lastSim1Text;
  String lastSim2Text;

  // vars for graphs display
  int boundsMinA;
  int boundsMaxA;
  int boundsMinB;
  int boundsMaxB;
  int binCount;
  int primaryIndex;
  int pendingIndex;
  public int lteThresholdType;
  public int displayMode; // SIM shown: 1 or 2
  public ArrayList<SimSlot> simInfos;
  String errorLog;
  int[] cellListIds;
  public boolean hasPhoneStatePermission;
  boolean hasLocationPermission;
  boolean locationPermission;
  boolean coarsePermission;
  boolean wifiEnabled;
  List<ScanResult> scanResults;
  ArrayList<ConnectivityUtils> extraCells;
  int maxSignal;

  /**
   * Build Debug info to send for troubleshooting.
   */
  public String buildDebugInfo(
      final List<CellInfo> cells,
      final List<CellInfo> cellsS,
      CellLocation simLocation,
      CellLocation simLocation2,
      List<NeighboringCellInfo> neighboringCells,
      ArrayList<CellRecord> cellList,
      ArrayList<CellRecord> cellListS,
      ArrayList<String> operatorIds,
      CellInfoReader cellInfoReader1,
      CellInfoReader cellInfoReader2,
      List<CellInfoReader> neighbors,
      boolean systemDiagnose) {
    // cells, cellsS, both CellLocations, neighboringCells and the two readers may be null.
    // cellList, cellListS, neighbors, simInfos, telephonyManagers and extraCells are used without
    // null checks, and cellFlags needs two entries when simCount > 1. Besides returning the text,
    // this overwrites simInfoText and dataSimActive, reloads the first SimSlot and recounts the
    // SIMs.
    final Resources r = getResources();

    final int simCount2 = simInfos.size();
    int primarySize = (cells == null ? 0 : cells.size());
    final int secondarySize = (cellsS == null ? 0 : cellsS.size());
    // Record sizes are captured before any text is built and compared again before indexed access
    // below. If cellList or cellListS changes length in between, the report ends early with an
    // "array size changed" note instead of indexing with the old sizes.
    final int primaryRecordSize = cellList.size();
    final int secondaryRecordSize = cellListS.size();

    final boolean isJbMr1 =
        android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1;

    // When both API 17 lists are non-empty, primarySize is capped at secondarySize, e.g. 7 and 3
    // give 3. Below it is only used as a "> 0" gate and the printed counts come from cells.size(),
    // so the cap never hides cells from the report.
    if (secondarySize > 0 && primarySize > secondarySize) {
      primarySize = secondarySize;
    }

    try {
      android.app.ActivityManager mActivityManager =
          (android.app.ActivityManager) getApplicationContext()
              .getSystemService(Context.ACTIVITY_SERVICE);
      ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();

      cellInfo.setMemoryInfo(CellInfoUtils.getRamInfo(mActivityManager, memoryInfo));
    } catch (Exception x) {
      // memory info is optional
    }

    // Prefixing "" makes msg a String even if describe returns null, which then prints as "null".
    String msg = "" + cellInfo.describe(false);
    if (!compactLayout) {
      msg += "Soft keys ON: " + keepScreenOn + "\n";
    }
    msg += "\n==========================\n\n" + getString(R.string.note_on_debuginfo);

    // location diagnostics
    boolean location_enabled = false;
    if (locationManager != null) {
      location_enabled =
          locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
              || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    msg += "\n";
    if (sdkVersion < android.os.Build.VERSION_CODES.M) {
      msg += "\nAndroid API : " + sdkVersion;
    }
    msg += "\nLocation access : " + hasLocationPermission + " / enabled : " + location_enabled;
    msg += "\nPhone State access : " + hasPhoneStatePermission;
    msg += "\nWrite access : " + locationPermission;
    msg += "\nWiFi State access : " + coarsePermission;
    msg += "\nAPI : " + errorLog + " |R " + reflectionEnabled + ", " + systemDiagnose;

    msg += "\n\nAgree to save Map state : " + mapStateAgreed;
    msg += "\nAgree to allow saving Logs : " + locationConsent;
    msg += "\nAgree to connect to DB : " + agreeMlsRequest;
    msg += "\nShow dialog again : " + !notifyConsent;

    // simInfoText is kept on the activity as well as appended to the report.
    simInfoText = buildSystemInfo(telephonyManager, simCount);

    msg += "\n\n" + simInfoText;
    if (simCount2 > 0) {
      // load refreshes the first slot before its call-capability fields are read, so these lines
      // show its current state.
      simInfos.get(0).load(r, telephonyManager);
      msg += "\nVoice call capable : " + simInfos.get(0).voiceCapable;
      msg += "\nVideo call available : " + simInfos.get(0).videoCallAvailable;
      msg += "\nVoLTE available : " + simInfos.get(0).volteAvailable;
      msg += "\nWiFi calling available : " + simInfos.get(0).wifiCallingAvailable;
    }

    msg += "\n\nAirplane Mode : " + AppConstants.isAirplaneModeOn(this);
    // The old dataSimActive is printed first, then recomputed and printed after the dash, e.g.
    // "Network : false-true". The recomputed value decides below whether the detailed SIM1 and
    // SIM2 sections are printed, so keep this order.
    msg += "\nNetwork : " + dataSimActive;
    dataSimActive = shouldRefresh(simLocation, simLocation2, r);
    msg += "-" + dataSimActive;
    msg += " / Type = " + telephonyManager.getNetworkType();
    msg += " (" + AppConstants.networkTypeName(telephonyManager.getNetworkType()) + ")";
    if (systemDiagnose) {
      int[] subIds = ReflectionSubIds.getSubIds(r, telephonyManager, 2);
      // Only a first entry in 1..19 is appended; 0, negative and larger values are left out.
      if (subIds[0] > 0 && subIds[0] <= 19) {
        msg += " |R " + subIds[0] + " (" + AppConstants.networkTypeName(subIds[0]) + ")";
      }
    }
    final NetworkInfo network = connectivityManager.getActiveNetworkInfo();
    if (network != null) {
      if (network.getType() == ConnectivityManager.TYPE_WIFI) {
        msg += "\nData : WiFi";
      } else if (network.getType() == ConnectivityManager.TYPE_MOBILE) {
        msg += "\nData : Mobile";
      }
    } else {
      msg += "\nData : OFF";
    }

    // avoid array index errors, report only
    if (primaryRecordSize != cellList.size()) {
      return msg + "\n\narray size changed (1)... try system info again";
    }
    if (secondaryRecordSize != cellListS.size()) {
      return msg + "\n\narray size changed (1)... try system info again";
    }

    // simMode
    if (primaryRecordSize != 0 && cellList.get(0).summary.contains("USINGSIGL")) {
      msg += "\n\nReliability : dBm values are quantized (due to manufacturer restriction)";
    }

    // cell location
    msg += "\n\nCell (API 1) : " + !cellApiEnabled;
    // getCellLocation is only called with location permission. A SecurityException prints "SE" and
    // any other failure prints "EX", so the two cases stay apart in the report.
    if (hasLocationPermission) {
      try {
        msg += "\n-- getCellLocation = " + telephonyManager.getCellLocation();
      } catch (SecurityException x) {
        msg += "\n-- getCellLocation = SE";
      } catch (Exception x) {
        msg += "\n-- getCellLocation = EX";
      }
    }
    msg += "\n-- ";
    if (simLocation == null) {
      // When no location was passed in, a fresh getCellLocation is tried first, then the reader's
      // cached cellLocation. An exception from getCellLocation skips the reader fallback. The line
      // still starts with "null;" to show the passed value was missing.
      CellLocation alternativeTry = null;
      try {
        // try getCellLocation() again
        if (hasLocationPermission) {
          alternativeTry = telephonyManager.getCellLocation();
        }
        // check if available from cellInfoReader
        if (alternativeTry == null && cellInfoReader1 != null) {
          if (cellInfoReader1.cellLocation != null) {
            alternativeTry = cellInfoReader1.cellLocation;
          }
        }
      } catch (Exception x) {
        // keep what was found so far
      }
      if (alternativeTry == null) {
        msg += "null; null";
      } else {
        msg +=
            "null; ALT_TRY :: "
                + (alternativeTry instanceof CdmaCellLocation ? "CDMA" : "GSM")
                + " - "
                + alternativeTry.toString();
      }
    } else {
      msg +=
          (simLocation instanceof CdmaCellLocation ? "CDMA" : "GSM")
              + " - "
              + simLocation.toString();
      msg +=
          (cellInfoReader1 != null && cellInfoReader1.cellLocation != null
              ? ", loc: " + cellInfoReader1.cellLocation.toString()
              : ", loc: null");
    }
    if (neighboringCells != null) {
      msg += "\n-- N size: " + neighboringCells.size();
      for (int i = 0; i < neighboringCells.size(); i++) {
        msg +=
            "\n-- #"
                + (i + 1)
                + ": "
                + neighboringCells.get(i).toString()
                + " > "
                + AppConstants.networkTypeName(neighboringCells.get(i).getNetworkType())
                + ", "
                + neighboringCells.get(i).getLac()
                + ", "
                + neighboringCells.get(i).getCid()
                + ", "
                + neighboringCells.get(i).getPsc()
                + ", "
                + neighboringCells.get(i).getRssi();
      }
    } else {
      msg += "\n-- N size: null";
    }
    if (simCount > 1) {
      msg += "\n\nCell2 (API 1)";
      final boolean lastCdma = cdmaActive;
      msg += "\n-- ";
      // For the second SIM only the reader's cached location is tried; no fresh getCellLocation
      // call is made.
      if (simLocation2 == null) {
        CellLocation alternativeTry2 = null;
        // check if available from cellInfoReader
        if (cellInfoReader2 != null) {
          if (cellInfoReader2.cellLocation != null) {
            alternativeTry2 = cellInfoReader2.cellLocation;
          }
        }
        if (alternativeTry2 == null) {
          msg += "null; null";
        } else {
          msg +=
              "null; ALT_TRY :: "
                  + (alternativeTry2 instanceof CdmaCellLocation ? "CDMA" : "GSM")
                  + " - "
                  + alternativeTry2.toString();
        }
      } else {
        msg +=
            (simLocation2 instanceof CdmaCellLocation ? "CDMA" : "GSM")
                + " - "
                + simLocation2.toString();
        msg +=
            (cellInfoReader2 != null && cellInfoReader2.cellLocation != null
                ? ", loc: " + cellInfoReader2.cellLocation.toString()
                : ", loc: null");
      }
    }

    CellLocation simLoc1 = null;
    CellLocation simLoc2 = null;
    if (adHelper != null) {
      // the MTK call is expected to throw; the Gemini reflection calls are the fallback
      boolean geminiFailed = false;
      try {
        adHelper.getCellLocationGemini(0);
      } catch (Exception x) {
        geminiFailed = true;
      }
      if (!geminiFailed) {
        throw null;
      }
      List<NeighboringCellInfo> neighbors1 = null;
      List<NeighboringCellInfo> neighbors2 = null;
      boolean hasSimLoc1 = false;
      boolean hasSimLoc2 = false;
      boolean hasNeighbors1 = false;
      boolean hasNeighbors2 = false;
      if (systemDiagnose) {
        // Gemini location checks; the first failing call skips the following ones
        try {
          simLoc1 =
              ReflectionSubIds.getCellLocation(
                  telephonyManager, getString(R.string.getCellLocationGemini), 0);
          hasSimLoc1 = true; // CELLLOC
          if (simCount > 1) {
            simLoc2 =
                ReflectionSubIds.getCellLocation(
                    telephonyManager, getString(R.string.getCellLocationGemini), 1);
            hasSimLoc2 = true; // CELLLOC
          }
          neighbors1 =
              ReflectionSubIds.getNeighboringCells(
                  telephonyManager, getString(R.string.getNeighboringCellInfoGemini), 0);
          hasNeighbors1 = true; // NEIGHBORINFO
          if (simCount > 1) {
            neighbors2 =
                ReflectionSubIds.getNeighboringCells(
                    telephonyManager, getString(R.string.getNeighboringCellInfoGemini), 1);
            hasNeighbors2 = true; // NEIGHBORINFO
          }
        } catch (Exception x) {
          // do nothing
        }
      }
      if (simLoc1 != null) {
        msg += "\n-- Cell1(" + hasSimLoc1 + "): " + simLoc1.toString();
      } else {
        msg += "\n-- Cell1: null";
      }
      if (neighbors1 != null) {
        msg += "\n-- N1(" + hasNeighbors1 + ") size: " + neighbors1.size();
        for (int i = 0; i < neighbors1.size(); i++) {
          msg +=
              "\n-- #"
                  + (i + 1)
                  + ": "
                  + neighbors1.get(i).toString()
                  + " > "
                  + AppConstants.networkTypeName(neighbors1.get(i).getNetworkType())
                  + ", "
                  + neighbors1.get(i).getLac()
                  + ", "
                  + neighbors1.get(i).getCid()
                  + ", "
                  + neighbors1.get(i).getPsc()
                  + ", "
                  + neighbors1.get(i).getRssi();
        }
      } else {
        msg += "\n // N1 size: null";
      }
      if (simCount > 1) {
        if (simLoc2 != null) {
          msg += "\n-- Cell2(" + hasSimLoc2 + "): " + simLoc2.toString();
        } else {
          msg += "\n-- Cell2: null";
        }
        if (neighbors2 != null) {
          msg += "\n-- N2(" + hasNeighbors2 + ") size: " + neighbors2.size();
          for (int i = 0; i < neighbors2.size(); i++) {
            msg +=
                "\n-- #"
                    + (i + 1)
                    + ": "
                    + neighbors2.get(i).toString()
                    + " > "
                    + AppConstants.networkTypeName(neighbors2.get(i).getNetworkType())
                    + ", "
                    + neighbors2.get(i).getLac()
                    + ", "
                    + neighbors2.get(i).getCid()
                    + ", "
                    + neighbors2.get(i).getPsc()
                    + ", "
                    + neighbors2.get(i).getRssi();
          }
        } else {
          msg += "\n // N2 size: null";
        }
      }
    }
    msg += "\n";

    msg += "\nCell (API 17) : " + (cells == null ? "null" : cells.size());
    msg += " :: " + (cellsS == null ? "null" : secondarySize);
    // needsRebuild is evaluated for both 1 and 2 only to print its results here.
    if (primarySize > 0) {
      msg +=
          "\nNeighbor dBm: "
              + (simMode2 == 1 ? "RSSI" : "RSCP")
              + " (is RSCP: "
              + isRscpNeighbor
              + ":"
              + needsRebuild(cellList, cellListS, 1)
              + "-"
              + needsRebuild(cellList, cellListS, 2)
              + ")";

      // cellFlags2 and cellListNewChange may be null or hold fewer than two entries. Any failure
      // prints "--" instead of aborting the report.
      try {
        msg +=
            "\nCellList old change: "
                + cellFlags2.get(0).booleanValue()
                + ", "
                + cellFlags2.get(1).booleanValue();
      } catch (Exception x) {
        msg += "\nCellList old change: --";
      }
      try {
        msg +=
            "\nCellList new change: "
                + String.valueOf(cellListNewChange.get(0))
                + ", "
                + String.valueOf(cellListNewChange.get(1));
      } catch (Exception x) {
        msg += "\nCellList new change: --";
      }
    }

    msg += "\n";
    msg += "\n-------------- API17 cell list ( ";
    msg += (cells == null ? "null" : cells.size()) + " :: ";
    msg += (cellsS == null ? "null" : secondarySize) + " )";
    msg += " --------------\n";
    /*
     * Print the raw cell list so we can investigate specific report scanning by
     * devices
     */
    final SignalSource simInfo = new SignalSource(cells, simInfos, bandsEnabled, 1);

    // CellInfo lists are only decoded on API 17 and later. A cell is decoded against the
    // sourceCells entry at the same index only when both lists have equal length. Otherwise idx
    // could point at a different cell or past the end, so decode gets null.
    if (isJbMr1 && primarySize > 0) {
      final boolean sameSize = cells.size() == simInfo.sourceCells.size();
      String cellsStats = "\n";
      int idx = 0;
      for (CellInfo info : cells) {
        final CellDecoder decoder = new CellDecoder(info, 0);
        if (sameSize) {
          // compare using info from simInfo
          cellsStats += "- " + decoder.decode(String.valueOf(simInfo.sourceCells.get(idx))) + "\n";
        } else {
          cellsStats += "- " + decoder.decode(null) + "\n";
        }
        idx++;
      }

      // registered cells, each followed by the first unregistered one after it
      String sCellString;
      // For a list R, U, U, R, U this prints R, U, R, U, with a blank line before each registered
      // cell. The header "S>" or "O>" shows whether the secondary or the primary list was walked.
      if (secondarySize > 0) {
        sCellString = "\nS>\n";
        boolean prevReg = false;
        for (CellInfo cellInfoS : cellsS) {
          if (cellInfoS.isRegistered()) {
            sCellString += "\n>" + cellInfoS.toString() + "\n";
            prevReg = true;
          } else if (prevReg) {
            sCellString += ">" + cellInfoS.toString() + "\n";
            prevReg = false;
          }
        }
      } else {
        sCellString = "\nO>\n";
        boolean prevReg = false;
        for (CellInfo info : cells) {
          if (info.isRegistered()) {
            sCellString += "\n>" + info.toString() + "\n";
            prevReg = true;
          } else if (prevReg) {
            sCellString += ">" + info.toString() + "\n";
            prevReg = false;
          }
        }
      }
      msg += cellsStats + sCellString;
    } else {
      msg += "\n";
    }

    // The secondary list block is only printed when dualCellListS is set and both lists are
    // non-empty.
    if (dualCellListS && primarySize > 0 && secondarySize > 0) {
      // (this is the secondary cell list)
      final SignalSource simInfo2 = new SignalSource(cellsS, simInfos, bandsEnabled, 1);

      msg += "\n-------------- API17 cell list S ( ";
      msg += (cells.size() + " :: ");
      msg += secondarySize + " )";
      msg += " --------------\n";

      if (isJbMr1 && primarySize > 0) {
        final boolean sameSize = cellsS.size() == simInfo2.sourceCells.size();
        String sCellStats = "\n";
        int idx = 0;
        for (CellInfo info : cellsS) {
          final CellDecoder decoder = new CellDecoder(info, 0);
          if (sameSize) {
            // compare using info from simInfo2
            sCellStats += "- " + decoder.decode(String.valueOf(simInfo2.sourceCells.get(idx))) + "\n";
          } else {
            sCellStats += "- " + decoder.decode(null) + "\n";
          }
          idx++;
        }

        String sCellString;
        if (secondarySize > 0) {
          sCellString = "\n";
          boolean prevReg = false;
          for (CellInfo cellInfoS : cellsS) {
            if (cellInfoS.isRegistered()) {
              sCellString += "\n>" + cellInfoS.toString() + "\n";
              prevReg = true;
            } else if (prevReg) {
              sCellString += ">" + cellInfoS.toString() + "\n";
              prevReg = false;
            }
          }
        } else {
          sCellString = "\n> --\n";
        }
        msg += sCellStats + sCellString;
      } else {
        msg += "\n";
      }
    }

    // Per-subscription cell lists are read on API 24 and later, and only with location permission;
    // without it the count shows 0. List 1 prints every registered cell plus the first 10 entries,
    // list 2 every registered cell plus the first 3. cellListIds needs a second entry when there
    // are two managers.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
      String cellText;
      List<CellInfo> cellInfos;
      int cellCount;
      if (telephonyManagers.size() > 0) {
        cellInfos = (hasLocationPermission ? AppConstants.getAllCellInfo(telephonyManagers.get(0)) : null);
        cellCount = (cellInfos == null ? 0 : cellInfos.size());
        msg += "\n-------------- new cell list 1 [" + cellListIds[0] + "] (" + cellCount + ") --------------\n";
        cellText = "";
        int i = 0;
        if (cellCount > 0) {
          for (CellInfo c : cellInfos) {
            if (c.isRegistered() || i < 10) {
              cellText += c.toString() + "\n";
            }
            i++;
          }
        }
        msg += cellText;
      }
      if (telephonyManagers.size() > 1) {
        cellInfos = (hasLocationPermission ? AppConstants.getAllCellInfo(telephonyManagers.get(1)) : null);
        cellCount = (cellInfos == null ? 0 : cellInfos.size());
        msg += "\n-------------- new cell list 2 [" + cellListIds[1] + "] (" + cellCount + ") --------------\n";
        cellText = "";
        int i = 0;
        if (cellCount > 0) {
          for (CellInfo c : cellInfos) {
            if (c.isRegistered() || i < 3) {
              cellText += c.toString() + "\n";
            }
            i++;
          }
        }
        msg += cellText;
      }
    }

    // An exception inside this block appends the fallback lines after the text already added;
    // nothing appended before the failure is removed.
    try {
      // The detailed SIM1 block needs at least one record and the dataSimActive value recomputed
      // above. Otherwise only the SIM state and the counters are printed.
      if (primaryRecordSize > 0 && dataSimActive) {
        msg += "\n--------------1---------------";

        msg += "\nnoNetwork = " + cellList.get(0).noNetwork;
        if (simCount2 > 0) {
          msg += "\nOperator : " + simInfos.get(0).operatorName;
          msg += " (api: " + telephonyManager.getNetworkOperatorName() + ")";
        } else {
          msg += "\nOperator : " + "(api: " + telephonyManager.getNetworkOperatorName() + ")";
        }
        if (operatorIds != null && operatorIds.size() > 0) {
          msg += "\noperatorID : " + operatorIds.get(0) + " / " + cellList.get(0).operatorId;
        } else {
          msg += "\noperatorID : " + cellList.get(0).operatorId;
        }

        if (simCount2 > 0) {
          msg += "\nSIM1 ok : " + simInfos.get(0).simOk;
          msg += "\nSIM1 state : " + simInfos.get(0).simState
              + " (" + simInfos.get(0).simStateLabel + ")";
          msg += "\nSIM1 service state : " + simInfos.get(0).serviceState
              + " (" + CellInfoUtils.getServiceStateName(simInfos.get(0).serviceState) + ")";
        } else {
          msg += "\nSIM1 ok : false";
          msg += "\nSIM1 state : no Phone Info!";
          msg += "\nSIM1 service state : no Phone Info!";
        }
        if (cells == null) {
          msg += "\n\ncellInfoList = null";
        } else {
          msg += "\n\ncellInfoList : " + primaryRecordSize + " / " + cells.size();
        }
        if (cellsS == null) {
          msg += "\ncellInfoListS = null";
        } else {
          msg += "\ncellInfoListS : " + primaryRecordSize + " / " + cellsS.size();
        }

        msg += "\n\nnNeighbors : " + elapsedTime;
        msg += "\nnNeighbors same : " + matchTotal;
        // The neighbor data count is shown only while SIM 1 is displayed and its first cellFlags
        // entry is set.
        if (displayMode == 1 && cellFlags[0]) {
          msg += "\nnNeighbors data : " + cellsSeen;
        } else {
          msg += "\nnNeighbors data : -";
        }

        msg += "\nisCDMA : " + isCdma;
        msg += "\nisLTECDMA : " + isLteCdma;

        if (primaryRecordSize != 0) {
          msg += "\n\nS ("
              + cellList.get(0).cellType + ": "
              + cellList.get(0).cellName + ": "
              + primaryIndex
              + ") - " + cellList.get(0).summary;
          if (cellList.get(0).signalLevel == -1) {
            msg += "\n\n SIGLm1";
          }
          if (verboseDebug) {
            msg += "\n";
            msg += "\nS detail: " + cellList.get(0).toString();
          }
        }
        // At most five records are listed: the serving cell at index 0 above and neighbors #1 to
        // #4 here. With 8 records, #1 to #4 are printed and "[.......]" stands for the other
        // three.
        final int shownRecords = Math.min(primaryRecordSize, 5);
        for (int i = 1; i < shownRecords; i++) {
          msg += "\n\nN ("
              + cellList.get(i).cellType + ": "
              + cellList.get(i).cellName + ": "
              + "#" + i
              + ") - " + cellList.get(i).summary;
          if (cellList.get(i).signalLevel == -1) {
            msg += "\n\n SIGLm1";
          }
          if (verboseDebug) {
            msg += "\n";
            msg += "\nN ("
                + cellList.get(i).cellType + ": "
                + cellList.get(i).cellName + ": "
                + "#" + i
                + ") - " + cellList.get(i).toString();
          }
        }
        if (primaryRecordSize > shownRecords) {
          msg += "\n\n [.......]";
        }
      } else {
        msg += "\n--------------1---------------";

        if (simCount2 > 0) {
          msg += "\nSIM1 ok : " + simInfos.get(0).simOk;
          msg += "\nSIM1 state : " + simInfos.get(0).simState
              + " (" + simInfos.get(0).simStateLabel + ")";
          msg += "\nSIM1 service state : " + simInfos.get(0).serviceState
              + " (" + CellInfoUtils.getServiceStateName(simInfos.get(0).serviceState) + ")";
        } else {
          msg += "\nSIM1 ok : false";
          msg += "\nSIM1 state : no Phone Info!";
          msg += "\nSIM1 service state : no Phone Info!";
        }
        if (cells == null) {
          msg += "\n\ncellInfoList = null";
        } else {
          msg += "\n\ncellInfoList : " + primaryRecordSize + " / " + cells.size();
        }
        if (cellsS == null) {
          msg += "\ncellInfoListS = null";
        } else {
          msg += "\ncellInfoListS : " + primaryRecordSize + " / " + cellsS.size();
        }

        msg += "\n\nnNeighbors : " + elapsedTime;
        msg += "\nnNeighbors same : " + matchTotal;
        if (displayMode == 1) {
          msg += "\nnNeighbors data : " + cellsSeen;
        } else {
          msg += "\nnNeighbors data : -";
        }

        msg += "\nisCDMA : " + isCdma;
        msg += "\nisLTECDMA : " + isLteCdma;
      }
    } catch (Exception x) {
      msg += "\n--------------1---------------";
      msg += "\ncellInfoList = null";
    }

    msg += "\n";
    try {
      if (secondaryRecordSize > 0 && dataSimActive) {
        msg += "\n--------------2---------------";

        msg += "\nnoNetwork = " + cellListS.get(0).noNetwork;
        if (simCount2 > 1) {
          msg += "\nOperator : " + simInfos.get(1).operatorName;
        } else {
          msg += "\nOperator : " + "--";
        }
        if (operatorIds != null && operatorIds.size() > 1) {
          msg += "\noperatorID : " + operatorIds.get(1) + " / " + cellListS.get(0).operatorId;
        } else {
          msg += "\noperatorID : " + cellListS.get(0).operatorId;
        }

        if (simCount2 > 1) {
          msg += "\nSIM2 ok : " + simInfos.get(1).simOk;
          msg += "\nSIM2 state : " + simInfos.get(1).simState
              + " (" + simInfos.get(1).simStateLabel + ")";
          msg += "\nSIM2 service state : " + simInfos.get(1).serviceState
              + " (" + CellInfoUtils.getServiceStateName(simInfos.get(1).serviceState) + ")";
        } else {
          msg += "\nSIM2 ok : false";
          msg += "\nSIM2 state : no Phone Info!";
          msg += "\nSIM2 service state : no Phone Info!";
        }
        if (cells == null) {
          msg += "\n\ncellInfoList = null";
        } else {
          // When cells is as long as the SIM1 record list, the SIM2 count prints as 0; otherwise
          // it prints secondaryRecordSize.
          if (cells.size() == primaryRecordSize) {
            msg += "\n\ncellInfoList : " + 0 + " / " + cells.size();
          } else {
            msg += "\n\ncellInfoList : " + secondaryRecordSize + " / " + cells.size();
          }
        }
        msg += "\n\nnNeighbors2 : " + secondaryCount;
        msg += "\nnNeighbors same2 : " + sameNeighbors2;
        if (displayMode == 2 && simCount > 1 && cellFlags[1]) {
          msg += "\nnNeighbors data2 : " + lastCellCount;
        } else {
          msg += "\nnNeighbors data2 : -";
        }
        msg += "\nisCDMA2 : " + sim2Active;
        msg += "\nisLTECDMA : " + isLteCdma;

        if (secondaryRecordSize != 0) {
          // S index should be 0
          msg += "\n\nS ("
              + cellListS.get(0).cellType + ": "
              + cellListS.get(0).cellName + ": "
              + pendingIndex
              + ") - " + cellListS.get(0).summary;
          if (cellListS.get(0).signalLevel == -1) {
            msg += "\n\n SIGLm1";
          }
          if (verboseDebug) {
            msg += "\n";
            msg += "\nS detail: " + cellListS.get(0).toString();
          }
        }
        // Same five-record limit as for SIM1.
        final int shownRecords = Math.min(secondaryRecordSize, 5);
        for (int i = 1; i < shownRecords; i++) {
          msg += "\n\nN ("
              + cellListS.get(i).cellType + ": "
              + cellListS.get(i).cellName + ": "
              + "#" + i
              + ") - " + cellListS.get(i).summary;
          if (cellListS.get(i).signalLevel == -1) {
            msg += "\n\n SIGLm1";
          }

          if (verboseDebug) {
            msg += "\n";
            msg += "\nN ("
                + cellListS.get(i).cellType + ": "
                + cellListS.get(i).cellName + ": "
                + "#" + i
                + ") - " + cellListS.get(i).toString();
          }
        }
        if (secondaryRecordSize > shownRecords) {
          msg += "\n\n [.......]";
        }
      } else {
        msg += "\n--------------2---------------";
        if (simCount2 > 1) {
          // "dual ok" is shown when more than one SIM is counted but SIM2 has no records;
          // otherwise "dual check".
          msg += "\nSIM2 ok : " + simInfos.get(1).simOk
              + " ( " + (simCount > 1 && secondaryRecordSize == 0 ? "dual ok" : "dual check") + " )";
          msg += "\nSIM2 state : " + simInfos.get(1).simState
              + " (" + simInfos.get(1).simStateLabel + ")";
          msg += "\nSIM2 service state : " + simInfos.get(1).serviceState
              + " (" + CellInfoUtils.getServiceStateName(simInfos.get(1).serviceState) + ")";
        } else if (simCount > 1) {
          msg += "\nSIM2 ok : false";
          msg += "\nSIM2 state : no Phone Info!";
          msg += "\nSIM2 service state : no Phone Info!";
        }
        if (cells == null) {
          msg += "\n\ncellInfoList = null";
        } else {
          if (cells.size() == primaryRecordSize) {
            msg += "\n\ncellInfoList : " + 0 + " / " + cells.size();
          } else {
            msg += "\n\ncellInfoList : " + secondaryRecordSize + " / " + cells.size();
          }
        }
        msg += "\n\nnNeighbors2 : " + secondaryCount;
        msg += "\nnNeighbors same2 : " + sameNeighbors2;
        if (displayMode == 2 && simCount > 1 && cellFlags[1]) {
          msg += "\nnNeighbors data2 : " + lastCellCount;
        } else {
          msg += "\nnNeighbors data2 : -";
        }
        msg += "\nisCDMA2 : " + sim2Active;
        msg += "\nisLTECDMA : " + isLteCdma;
      }
    } catch (Exception x) {
      msg += "\n--------------2---------------";
      msg += "\ncellInfoList2 = null";
    }

    if (verboseDebug) {
      // debug purposes only
      msg += "\n";
      msg += "\n--------------pl(s)---------------\n";
      if (cellInfoReader1 != null) {
        msg += "\nsim1:  " + cellInfoReader1.toString();
      }
      // neighbors itself must not be null; its first two entries may be.
      if (neighbors.size() > 0 && neighbors.get(0) != null) {
        msg += "\n\nsim1N: " + neighbors.get(0).toString();
      }
      if (simCount > 1 && cellInfoReader2 != null) {
        msg += "\n\nsim2:  " + cellInfoReader2.toString();
      }
      if (simCount > 1 && neighbors.size() > 1 && neighbors.get(1) != null) {
        msg += "\n\nsim2N: " + neighbors.get(1).toString();
      }
    }

    msg += "\n";
    msg += "\n--------------- sim(s) ----------------\n";
    msg += "\n" + cellInfo.deviceModel + ", "
        + Locale.getDefault().getLanguage() + "/" + carrierName + ", ";
    msg += "API " + sdkVersion;
    msg += ", tmMTK: " + (adHelper == null ? "null" : "ok-" + isGeminiSupported(adHelper));
    msg += "\nCell (API 17) : " + (cells == null ? "null" : cells.size());
    msg += " :: " + (cellsS == null ? "null" : cellsS.size());
    msg += ", SIs : " + (subscriptionInfos == null ? "null" : subscriptionInfos.size());
    // For two SIMs the three id arrays are printed back to back without separators, e.g. ids 3 and
    // 4 print as "34". Each array must then hold two entries.
    int[] realSubIds = fetchSubscriptionIds(r, subscriptionManager, simCount);
    int[] stateSlot = mapSimSlots(r, realSubIds);
    int[] bothSlot = reorderSlots(realSubIds, stateSlot, simCount);
    if (simCount == 2) {
      msg +=
          " ("
              + realSubIds[0]
              + realSubIds[1]
              + ", "
              + stateSlot[0]
              + stateSlot[1]
              + ", "
              + bothSlot[0]
              + bothSlot[1]
              + ")";
    } else {
      msg += " (" + realSubIds[0] + "," + stateSlot[0] + "," + bothSlot[0] + ")";
    }
    // getSubscriptionId needs API 22. For two SIMs the ids are joined without a separator, as
    // above.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
      if (subscriptionInfos != null && subscriptionInfos.size() > 0) {
        if (simCount == 2 && subscriptionInfos.size() > 1) {
          msg +=
              ", ("
                  + subscriptionInfos.get(0).getSubscriptionId()
                  + subscriptionInfos.get(1).getSubscriptionId()
                  + ")";
        } else {
          msg += ", (" + subscriptionInfos.get(0).getSubscriptionId() + ")";
        }
      } else {
        msg += ", ()";
      }
    }
    msg += "\nOperator IDs: ";
    if (operatorIds != null) {
      for (int i = 0; i < operatorIds.size(); i++) {
        msg += operatorIds.get(i) + ", ";
      }
    } else {
      msg += "null";
    }
    msg += "\n";

    // simple stats
    msg += "\nA: " + debugLog + " >> SIM: " + cellFlags[0];
    msg += simCount > 1 ? "/" + cellFlags[1] : "";

    // recount the SIMs, e.g. for empty operator ids
    countSims(r, telephonyManager, adHelper, true);

    msg += "\nB: " + debugLog + " >> SIM: " + cellFlags[0];
    msg += simCount > 1 ? "/" + cellFlags[1] : "";

    // System diagnose
    if (systemDiagnose) {
      msg += "\nisMultiSimEnabled = " + SimSlot.isMultiSimEnabled(r, telephonyManager, false);
      msg += " (function: " + SimSlot.getSimFunction(r, telephonyManager) + ")";
    } else {
      // getActiveSubscriptionInfoCount exists from API 22; older releases print "--".
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
        msg += "\nisMultiSimEnabled = " + (subscriptionManager.getActiveSubscriptionInfoCount() > 1);
      } else {
        msg += "\nisMultiSimEnabled = --";
      }
    }

    if (cells != null) {
      msg += "\nnumServingCells(List) = " + displayMode3 + " ("
          + DeviceUtils.signalSummary(cellList, false) + " + "
          + DeviceUtils.signalSummary(cellListS, false) + ")";
    }
    msg += "\n";
    if (simCount > 1) {
      msg += "\nDual SIM Android: " + hasCellChanged(simLocation, cellList, cellListS);
    } else {
      msg += "\nSingle SIM Android: Yes";
    }
    if (hasCellChanged(simLocation, cellList, cellListS)) {
      msg += "\nUse Dual SIM Mode: " + dualSimEnabled;
    }

    msg += "\n--show SIM: #" + displayMode;
    msg += "\nUse WiFi Mode: " + (wifiEnabled);

    msg += "\n";
    msg += "\nSIM(tm): " + telephonyManager.getNetworkOperatorName() + ", "
        + telephonyManager.getNetworkOperator() + ", networkType: "
        + telephonyManager.getNetworkType() + " (" + AppConstants.networkTypeName(telephonyManager.getNetworkType())
        + ")";
    int[] simStates = SimSlot.getSimStates(r, telephonyManager, simCount);
    String stateString = simCount == 1 ? AppConstants.getSimStateName(simStates[0], r)
        : AppConstants.getSimStateName(simStates[0], r) + "-" + AppConstants.getSimStateName(simStates[1], r);
    msg += "\nSIM state : " + telephonyManager.getSimState()
        + " (" + AppConstants.getSimStateName(telephonyManager.getSimState(), r) + ") -- " + stateString;
    msg += "\nSIM roaming : " + telephonyManager.isNetworkRoaming();
    // getDataState may throw. The fallback still prints a code and its name through getDataStateName,
    // so the line keeps the same layout.
    try {
      msg += "\nSIM data state : "
          + telephonyManager.getDataState() + " (" + CellInfoUtils.getDataStateName(telephonyManager.getDataState()) + ")";
    } catch (Exception xEx) {
      msg += "\nSIM data state : " + -1001 + " (" + (CellInfoUtils.getDataStateName(-1001)) + ")";
    }
    msg += "\nNotification (" + (notificationBar ? "ON" : "OFF") + "): " + lastSim1Text;
    if (simCount > 1) {
      msg += " -- " + lastSim2Text;
    }
    msg += "\n";

    // From here on records are read by index, so a changed list length ends the report with note
    // (2).
    if (primaryRecordSize == cellList.size() && secondaryRecordSize == cellListS.size()) {
      if (simCount2 > 0) {
        msg += "\nSIM1 state : " + simInfos.get(0).simState
            + " (" + simInfos.get(0).simStateLabel + ")";
        msg += "\nSIM1 service state : " + simInfos.get(0).serviceState
            + " (" + CellInfoUtils.getServiceStateName(simInfos.get(0).serviceState) + ")"
            + " | (R) : " + SimSlot.describeSlot(r, telephonyManager, cellInfoReader1, simCount, 0);
        msg += "\nSIM1 roaming : " + simInfos.get(0).roaming;
        msg += "\nSIM1 active : " + cellFlags[0];
      }

      if (cellInfoReader1 != null) {
        msg += "\nSIM1 (" + cellInfoReader1.subId + ", " + cellInfoReader1.slotIndex + "): " + cellInfoReader1.description;
        if (cellInfoReader1.description == null) {
          msg += ", " + cellInfoReader1.toString();
        }
      } else {
        // Without a reader, 0 is printed as the subscription id next to the first cellListIds
        // entry.
        msg += "\nSIM1 (0, " + cellListIds[0] + "): " + "null";
      }

      if (primaryRecordSize != 0) {
        msg += "\nSIM1 VU"
            + ": SIGL = " + cellList.get(0).signalLevel
            + ", ASU = " + cellList.get(0).asu
            + ", dBm = " + cellList.get(0).dbm
            + ", MCC = " + cellList.get(0).mcc
            + ", MNC = " + cellList.get(0).mnc
            + ", area = " + cellList.get(0).area
            + ", cellid = " + cellList.get(0).cellId
            + ", unit = " + cellList.get(0).unit
            + (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N
            ? " (xARFCN/Band = " + cellList.get(0).arfcn + "/" + cellList.get(0).band + ")" : "");
      } else {
        msg += "\nSIM1 VU: null";
      }
      if (simLocation != null) {
        msg += "\nCellLocation1: " + simLocation.toString();
      } else {
        msg += "\nCellLocation1: null";
      }
      if (cellInfoReader1 != null) {
        if (cellInfoReader1.isGsm) {
          msg += "\nGsmCellLocation1(p): (" + cellInfoReader1.mcc + "/" + cellInfoReader1.mnc + ") " + cellInfoReader1.gsmLac
              + ", " + cellInfoReader1.gsmCid + ", " + cellInfoReader1.gsmPsc
              + " -- " + (cellInfoReader1.gsmLocation != null ? cellInfoReader1.gsmLocation.toString() : "gc null");
        } else {
          msg += "\nCdmaCellLocation1(p): (" + cellInfoReader1.mcc + "/" + cellInfoReader1.mnc + ") " + cellInfoReader1.cdmaBid
              + ", " + cellInfoReader1.cdmaNid + ", " + cellInfoReader1.cdmaSid
              + " (" + cellInfoReader1.cdmaLat + ", " + cellInfoReader1.cdmaLon + ")"
              + " -- " + (cellInfoReader1.cdmaLocation == null ? "cc null" : cellInfoReader1.cdmaLocation.toString());
        }
      } else {
        msg += "\nxxxCellLocation1(p): null";
      }

      // to check possible issues with SE or EX being thrown
      msg += "\nCellLocation1(N): ";
      // This queries the first per-subscription manager, not the default telephonyManager. As
      // above, "SE" and "EX" separate a permission failure from other errors.
      if (telephonyManagers.size() > 0) {
        if (hasLocationPermission) {
          try {
            msg +=
                (telephonyManagers.get(0).getCellLocation() == null
                    ? "null location"
                    : telephonyManagers.get(0).getCellLocation().toString())
                    + " / NW: "
                    + AppConstants.networkTypeName(telephonyManagers.get(0).getNetworkType());
          } catch (SecurityException x) {
            msg += "SE";
          } catch (Exception x) {
            msg += "EX";
          }
        } else {
          msg += "NO LOCATION PERMISSION / NW: "
              + AppConstants.networkTypeName(telephonyManagers.get(0).getNetworkType());
        }
      } else {
        msg += "0";
      }

      if (adHelper != null) {
        if (simLoc1 != null) {
          adHelper.describeCellLocation(0);
          throw null;
        }
        msg += "\nxxxCellLocation1(MTK): null";
      }
      // cell records
      if (primaryRecordSize > 0) {
        msg += "\n"
            + "SIM1(r): "
            + cellList.get(0).regName
            + ", "
            + cellList.get(0).operatorId
            + " (MCC/MNC: "
            + cellList.get(0).mcc
            + "/"
            + cellList.get(0).mnc
            + ")"
            + ", NW: "
            + cellList.get(0).networkType
            + " (" + AppConstants.networkTypeName(cellList.get(0).networkType) + ")"
            + (cellInfoReader1 != null ?
            " /p" + cellInfoReader1.networkTypeId : "--")
            + ", sigstr: "
            + cellList.get(0).signalStrength;
      } else {
        msg += "\nSIM1(r): empty list";
      }
      // phone
      if (cellInfoReader1 != null) {
        msg += "\nSIM1(p): "
            + cellInfoReader1.plmnName
            + " ["
            + (cellInfoReader1.serviceState != null ? cellInfoReader1.serviceState.getOperatorAlphaShort() : "null")
            + "]"
            + ", "
            + cellInfoReader1.plmnNumeric
            + " (MCC/MNC: "
            + cellInfoReader1.mcc
            + "/"
            + cellInfoReader1.mnc
            + "), NW: "
            + cellInfoReader1.networkTypeId
            + " (" + AppConstants.networkTypeName(cellInfoReader1.networkTypeId) + ")"
            + ", Voice: "
            + cellInfoReader1.voiceTypeId
            + " (" + AppConstants.networkTypeName(cellInfoReader1.voiceTypeId) + ")"
            + ", Data: "
            + cellInfoReader1.dataTypeId
            + " (" + AppConstants.networkTypeName(cellInfoReader1.dataTypeId) + ")";
        // Carrier aggregation is only queried by reflection when systemDiagnose is set, SIM1 has a
        // record and isLteCa accepts its network type.
        if (cellInfoReader1.lteCa) {
          msg += ", LTE CA: true";
        } else if (systemDiagnose && primaryRecordSize != 0
            && AppConstants.isLteCa(cellList.get(0).networkType)) {
          // check LTE CA with system reflections
          if (cellInfoReader1.serviceState != null
              && ReflectionSubIds.hasCarrierAggregation(
              cellInfoReader1.serviceState, getString(R.string.isUsingCarrierAggregation))) {
            msg += ", LTE CA: false";
          } else {
            msg += ", LTE CA: --";
          }
        } else {
          msg += ", LTE CA: --";
        }
      }
      if (simCount2 > 0) {
        msg += "\nSIM1(n): "
            + simInfos.get(0).operatorName
            + ", "
            + simInfos.get(0).operatorShort
            + " (MCC/MNC: "
            + simInfos.get(0).mccCode
            + "/"
            + simInfos.get(0).mncCode
            + ")"
            + ", "
            + simInfos.get(0).spn
            + ", NW: "
            + simInfos.get(0).networkType
            + " (" + AppConstants.networkTypeName(simInfos.get(0).networkType) + ")"
            + ", sigstr: " + simInfos.get(0).signalStrength;
        msg += "\nSIM1(f): "
            + simInfos.get(0).fNetworkName
            + ", "
            + simInfos.get(0).fNetworkShort
            + " (MCC/MNC: " + simInfos.get(0).fMccValue + "/" + simInfos.get(0).fMncValue + ")"
            + ", "
            + simInfos.get(0).fCountryIso;
      } else {
        msg += "\nSIM1(n,f): no phone info";
      }
      msg += describeSubscription(subscriptionManager, 0);
      // cell list - give stats
      if (cellInfoReader1 != null) {
        msg += "\nServS: " + cellInfoReader1.describe();
      } else {
        msg += "\nServS: ph null";
      }
      if (simCount2 > 0) {
        msg += "\nSIM1 data state : "
            + simInfos.get(0).dataState + " (" + CellInfoUtils.getDataStateName(simInfos.get(0).dataState) + ")";
      }
      msg += "\n";
      // The debug log is repeated here only for single-SIM devices.
      if (simCount == 1) {
        msg += "\n" + debugLog;
      }

      if (simCount2 > 1) {
        msg += "\nSIM2 state : " + simInfos.get(1).simState
            + " (" + simInfos.get(1).simStateLabel + ")";
        msg += "\nSIM2 service state : " + simInfos.get(1).serviceState
            + " (" + CellInfoUtils.getServiceStateName(simInfos.get(1).serviceState) + ")"
            + " | (R) : " + SimSlot.describeSlot(r, telephonyManager, cellInfoReader2, simCount, 1);
        msg += "\nSIM2 roaming : " + simInfos.get(1).roaming;
        if (simCount > 1) {
          msg += "\nSIM2 active : " + cellFlags[1];
        }
      }

      if (cellInfoReader2 != null) {
        msg += "\nSIM2 (" + cellInfoReader2.subId + ", " + cellInfoReader2.slotIndex + "): " + cellInfoReader2.description;
        if (cellInfoReader2.description == null) {
          msg += ", " + cellInfoReader2.toString();
        }
      } else {
        if (simCount > 1) {
          msg += "\nSIM2 (" + 1 + ", " + cellListIds[1] + "): " + "null";
        } else {
          msg += "\nSIM2: ph null";
        }
      }

      // The SIM2 status reads ON when dual SIM mode is enabled or SIM 2 is the one displayed.
      if (secondaryRecordSize != 0) {
        String status =
            (dualSimEnabled || displayMode == 2) ? getString(R.string.on) : getString(R.string.off);
        status = status.toUpperCase();
        msg += "\nSIM2 VU" + " (" + status + ")"
            + ": SIGL = " + cellListS.get(0).signalLevel
            + ", ASU = " + cellListS.get(0).asu
            + ", dBm = " + cellListS.get(0).dbm
            + ", MCC = " + cellListS.get(0).mcc
            + ", MNC = " + cellListS.get(0).mnc
            + ", area = " + cellListS.get(0).area
            + ", cellid = " + cellListS.get(0).cellId
            + ", unit = " + cellListS.get(0).unit
            + (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N ?
            " (xARFCN/Band = " + cellListS.get(0).arfcn + "/" + cellListS.get(0).band + ")" : "");
      } else {
        msg += "\nSIM2 VU: null";
      }

      if (simLocation2 != null) {
        msg += "\nCellLocation2: " + simLocation2.toString();
      } else {
        msg += "\nCellLocation2: null";
      }

      if (cellInfoReader2 != null) {
        if (cellInfoReader2.isGsm) {
          msg += "\nGsmCellLocation2(p): (" + cellInfoReader2.mcc + "/" + cellInfoReader2.mnc + ") " +
              cellInfoReader2.gsmLac + ", " + cellInfoReader2.gsmCid + ", " + cellInfoReader2.gsmPsc
              + " -- " + (cellInfoReader2.gsmLocation != null ? cellInfoReader2.gsmLocation.toString() : "gc null");
        } else {
          msg += "\nCdmaCellLocation2(p): (" + cellInfoReader2.mcc + "/" + cellInfoReader2.mnc + ") " +
              cellInfoReader2.cdmaBid + ", " + cellInfoReader2.cdmaNid + ", " + cellInfoReader2.cdmaSid
              + " (" + cellInfoReader2.cdmaLat + ", " + cellInfoReader2.cdmaLon + ")"
              + " -- " + (cellInfoReader2.cdmaLocation != null ? cellInfoReader2.cdmaLocation.toString() : "cc null");
        }
      } else {
        msg += "\nxxxCellLocation2(p): null";
      }
      if (telephonyManagers.size() > 1) {
        msg += "\nCellLocation2(N): ";
        if (hasLocationPermission) {
          try {
            msg +=
                (telephonyManagers.get(1).getCellLocation() == null
                    ? "null location"
                    : telephonyManagers.get(1).getCellLocation().toString())
                    + " / NW type: "
                    + AppConstants.networkTypeName(telephonyManagers.get(1).getNetworkType());
          } catch (SecurityException x) {
            msg += "SE";
          } catch (Exception x) {
            msg += "EX";
          }
        } else {
          msg += "NO LOCATION PERMISSION / NW type: "
              + AppConstants.networkTypeName(telephonyManagers.get(1).getNetworkType());
        }
      }

      if (adHelper != null) {
        if (simLoc2 != null) {
          adHelper.describeCellLocation(1);
          throw null;
        }
        msg += "\nxxxCellLocation2(MTK): null";
      }

      if (secondaryRecordSize > 0) {
        msg += "\n"
            + "SIM2(r): "
            + cellListS.get(0).regName
            + ", "
            + cellListS.get(0).operatorId
            + " (MCC/MNC: "
            + cellListS.get(0).mcc
            + "/"
            + cellListS.get(0).mnc
            + ")"
            + ", NW: "
            + cellListS.get(0).networkType
            + " (" + AppConstants.networkTypeName(cellListS.get(0).networkType) + ")"
            + (cellInfoReader2 != null ?
            " /p" + cellInfoReader2.networkTypeId : "--")
            + ", sigstr: "
            + cellListS.get(0).signalStrength;
      } else {
        msg += "\nSIM2(r): empty list";
      }
      if (cellInfoReader2 != null) {
        msg += "\nSIM2(p): "
            + cellInfoReader2.plmnName
            + " ["
            + (cellInfoReader2.serviceState != null ?
            cellInfoReader2.serviceState.getOperatorAlphaShort() : "null")
            + "]"
            + ", "
            + cellInfoReader2.plmnNumeric
            + " (MCC/MNC: "
            + cellInfoReader2.mcc
            + "/"
            + cellInfoReader2.mnc
            + "), NW: "
            + cellInfoReader2.networkTypeId
            + " (" + AppConstants.networkTypeName(cellInfoReader2.networkTypeId) + ")"
            + ", Voice: "
            + cellInfoReader2.voiceTypeId
            + " (" + AppConstants.networkTypeName(cellInfoReader2.voiceTypeId) + ")"
            + ", Data: "
            + cellInfoReader2.dataTypeId
            + " (" + AppConstants.networkTypeName(cellInfoReader2.dataTypeId) + ")";
        if (cellInfoReader2.lteCa) {
          msg += ", LTE CA: true";
        } else if (secondaryRecordSize != 0 && AppConstants.isLteCa(cellListS.get(0).networkType)) {
          if (cellInfoReader2.serviceState != null
              && ReflectionSubIds.hasCarrierAggregation(
              cellInfoReader2.serviceState, getString(R.string.isUsingCarrierAggregation))) {
            msg += ", LTE CA: false";
          }
        }
      }
      if (simCount2 > 1) {
        msg += "\nSIM2(n): "
            + simInfos.get(1).operatorName
            + ", "
            + simInfos.get(1).operatorShort
            + " (MCC/MNC: " + simInfos.get(1).mccCode
            + "/" + simInfos.get(1).mncCode + "), "
            + simInfos.get(1).spn
            + ", NW: " + simInfos.get(1).networkType
            + " (" + AppConstants.networkTypeName(simInfos.get(1).networkType) + ")"
            + ", sigstr: " + simInfos.get(1).signalStrength;
        msg += "\nSIM2(f): "
            + simInfos.get(1).fNetworkName
            + ", "
            + simInfos.get(1).fNetworkShort
            + " (MCC/MNC: " + simInfos.get(1).fMccValue + "/" + simInfos.get(1).fMncValue + ")"
            + ", "
            + simInfos.get(1).fCountryIso;
      } else {
        msg += "\nSIM2(n,f): no phone info";
      }
      msg += describeSubscription(subscriptionManager, 1);
      // cell list - give stats
      if (cellInfoReader2 != null) {
        msg += "\nServS: " + cellInfoReader2.describe();
      } else {
        msg += "\nsServS: ph null";
      }
      if (simCount2 > 1) {
        msg += "\nSIM2 data state : "
            + simInfos.get(1).dataState + " (" + CellInfoUtils.getDataStateName(simInfos.get(1).dataState) + ")";
      }

      msg += "\n";
      msg += "\n--------------- WiFi----------------\n";
      msg += "\nWifi enabled: " + wifiEnabled2;
      msg += "\nWifi connected: " + hasVpn;
      msg += "\nWifi state: " + ConnectivityUtils.describeWifiState(wifiState);
      msg += "\nWifi scan available: " + scanAlwaysAvailable;
      msg += "\nWifi start scan: " + scanStarted + " (" + scanPeriod + ")";
      msg += "\nWifi scan list size: " + (scanResults == null ? "null" : scanResults.size());
      // The upper bound is maxSignal - 1, e.g. maxSignal 5 prints "[0-4]".
      msg += "\nWifi levels [0-" + (maxSignal - 1) + "]: ";
      for (int i = 0; i < signalSortOrder.length; i++) {
        msg += signalSortOrder[i] + ", ";
      }
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
        msg += "\nWifi 5GHz band support: " + wifi5GhzSupport;
      }
      msg += "\n";
      if (extraCells.size() > 0) {
        // At most the first two Wi-Fi entries are described.
        int maxCells = (extraCells.size() > 2 ? 2 : extraCells.size());
        for (int i = 0; i < maxCells; i++) {
          // SSID is truncated
          msg +=
              (extraCells.get(i).ssid != null && extraCells.get(i).ssid.length() > 4
                  ? "\nSSID: " + extraCells.get(i).ssid.substring(0, 4) + "..."
                  : "\nSSID: " + extraCells.get(i).ssid + "...");
          msg += "\nconnected: " + extraCells.get(i).connected;
          msg +=
              "\nRSSI: "
                  + extraCells.get(i).rssi
                  + " dBm, level("
                  + ConnectivityUtils.levelFor(extraCells.get(i).rssi, signalSortOrder)
                  + "): "
                  + extraCells.get(i).level
                  + " [0-"
                  + (extraCells.get(i).levelCount - 1)
                  + "]";
          msg += "\nchannel: " + extraCells.get(i).channel;
          msg += ", frequency: " + extraCells.get(i).frequency + " MHz";
          // ScanResult.channelWidth exists from API 23.
          if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            msg += "\nchannelWidth: " + ConnectivityUtils.channelWidthName(extraCells.get(i).channelWidth, true);
          }
          // Link speed is printed only for the connected network.
          if (extraCells.get(i).connected) {
            msg += "\nlinkSpeed: " + extraCells.get(i).linkSpeed + " Mbps";
          }
          msg += "\ncapabilities: " + extraCells.get(i).capabilities
              + " (" + extraCells.get(i).capabilityDetail + ")";
          msg += "\n";
        }
      }

      // bands - display if available
      if (bandsEnabled && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N
          && (bandMap.size() > 0 || bandMapSecondary.size() > 0 || bandMapTertiary.size() > 0)) {
        msg += "\n-------------- Bands ---------------\n";
        if (bandMap.size() > 0) {
          msg += "\nLTE EARFCN/Band(s):\n";
          for (int i = 0; i < bandMap.size(); i++) {
            msg += "\n   " + bandMap.keyAt(i) + " / " + bandMap.valueAt(i);
          }
          msg += "\n";
        }
        if (bandMapSecondary.size() > 0) {
          msg += "\nUMTS UARFCN/Band(s):\n";
          for (int i = 0; i < bandMapSecondary.size(); i++) {
            msg += "\n   " + bandMapSecondary.keyAt(i) + " / " + bandMapSecondary.valueAt(i);
          }
          msg += "\n";
        }
        if (bandMapTertiary.size() > 0) {
          msg += "\nGSM ARFCN/Band(s):\n";
          for (int i = 0; i < bandMapTertiary.size(); i++) {
            msg += "\n   " + bandMapTertiary.keyAt(i) + " / " + bandMapTertiary.valueAt(i);
          }
          msg += "\n";
        }
      }

      msg += "\n--------------Graphs---------------\n";
      msg += "\nLTE Thresholds Type: " + lteThresholdType;

      msg += "\n";
      // Third size check, made before the plot values read indices 0 and 1.
      if (primaryRecordSize == cellList.size() && secondaryRecordSize == cellListS.size()) {
        msg += "\n--------------- Plot ---------------";
        // displayMode selects whose serving and first neighbor dBm are shown; any other value
        // prints no SIM line, only the bounds and ticks.
        if (displayMode == 1) {
          msg += "\nSIM1:: ";
          if (primaryRecordSize > 0) {
            msg += "S: " + cellList.get(0).dbm;
          }
          if (primaryRecordSize > 1) {
            msg += ", N1: " + cellList.get(1).dbm;
          }
        } else if (displayMode == 2 && cellListS != null) {
          msg += "\nSIM2:: ";
          if (secondaryRecordSize > 0) {
            msg += "S: " + cellListS.get(0).dbm;
          }
          if (secondaryRecordSize > 1) {
            msg += ", N1: " + cellListS.get(1).dbm;
          }
        }
        msg += "\nbounds: [" + boundsMinA + ", " + boundsMaxA + "]";
        msg += " ([" + boundsMinB + ", " + boundsMaxB + "])";
        msg += "\nticks: " + binCount + " / " + binWidth;
      } else {
        msg += "\n\narray size changed (3)... try system info again";
        return msg;
      }
    } else {
      msg += "\n\narray size changed (2)... try system info again";
      return msg;
    }

    return msg;
  }
}
