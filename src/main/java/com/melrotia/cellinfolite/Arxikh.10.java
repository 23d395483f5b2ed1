package com.melrotia.cellinfolite;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.util.SparseIntArray;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import app.cellinfo.AppConstants;
import com.melrotia.cellinfolite.check.AccessCheckCallback;
import com.melrotia.cellinfolite.updates.CellUpdateSource;
import dualsim.telephony.compat.PhoneListenerCompat;
import java.util.ArrayList;
import java.util.List;

public class Arxikh extends FragmentActivity implements ActivityCompat.OnRequestPermissionsResultCallback, SharedPreferences.OnSharedPreferenceChangeListener, CellUpdateSource.CellUpdateListener
{
	private static String[] securityTypes = {"No Security", "WPA2-PSK-AES", "WPA/WPA2-PSK-TKIP/AES", "WPA-EAP-TKIP", "WPA-EAP-AES",
			"WPA/WPA2-EAP-TKIP/AES"};
	public static int apiLevel = 29;
	static String settingsFile = "settings.ci";
	static String codeKey = "kode";

	String lac;
	int sdkVersion;
	int simCount;

	public int displayMode;
	int elapsedTime;
	int secondaryCount;
	public boolean showDetails;

	public int baseTime;
	int matchTotal;
	int maxSignal;
	int cellsSeen;
	int lastCellCount;
	public int secondaryCellCount;
	boolean slowRefreshDue;
	boolean scanEnabled;

	int currentIndex;

	int primaryIndex;
	int pendingIndex;

	boolean refreshDue;
	boolean isRscpNeighbor;

	int measureCount;
	boolean adsVisible;
	boolean isCdma;
	public boolean gaugeLocked;
	boolean sim2Active;

	int simMode2;
	int displayMode3;
	boolean collectRunning;
	boolean dualSimAvailable;
	int[] subscriptionIds;

	public TelephonyManager telephonyManager;
	public PhoneListenerCompat adHelper;
	public ArrayList<SimSlot> simInfos;
	public List<TelephonyManager> telephonyManagers;

	public String carrierName;
	int primaryInterval;
	public CellInfoReader primaryCell;
	long assetVersion;

	boolean cdmaActive;
	public boolean dataSimActive;

	public CellInfoReader secondaryCell;
	public List<CellInfo> cellInfoList;
	public List<CellInfo> cellInfoListSecondary;

	int lastState;
	int activeSlots;
	CellLocation cellLocation;
	CellLocation cellLocation2;
	int secondaryInterval;

	public boolean bandsEnabled;
	int slowRefreshInterval;
	ArrayList<CellRecord> primaryCells;

	ArrayList<CellRecord> secondaryCells;
	ArrayList<CellRecord> cellListThree;
	CellSlotInfo cellPager;
	CellSlotInfo infoStore;
	List<NeighboringCellInfo> neighboringCells;
	List<NeighboringCellInfo> neighborCellsSecond;
	SparseIntArray bandMap;
	SparseIntArray bandMapSecondary;
	SparseIntArray bandMapTertiary;
	public boolean[] cellFlags;
	ArrayList<Boolean> cellFlags2;
	boolean cellApiEnabled;
	ArrayList<Boolean> cellListNewChange;
	ArrayList<String> cellIds;
	String cachedValue;
	int boundsMinA;
	int boundsMaxA;
	int boundsMinB;
	int boundsMaxB;
	int appVersionCode;
	boolean hasLocationPermission;
	boolean cancelled;
	private com.google.android.gms.location.FusedLocationProviderClient locationClient;

