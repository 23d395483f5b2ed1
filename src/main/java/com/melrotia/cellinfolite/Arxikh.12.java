package com.melrotia.cellinfolite;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import app.cellinfo.AppConstants;
import com.google.android.gms.location.LocationRequest;
import com.melrotia.cellinfolite.tasks.CellUpdater;
import compat.telephony.helper.PhoneListenerCompat;
import java.util.ArrayList;
import java.util.List;

public class Arxikh extends FragmentActivity
    implements ActivityCompat.OnRequestPermissionsResultCallback,
        SharedPreferences.OnSharedPreferenceChangeListener,
        CellUpdater.CellUpdateListener {

  private static String[] securityNames = { "No Security",
      "WPA2-PSK-AES",
      "WPA/WPA2-PSK-TKIP/AES",
      "WPA-EAP-TKIP",
      "WPA-EAP-AES",
      "WPA/WPA2-EAP-TKIP/AES"};
  public static int sdkLevel = 29;
  static String settingsGFile = "settingsg.wi";
  static String settingsMFile = "settingsm.wi";
  static String settingsPpFile = "settings.pp";
  static String settingsCiFile = "settings.ci";
  public boolean dualSimAvailable;
  private LocationManager locationManager;
  public TelephonyManager telephonyManager;
  public PhoneListenerCompat adHelper;
  private LocationRequest locationRequest;
  public String carrierName;
  boolean isCdma;
  boolean sim2Active;
  public int baseTime;
  public int secondaryCellCount;
  int elapsedTime;
  int secondaryCount;
  int lastCellCount;
  int matchTotal;
  int simCount;
  int stateValue;
  public boolean showDetails;
  public List<TelephonyManager> telephonyManagers;
  private SubscriptionManager.OnSubscriptionsChangedListener subscriptionsChangedListener;
  List<SubscriptionInfo> subscriptionInfos;
  public CellInfoReader primaryCell;
  public CellInfoReader secondaryCell;
  CellLocation cellLocation;
  CellLocation cellLocation2;
  List<NeighboringCellInfo> neighboringCells;
  ArrayList<CellRecord> primaryCells;
  ArrayList<CellRecord> secondaryCells;
  int lastState;
  boolean stateFlag;
  ArrayList<String> cellIds;
  public int displayMode;
  public ArrayList<SimSlot> simInfos;

  private class ConnectivityCheckTask extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... params) {
      // When there is no manager, hasVpn keeps its previous value. Any exception from the check
      // sets it to false.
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

  private class GSMCellTask extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... params) {
      updateCells(getResources());
      return null;
    }

    private void updateCells(Resources resources) {
      int simInfoCount = simInfos.size();
      // Nothing to read when neither SIM has a legacy location and the device has no dual-SIM
      // support.
      if (cellLocation == null && cellLocation2 == null && !dualSimAvailable) {
        return;
      }
      // Later steps read simInfos.get(0) unguarded, so an empty list must stop here.
      if (simInfoCount == 0) {
        return;
      }

      // Type is taken from the legacy location first, then from the reader, and defaults to GSM
      // when both are null.
      boolean isGsm;
      if (cellLocation != null) {
        isGsm = cellLocation instanceof GsmCellLocation;
      } else if (primaryCell != null) {
        isGsm = primaryCell.isGsm();
      } else {
        isGsm = true;
      }
      int index = 0;
      GsmCellLocation gsmCell = null;
      if (isGsm) {
        if (cellLocation != null) {
          try {
            gsmCell = (GsmCellLocation) cellLocation;
          } catch (Exception ex) {
            CdmaCellLocation checkCdma;

            try {
              checkCdma = (CdmaCellLocation) cellLocation;
            } catch (Exception ex2) {
              checkCdma = null;
            }

            if (checkCdma != null && cellLocation instanceof CdmaCellLocation) {
              isCdma = true;
            }
            gsmCell = null;
            isGsm = false;
          }
        }
      }
      boolean dualSim = simInfos.get(0).hasOperator;
      // A networkType of 0 carries no information, so the CDMA guess from the network type is made
      // only when it is nonzero and there is no legacy location.
      if (cellLocation == null && simInfos.get(0).networkType != 0) {
        isCdma = AppConstants.isCdmaNetworkType(simInfos.get(0).networkType);
      }
      if (!isCdma) {
        if (cellLocation != null && cellLocation instanceof CdmaCellLocation) {
          isCdma = true;
        }
      }
      if (simCount > 1 && cellLocation2 == null && simInfos.get(1).networkType != 0) {
        sim2Active = AppConstants.isCdmaNetworkType(simInfos.get(1).networkType);
      }
      CellRecord item = null;
      boolean createItem = true;
      // && binds tighter than ||, so the first clause reads (!isCdma || (dataEnabled &&
      // dataConnected)). Outside this case the record is always created. Inside it, the record
      // needs an available SIM, a reader and a nonzero dataState.
      if ((!isCdma || simInfos.get(0).dataEnabled && simInfos.get(0).dataConnected)
          && (!dualSim || !dualSimAvailable)
          && (!dualSim || primaryCell == null)) {
        createItem = simInfos.get(0).available && primaryCell != null && primaryCell.dataState != 0;
      }
      if (createItem) {
        item = new CellRecord(getResources(), telephonyManager, simInfos.get(0),
            primaryCell, 0, carrierName, simCount, showDetails);
        item.simIndex = item.resolveSimIndex(telephonyManager,
            null, null, 0, item.subscriberId, item.mcc, item.mnc, simInfos,
            cellIds, simCount, 0, false);
      }
      if (item != null) {
        if (isCdma) {
          if (cellLocation == null) {
            item.setCdmaData(resources, -1, -1, -1, -1, -1, primaryCell, false);
            primaryCells.add(item);
            elapsedTime = getSimCellInfoCount() - baseTime;
            updateSignalRange(item, 0, null);
            return;
          }
          CdmaCellLocation cdmaCell = (CdmaCellLocation) cellLocation;
          int systemId = cdmaCell.getSystemId();
          int networkId = cdmaCell.getNetworkId();
          int bsid = cdmaCell.getBaseStationId();
          int latitude;
          int longitude;

          // Integer.MAX_VALUE is the platform's "unavailable" coordinate and 0 is also treated as
          // absent. Both become -1 for latitude and longitude alike.
          if (cdmaCell != null && cdmaCell.getBaseStationLatitude() != Integer.MAX_VALUE
              && cdmaCell.getBaseStationLatitude() != 0) {
            latitude = cdmaCell.getBaseStationLatitude();
            longitude = cdmaCell.getBaseStationLongitude();
          } else {
            latitude = -1;
            longitude = -1;
          }
          item.setCdmaData(getResources(), systemId, networkId, bsid, latitude, longitude,
              primaryCell, false);
          primaryCells.add(item);
          updateSignalRange(item, 0, null);
          if (neighboringCells != null && neighboringCells.size() != 0) {
            // The serving cell holds index 0, so neighbours are numbered from 1.
            index = 1;
            for (NeighboringCellInfo n : neighboringCells) {
              CellRecord item2 = new CellRecord(resources, primaryCell,
                  n, index, simCount, showDetails);
              primaryCells.add(item2);
              index++;
            }
          } else {
            index = 1;
          }
          elapsedTime = getSimCellInfoCount() - baseTime;
        } else if (isGsm) {
          // A location that is not a GsmCellLocation is dropped, so the -1 fallback below is used
          // instead of a failed cast later.
          if (cellLocation != null && gsmCell == null) {
            try {
              gsmCell = (GsmCellLocation) cellLocation;
            } catch (Exception ex) {
              cellLocation = null;
              gsmCell = null;
            }
            if (gsmCell == null) {
              cellLocation = null;
            }
          }
          // With no location, cid, lac and psc are all -1, and the second SIM's record still
          // starts at index 1.
          if (cellLocation == null) {
            item.setGsmData(resources, primaryCell, -1, -1, -1, false);
            primaryCells.add(item);
            updateSignalRange(item, 0, null);
            elapsedTime = getSimCellInfoCount() - baseTime;
            addSecondaryCells(resources, 1);
            return;
          }
          // 268435455 marks an unknown cell id
          refresh: {
            if (adHelper != null && gsmCell != null
                && (gsmCell.getCid() <= 0 || gsmCell.getCid() >= 268435455)) {
              try {
                adHelper.requestUpdate(0);
              } catch (Exception ex) {
                if (0 != 0) {
                  gsmCell = (GsmCellLocation) null;
                }
                break refresh;
              }
              throw null;
            }
          }
          if (gsmCell == null) {
            item.setGsmData(resources, primaryCell, -1, -1, -1, false);
            primaryCells.add(item);
            updateSignalRange(item, 0, null);
            elapsedTime = getSimCellInfoCount() - baseTime;
            addSecondaryCells(resources, 1);
            return;
          }

          index = 1;

          int cid = gsmCell.getCid();

          int lac = gsmCell.getLac();

          int psc = gsmCell.getPsc();

          item.setGsmData(resources, primaryCell, cid, lac, psc, false);
          primaryCells.add(item);
          updateSignalRange(item, 0, null);
          if (neighboringCells != null && neighboringCells.size() != 0) {
            String netType = null;
            for (NeighboringCellInfo n : neighboringCells) {
              CellRecord item2 = new CellRecord(resources, primaryCell,
                  n, index, simCount, showDetails);
              primaryCells.add(item2);
              // The network type is resolved once, on the first neighbour, and only if there is at
              // least one neighbour. item.simIndex selects the simInfos entry.
              if (netType == null) {
                netType = resolveNetworkType(primaryCells, simInfoCount, item.simIndex);
              }
              matchTotal += matchNetworkType(netType, item2);
              // Only neighbours with index below lastState + baseTime get a signal range update.
              // For example, with lastState 3 and baseTime 2, indexes 1 to 4 do.
              if (index < (lastState + baseTime)) {
                updateSignalRange(item2, index, null);
              }
              index++;
            }
          } else {
            index = 1;
          }
          elapsedTime = getSimCellInfoCount() - baseTime;
        }
      }
      // After the neighbour loop, index is 1 plus the neighbour count. For example, 3 neighbours
      // give 4, and the second SIM's record continues the numbering from there.
      addSecondaryCells(resources, index);
    }

    void addSecondaryCells(Resources resources, int index) {
      // The secondary record is added only while the list is empty, so repeated calls add no
      // duplicates.
      if (simCount > 1 && secondaryCells.size() == 0) {
        addSecondaryCell(resources, secondaryCell, index);
      }
      if (secondaryCells.size() > 0) {
        // For example, 3 secondary records with secondaryCellCount 1 give secondaryCount 2.
        secondaryCount = (secondaryCells.size() - secondaryCellCount);
      }
    }

    private void addSecondaryCell(Resources resources, CellInfoReader reader, int index) {
      // The second SIM's data sits at simInfos index 1.
      if (simInfos.size() < 2) {
        return;
      }
      boolean dualSim = simInfos.get(1).hasOperator;
      if (reader != null && dualSim) {
        // Set only for a second SIM flagged by sim2Active with radioType 6 and radioSubType 1. The
        // flag is passed on to resolveSimIndex and to the set...Data call.
        boolean isLteNc = sim2Active && simInfos.get(1).radioType == 6
            && simInfos.get(1).radioSubType == 1;

        CellRecord item = new CellRecord(getResources(), reader, simInfos.get(1),
            index, simCount, showDetails);
        // Last position in cellIds, kept at 0 for an empty list so it never becomes -1.
        int previousIndex = cellIds.size() == 0 ? 0 :
            cellIds.size() - 1;

        item.simIndex = item.resolveSimIndex(telephonyManager,
            null, null, index, item.subscriberId, item.mcc, item.mnc, simInfos,
            cellIds, simCount, previousIndex, isLteNc);
        if (sim2Active && reader.cdmaLocation != null) {
          item.setCdmaData(resources, reader.systemId, reader.networkId, reader.baseStationId,
              reader.latitude, reader.longitude, reader, isLteNc);
          secondaryCells.add(item);

          // The second SIM's signal range is updated only when displayMode is 2.
          if (displayMode == 2) {
            updateSignalRange(item, index, null);
          }
        } else if (simInfos.get(1).phoneType == 1) {
          int lac = reader.lac;
          int psc = -1;

          // 268435455, Integer.MAX_VALUE and non-positive values all mean "no value" and are
          // normalised to -1. psc stays -1 unless the reader's value is valid.
          if (lac == 268435455 || lac == Integer.MAX_VALUE || lac <= 0) {
            lac = -1;
          }
          int cid = reader.cid;

          if (cid == 268435455 || cid == Integer.MAX_VALUE || cid <= 0) {
            cid = -1;
          }
          int readerPsc = reader.psc;

          if (readerPsc != 268435455 && readerPsc != Integer.MAX_VALUE && readerPsc > 0) {
            psc = readerPsc;
          }
          refresh: {
            if (adHelper != null && (cid <= 0 || cid >= 268435455)) {
              try {
                adHelper.requestUpdate(1);
              } catch (Exception ex) {
                if (0 != 0) {
                  try {
                    GsmCellLocation tmp2 = (GsmCellLocation) null;
                    lac = tmp2.getLac();
                    cid = tmp2.getCid();
                    psc = tmp2.getPsc();
                  } catch (Exception ex2) {
                    cid = reader.cid;
                    lac = reader.lac;
                    psc = reader.psc;
                  }
                }
                break refresh;
              }
              throw null;
            }
          }

          item.setGsmData(resources, reader, cid, lac, psc, isLteNc);
          secondaryCells.add(item);

          if (displayMode == 2) {
            updateSignalRange(item, index, null);
          }
        }
      }
    }

    /**
     * to is applied after the removal. For example, moving from 0 to 2 turns [A,B,C] into [B,C,A].
     * to must lie within 0 to size-1 of the original list.
     */
    private void moveCellInfo(List<CellInfo> list, int from, int to) {
      CellInfo info = list.get(from);
      list.remove(from);
      list.add(to, info);
    }

    /**
     * CellInfo.isRegistered needs API 17. Below that, or when count is 0, the result is -1.
     * Otherwise it is the number of registered entries, which can be 0.
     */
    private int countRegisteredCells(List<CellInfo> list, int count) {
      int registeredCount;
      if (Build.VERSION.SDK_INT >= 17 && count > 0) {
        registeredCount = 0;
        for (CellInfo item : list) {
          if (item.isRegistered()) {
            registeredCount++;
          }
        }
      } else {
        registeredCount = -1;
      }
      return registeredCount;
    }

    /**
     * Priority is the legacy location class, then the first SIM's phoneType (2 is
     * PHONE_TYPE_CDMA), then the device phone type. The second SIM is updated only with at least
     * two SIMs and more than one cell.
     */
    private void updateCdmaFlags(int cellCount) {
      if (cellLocation != null) {
        isCdma = cellLocation instanceof CdmaCellLocation;
      } else if (cellCount > 0) {
        isCdma = simInfos.get(0).phoneType == 2;
      } else {
        isCdma = telephonyManager.getPhoneType() == 2;
      }
      if (simCount > 1 && cellCount > 1) {
        if (cellLocation2 != null) {
          sim2Active = cellLocation2 instanceof CdmaCellLocation;
          // A CDMA location on a GSM-type second SIM counts only if its nonzero network type is a
          // CDMA type.
          if (sim2Active && simInfos.get(1).phoneType == 1) {
            sim2Active = simInfos.get(1).networkType != 0
                && AppConstants.isCdmaNetworkType(simInfos.get(1).networkType);
          }
        } else {
          sim2Active = simInfos.get(1).phoneType == 2;
        }
      }
    }

    /**
     * recordNetworkType is used as an index into simInfos. Values at or above simInfoCount go
     * straight to the device-wide type.
     */
    private String resolveNetworkType(ArrayList<CellRecord> cellRecords, int simInfoCount, int recordNetworkType) {
      if (simInfoCount > recordNetworkType) {
        // Mode 5 makes the name come from the numeric networkType rather than the stored
        // networkTypeName. A zero networkType falls through to the device-wide lookup.
        if (simInfos.get(recordNetworkType).networkTypeMode != 5) {
          return simInfos.get(recordNetworkType).networkTypeName;
        }
        int simNetworkType = simInfos.get(recordNetworkType).networkType;
        if (simNetworkType != 0) {
          return AppConstants.getNetworkTypeName(simNetworkType);
        }
      }
      int neighborType = telephonyManager.getNetworkType();
      String netType;
      // 0 is NETWORK_TYPE_UNKNOWN. In that case the first record's name is used, with LTECDMA
      // reported as LTE.
      if (neighborType == 0) {
        if (cellRecords != null && cellRecords.size() > 0){
          if ("LTECDMA".equals(cellRecords.get(0).networkTypeName)){
            netType = "LTE";
          } else {
            netType = cellRecords.get(0).networkTypeName;
            if (netType == null){
              netType = AppConstants.getNetworkTypeName(-1);
            }
          }
        } else {
          netType = AppConstants.getNetworkTypeName(neighborType);
        }
      } else if (neighborType > 19){
        if (neighboringCells != null && neighboringCells.size() > 0){
          netType = AppConstants.getNetworkTypeName(neighboringCells.get(0).getNetworkType());
        } else {
          netType = AppConstants.getNetworkTypeName(-1);
        }
      } else {
        netType = AppConstants.getNetworkTypeName(neighborType);
      }
      return netType;
    }

    /**
     * Returns 1 when the neighbour record's type name matches netType and 0 otherwise. LTE also
     * accepts LTECDMA, and an unrecognised netType always gives 0. netType must not be null, since
     * a switch on a null String throws NullPointerException.
     */
    private int matchNetworkType(String netType, CellRecord cellRecord) {
      int resolveType = 0;
      switch (netType) {
        case "GSM":
          resolveType = 2;
          break;
        case "LTE":
          resolveType = 0;
          break;
        case "CDMA":
          resolveType = 3;
          break;
        case "UMTS":
          resolveType = 1;
          break;
        default:
          resolveType = -1;
          break;
      }
      int matchType = 0;
      switch (resolveType) {
        case 1:
          if ("UMTS".equals(cellRecord.networkTypeName)){
            matchType = 1;
          }
          break;
        case 0:
          if ("LTE".equals(cellRecord.networkTypeName) || "LTECDMA".equals(cellRecord.networkTypeName)){
            matchType = 1;
          }
          break;
        case 2:
          if ("GSM".equals(cellRecord.networkTypeName)){
            matchType = 1;
          }
          break;
        case 3:
          if ("CDMA".equals(cellRecord.networkTypeName)){
            matchType = 1;
          }
          break;
        default:
          break;
      }
      return matchType;
    }
  }
}