	private class VpnCheckTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			// With no connectivity manager, hasVpn keeps its earlier value. A failed check counts
			// as no VPN.
			if (connectivityManager != null)
			{
				try
				{
					hasVpn = VpnDetector.isVpnActive(connectivityManager);
				}
				catch (Exception e)
				{
					hasVpn = false;
				}
			}
			return null;
		}
	}

	private class AccessCheckListener implements AccessCheckCallback
	{
		@Override
		public void onAllowed(int reason)
		{
			if (isFinishing()) {}
		}

		@Override
		public void onDenied(int reason)
		{
			if (isFinishing()) return;
			finish();
			showSecurityWarning(reason);
		}

		@Override
		public void onError(int errorCode)
		{
			if (isFinishing()) return;
			finish();
			System.exit(0);
			gridWidths[17] = 39;
		}
	}

	public static class MessageDialog extends DialogFragment
	{
		static String message;
		static String title;

		static MessageDialog newInstance(String messageText, String titleText)
		{
			MessageDialog dialog = new MessageDialog();
			message = messageText;
			title = titleText;
			return dialog;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(title).setMessage(message)
					.setNegativeButton(getString(R.string.ok_button), new MessageDialogOkListener(this))
					.setPositiveButton(getString(R.string.feedback), new MessageDialogFeedbackListener(this));
			return builder.create();
		}

		@Override
		public void show(FragmentManager manager, String tag)
		{
			try
			{
				FragmentTransaction transaction = manager.beginTransaction();
				transaction.add(this, tag);
				// commitAllowingStateLoss lets the dialog be added even after the activity state
				// has been saved.
				transaction.commitAllowingStateLoss();
			}
			catch (Exception e)
			{
				// the dialog is skipped when the state can no longer be changed
			}
		}
	}

	private class CellScanTask extends AsyncTask<Void, Void, Void>
	{
		private CellLocation getServingCellLocation()
		{
			// Without location permission no location is returned at all.
			if (!hasLocationPermission) return null;
			CellLocation location = null;
			if (simCount == 1)
			{
				// On a single SIM, a CDMA location from the manager is preferred over the
				// reader's.
				if (cdmaActive)
				{
					try
					{
						location = telephonyManager.getCellLocation();
					}
					catch (Exception e) { }
				}
				if (location != null) return location;
				// an all-MAX_VALUE location means the reader has no cell
				if (primaryCell == null || primaryCell.location == null || primaryCell.location.toString().equals("[2147483647,2147483647,2147483647]")) return null;
				return primaryCell.location;
			}
			if (primaryCell != null && primaryCell.location != null) return primaryCell.location;
			if (adHelper != null)
			{
				try
				{
					location = adHelper.getCellLocation(0);
				}
				catch (Exception e) { }
			}
			// The per-subscription manager is tried only for CDMA, with a nonnegative subscription
			// id and a manager present for that slot.
			if (cdmaActive && location == null && subscriptionIds[0] >= 0 && telephonyManagers.size() > 0)
			{
				try
				{
					return telephonyManagers.get(0).getCellLocation();
				}
				catch (Exception e)
				{
					return location;
				}
			}
			return location;
		}
		private CellLocation getNeighborCellLocation()
		{
			CellLocation location = null;
			// A second location exists only with permission and more than one SIM.
			if (hasLocationPermission && simCount != 1)
			{
				if (secondaryCell != null && secondaryCell.location != null) return secondaryCell.location;
				if (adHelper != null)
				{
					try
					{
						location = adHelper.getCellLocation(1);
					}
					catch (Exception e) { }
				}
				if (cdmaActive && location == null && subscriptionIds[1] >= 0 && telephonyManagers.size() > 1)
				{
					try
					{
						location = telephonyManagers.get(1).getCellLocation();
					}
					catch (Exception e) { }
				}
			}
			return location;
		}
		private void loadNeighboringCells()
		{
			// Neighboring cells are queried only below API 23. On newer devices the lists are left
			// as they are.
			if (Build.VERSION.SDK_INT >= 23) return;
			if (!hasLocationPermission)
			{
				if (neighboringCells != null)
				{
					neighboringCells.clear();
					neighboringCells = null;
				}
				if (neighborCellsSecond != null)
				{
					neighborCellsSecond.clear();
					neighborCellsSecond = null;
				}
				return;
			}
			try
			{
				// A single SIM, API 19 or above, or a missing helper all use the plain manager.
				// With the helper present, slot 0 is refreshed through it only while adsVisible is
				// true.
				if (simCount == 1 || sdkVersion >= 19 || adHelper == null)
					neighboringCells = telephonyManager.getNeighboringCellInfo();
				else if (!adsVisible) { neighboringCells = telephonyManager.getNeighboringCellInfo(); neighborCellsSecond = null; }
				else adHelper.refreshSlot(0);
			}
			catch (SecurityException ex)
			{
				// When permission is refused, both lists are dropped so that stale neighbors are
				// not shown.
				if (neighboringCells != null) { neighboringCells.clear(); neighboringCells = null; }
				if (neighborCellsSecond != null) { neighborCellsSecond.clear(); neighborCellsSecond = null; }
			}
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			// The cancel check runs before collectRunning is set, so an early exit never marks a
			// scan as running.
			if (cancelled) { cancel(true); return null; }
			collectRunning = true;
			cellLocation = getServingCellLocation();
			cellLocation2 = getNeighborCellLocation();

			cellInfoList = getCellInfos();

			if (Build.VERSION.SDK_INT < 23) loadNeighboringCells();

			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values)
		{
			super.onProgressUpdate(values);
		}

		void updateRssiLabel()
		{
			lac = isRscpNeighbor ? getString(R.string.servingrssi_neighborrscp_dbm) : getString(R.string.rssi_dbm);
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			if (cancelled) { cancel(true); return; }
			Resources local5 = getResources();

			int slotCount = simInfos.size();
			dataSimActive = shouldRefresh(cellLocation, cellLocation2, local5);

			detectPhoneTypes(slotCount);

			// baseTime and secondaryCellCount are 1 here, so the counts computed later become last
			// indices.
			baseTime = 1;
			secondaryCellCount = 1;

			elapsedTime = 0;
			secondaryCount = 0;
			matchTotal = 0;
			maxSignal = 0;
			// The lists are emptied every pass because collectCellsApi17 only ever appends to
			// them.
			primaryCells.clear();
			secondaryCells.clear();
			cellListThree.clear();
			cellIds.clear();

			// Each flag comes true once every interval passes. With primaryInterval 3, that
			// happens at currentIndex 2, 5, 8 and so on. All three intervals must be nonzero, or
			// the modulo throws.
			scanEnabled = (1 + currentIndex) % primaryInterval == 0;
			refreshDue = (1 + currentIndex) % slowRefreshInterval == 0;
			slowRefreshDue = (1 + currentIndex) % secondaryInterval == 0;

			// The second slot's task runs only with more than one SIM.
			new SimInfoTask().execute(0);
			if (simCount > 1) new SimInfoTask().execute(1);

			// The helper support check is repeated only on slow-refresh passes.
			if (refreshDue) adsVisible = isPhoneListenerSupported(adHelper);

			SignalSource sourceB = new SignalSource(cellInfoList, simInfos, bandsEnabled, 1);
			cellInfoListSecondary = sortCellInfos(cellInfoList, sourceB);
			boolean skipDetailedUpdate;
			// A null result means the original order stands.
			if (cellInfoListSecondary == null)
			{
				collectCells(local5, cellInfoList, sourceB, activeSlots);
				skipDetailedUpdate = hasNoCells(cellInfoList);
			}
			else
			{
				collectCells(local5, cellInfoListSecondary, sourceB, activeSlots);
				skipDetailedUpdate = hasNoCells(cellInfoListSecondary);
			}
			cellFlags[0] = primaryCells.size() > 0 && dataSimActive;
			// Index 1 is written only when more than one SIM exists.
			if (simCount > 1) cellFlags[1] = secondaryCells.size() > 0 && dataSimActive;
			setSimPattern(measureCount);
			if (appVersionCode > 604 && currentIndex == 12 && cachedValue == null) gaugeLocked = true;
			buildPages(primaryCells, secondaryCells);

			// Both counts are capped at lastState.
			cellsSeen = Math.min(lastState, matchTotal);
			lastCellCount = Math.min(lastState, maxSignal);
			// In mode 1 the primary lists lead. In any other mode the arguments are swapped, and
			// the mode is passed zero-based.
			if (displayMode == 1)
			{
				updateCellData(primaryCells, secondaryCells, cellPager, infoStore, elapsedTime, matchTotal, cellsSeen, displayMode - 1, skipDetailedUpdate);
			}
			else
			{
				updateCellData(secondaryCells, primaryCells, infoStore, cellPager, secondaryCount, maxSignal, lastCellCount, displayMode - 1, skipDetailedUpdate);
			}
			refreshWifiScan();
			appVersionCode++;
			assetVersion++;
			computeBinWidth();
			// The B bounds are copied only after computeBinWidth has run.
			boundsMinB = boundsMinA;
			boundsMaxB = boundsMaxA;
			updateFromCellLists(primaryCells, secondaryCells);
			// collectRunning is also cleared in both onCancelled variants, so a cancelled scan
			// never leaves it set.
			collectRunning = false;
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
			collectRunning = false;
		}

		@Override
		protected void onCancelled(Void result)
		{
			super.onCancelled(result);
			collectRunning = false;
		}

		// Returns the cells in the source's order, or null when that order is unchanged or does not fit.
		private List<CellInfo> sortCellInfos(List<CellInfo> cells, SignalSource signalSource)
		{
			// cellListNewChange always starts with true. Its second entry tells whether this call
			// returned a reordered list.
			cellListNewChange = new ArrayList<>();
			cellListNewChange.add(true);
			boolean inOrder = true;
			// Any entry of order that differs from its position makes the list count as reordered.
			// For example, order [0,1,2] returns null, while order [2,0,1] over three cells
			// returns [c2,c0,c1].
			for (int position = 0; position < signalSource.order.size(); position++)
			{
				if (signalSource.order.get(position) != position)
				{
					inOrder = false;
					break;
				}
			}
			if (inOrder)
			{
				cellListNewChange.add(false);
				return null;
			}
			// A reordering is applied only when order has exactly one entry per cell. On any size
			// mismatch the caller keeps the original list.
			if (cells.size() == signalSource.order.size())
			{
				List<CellInfo> sorted = new ArrayList<>();
				for (int listIndex = 0; listIndex < cells.size(); listIndex++)
				{
					sorted.add(cells.get(signalSource.order.get(listIndex)));
				}
				cellListNewChange.add(true);
				return sorted;
			}
			cellListNewChange.add(false);
			return null;
		}

		private void collectCells(Resources resources, List<CellInfo> cells, SignalSource signalSource, int simModel)
		{
			// Mode 0 falls back to legacy telephony when there is no cell info or its first entry
			// is null. Mode 1 never falls back. Mode 2 always uses legacy telephony.
			if (simModel == 0)
			{
				if (cells != null && cells.size() != 0)
				{
					if (cells.get(0) != null)
					{
						cellApiEnabled = true;
						collectCellsApi17(resources, cells, signalSource);
					}
					else
					{
						cellApiEnabled = false;
						initTelephony(resources);
					}
				}
				else
				{
					cellApiEnabled = false;
					initTelephony(resources);
				}
			}
			else if (simModel == 1)
			{
				if (cells != null && cells.size() != 0 && cells.get(0) != null)
				{
					cellApiEnabled = true;
					collectCellsApi17(resources, cells, signalSource);
				}
				else
				{
					cellApiEnabled = false;
				}
			}
			else if (simModel == 2)
			{
				initTelephony(resources);
			}
			else if (simModel == 3)
			{
				// cell info is only used while on LTE
				String networkLabel = AppConstants.getNetworkTypeName(telephonyManager.getNetworkType());
				if (networkLabel != null && networkLabel.equals("LTE"))
				{
					if (cells != null && cells.size() != 0 && cells.get(0) != null)
					{
						collectCellsApi17(resources, cells, signalSource);
					}
					else
					{
						initTelephony(resources);
					}
				}
				else
				{
					initTelephony(resources);
				}
			}
		}

		private void collectCellsApi17(final Resources local5, final List<CellInfo> cellInfoList2, SignalSource signalSource2)
		{
			// Below API 17 there is no CellInfo, so the legacy telephony path is used instead.
			if (Build.VERSION.SDK_INT < 17) { cellApiEnabled = false; initTelephony(local5); }
			if (Build.VERSION.SDK_INT < 17) return;
			String secondaryTypeName = null;
			String secondaryPrimaryTypeName = null;

			int slotCount = simInfos.size();
			int cellIndex = 0;
			int previousSlot = 0;
			int slotACount = 0;
			int slotBCount = 0;
			boolean awaitingSecondary = true;
			updateSimFlags(slotCount);
			// reorderCells must return at least two flags, one per SIM slot.
			cellFlags2 = reorderCells(local5, cellInfoList2, slotCount);
			boolean sim1Flag = cellFlags2.get(0);
			boolean sim2Flag = cellFlags2.get(1);
			boolean anySimFlag = sim1Flag || sim2Flag;

			for (CellInfo item : cellInfoList2)
			{
				CellRecord cellRecord = new CellRecord(local5, item, signalSource2, neighboringCells, cellIndex, telephonyManager, adHelper, simInfos, primaryCell, secondaryCell, cellLocation, cellLocation2, bandMap, bandMapSecondary, bandMapTertiary, carrierName, cellIds, previousSlot, sim1Flag, simMode2 == 1, isCdma, baseTime, anySimFlag, showDetails);
				// A single SIM has only slot 0, so any higher slot a record reports is folded into
				// it.
				if (simCount == 1 && cellRecord.slot > 0)
				{
					cellRecord.slot = 0;
				}
				// previousSlot is the highest slot seen so far and is handed to the next record.
				previousSlot = cellRecord.slot > previousSlot ? cellRecord.slot : previousSlot;
				if (cellRecord.slot == 0)
				{
					// The CDMA flag is taken from the first cell only when it is registered, has a
					// known network type, and no legacy location was found.
					if (cellIndex == 0 && cellRecord.registered && cellLocation == null && cellRecord.networkType != 0)
					{
						isCdma = AppConstants.isCdmaNetworkType(cellRecord.networkType);
					}
					// On a single SIM, unregistered GSM cells are held back. They are appended
					// after the loop, so they always end up after every other slot-0 cell.
					if (simCount == 1 && !cellRecord.registered && "GSM".equals(cellRecord.radioType))
					{
						cellListThree.add(cellRecord);
					}
					else primaryCells.add(cellRecord);

					// The network type is resolved once, from the first slot-0 cell, and is reused
					// for every later slot-0 cell in this pass.
					if (secondaryPrimaryTypeName == null)
					{
						secondaryPrimaryTypeName = resolveNetworkType(primaryCells, slotCount, cellRecord.slot);
					}
					matchTotal += matchNetworkType(secondaryPrimaryTypeName, cellRecord);

					if (displayMode == 1)
					{
						// This is the cell's position among slot-0 cells: its overall index minus
						// the slot-1 cells seen so far. For slots [0,1,0], the third cell gets 2 -
						// 1 = 1.
						int signalIndex = cellIndex - slotBCount;
						// Only the first lastState + baseTime slot-0 cells feed the signal range.
						// With baseTime 1 and lastState 3, that is positions 0 to 3.
						if (signalIndex < lastState + baseTime)
						{
							if (secondaryPrimaryTypeName.equals("LTE"))
							{
								updateSignalRange(cellRecord, signalIndex, "RSRP");
							}
							else
							{
								updateSignalRange(cellRecord, signalIndex, null);
							}
						}
					}
					slotACount++;
				}
				else if (cellRecord.slot == 1)
				{
					// Only the first registered slot-1 cell is bound to the second SIM and reader.
					// pendingIndex follows each slot-1 cell until that cell is found.
					if (awaitingSecondary)
					{
						pendingIndex = cellIndex;
						if (cellRecord.registered)
						{
							if (cellLocation2 == null && cellRecord.networkType != 0)
							{
								sim2Active = AppConstants.isCdmaNetworkType(cellRecord.networkType);
							}
							if (slotCount > 1)
							{
								cellRecord.bindSlot(simInfos.get(1), secondaryCell);
								if (simInfos.get(1).slotType == 5)
								{
									secondaryTypeName = cellRecord.radioType;
								}
							}
							cellRecord.bindDetails(sdkVersion, secondaryCell, adHelper, primaryCells);
							cellRecord.bindReader(secondaryCell);
							awaitingSecondary = false;
						}
					}
					secondaryCells.add(cellRecord);
					if (secondaryTypeName == null)
					{
						secondaryTypeName = resolveNetworkType(secondaryCells, slotCount, cellRecord.slot);
					}
					maxSignal += matchNetworkType(secondaryTypeName, cellRecord);

					if (displayMode == 2)
					{
						int signalIndex = cellIndex - slotACount;
						if (signalIndex < lastState + secondaryCellCount)
						{
							if (secondaryTypeName.equals("LTE"))
							{
								updateSignalRange(cellRecord, signalIndex, "RSRP");
							}
							else
							{
								updateSignalRange(cellRecord, signalIndex, null);
							}
						}
					}
					slotBCount++;
				}
				cellIndex++;
			}
			boolean usePrimaryTrio = true;
			for (int trio = 0; trio < cellListThree.size(); trio++)
			{
				primaryCells.add(cellListThree.get(trio));
			}
			// A dual-SIM pass that produced no slot-1 cell still gets one record built from
			// secondaryCell. Its index is the total cell count.
			if (simCount > 1 && secondaryCells.size() == 0)
			{
				addSimCell(local5, secondaryCell, cellIndex);
			}
			if (getSimCellInfoCount() > 0)
			{
				// Subtracting baseTime turns a count into the last index. With four cells and
				// baseTime 1, elapsedTime becomes 3.
				elapsedTime = getSimCellInfoCount() - baseTime;
			}
			// The guard keeps matchTotal from going negative when no cell matched.
			if (matchTotal > 0)
			{
				matchTotal -= baseTime;
			}
			if (secondaryCells.size() > 0)
			{
				secondaryCount = secondaryCells.size() - baseTime;
				if (maxSignal > 0)
				{
					maxSignal -= baseTime;
				}
			}
			cellListThree.clear();
			if (displayMode3 == 3)
			{
				int primaryCellCount = DeviceUtils.countCells(primaryCells, false);
				int secondaryCellCount = DeviceUtils.countCells(secondaryCells, false);
				if (primaryCellCount == 2 && isCdma)
				{
					// With exactly two cells that are both registered, typed 3 and then 2, the
					// first cell is moved to the end, so the two swap places.
					final boolean kcodePattern = primaryCells.get(0).registered && primaryCells.get(0).cellType == 3 && primaryCells.get(1).registered && primaryCells.get(1).cellType == 2;
					usePrimaryTrio = kcodePattern;
					if (usePrimaryTrio)
					{
						primaryIndex = 1;
						primaryCells.add(primaryCells.get(0));
						primaryCells.remove(0);
					}
				}
				if (secondaryCellCount == 2 && sim2Active)
				{
					final boolean kcodePatternB = secondaryCells.get(0).registered && secondaryCells.get(0).cellType == 3 && secondaryCells.get(1).registered && secondaryCells.get(1).cellType == 2;
					usePrimaryTrio = kcodePatternB;
					if (usePrimaryTrio)
					{
						pendingIndex = 1;
						secondaryCells.add(secondaryCells.get(0));
						secondaryCells.remove(0);
					}
				}
			}
		}
	}

}
