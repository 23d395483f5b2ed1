/*
 * Binds each CellData item in a ListView to a row layout chosen by its network type, and writes
 * signal, identity and band values into that row's text views. getItemViewType maps the item's
 * networkTypeName to one of seven row kinds. getView inflates the matching normal or compact
 * layout, caches its views in a CellRowHolder tag, then calls bindCommonFields followed by at most
 * one type-specific binder. Missing readings arrive as sentinel values such as -1, -1000, 0 or the
 * largest integer, and the matching view is shown as emptyText. colors is indexed by each cell's
 * band field and simColors by its SIM index, so both arrays must cover those ranges.
 */
package app.cellinfo.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.melrotia.cellinfolite.R;

import java.util.ArrayList;
import java.util.Locale;

import app.cellinfo.AppConstants;
import app.cellinfo.CellData;
import app.cellinfo.CellInfoUtils;
import app.cellinfo.CellSignalInfo;
import app.location.model.SignalMonitor;

/*
* The ArrayAdapter for the cell info list view
*/
public class CellInfoAdapter extends ArrayAdapter<CellData> {

	/**
	 * Built once from the adapter's context and reused for every row inflation.
	 */
	LayoutInflater inflater;

	boolean showHeader = false;
	private boolean compactMode = false;
	public boolean showExtras = false;

	/**
	 * Read once per adapter; bindCommonFields shows the band column only when this is true.
	 */
	boolean isAndroidN = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;

	/**
	 * Written into any view whose reading is missing, so recycled rows never keep an older value.
	 */
	String emptyText = "";

	SignalMonitor settings;
	Typeface typeface;

	int columnMode;
	/**
	 * Colour per signal band, indexed by CellData.band for the power, dBm, ASU and quality text,
	 * and applied even when the value itself is blank.
	 */
	int[] colors;
	int[] signalLevels;

	int simCount;
	int backgroundColor;
	/**
	 * Per-SIM text colours, indexed by CellData.simIndex and applied to the cell name only when
	 * simCount is above one.
	 */
	int[] simColors;

	/**
	 * The items list backs the adapter. The typeface and column style are read once from the
	 * SignalMonitor singleton, so later typeface changes there do not reach rows this adapter
	 * builds. columnMode can still be changed through setColumnMode.
	 */
	public CellInfoAdapter(Context context, ArrayList<CellData> items, int[] colors, int[] levels, int[] simColors, boolean header, boolean compact, int simCount, boolean extra) {
		super(context, 0, items);
		this.colors = colors;
		this.signalLevels = levels;
		settings = SignalMonitor.getInstance();
		inflater = LayoutInflater.from(getContext());
		typeface = settings.getSegmentTypeface(context);
		columnMode = settings.typefaceStyle;
		this.simCount = simCount;
		this.simColors = simColors;
		this.showExtras = extra;
		this.compactMode = compact;
		backgroundColor = ContextCompat.getColor(context, R.color.raw_background_sim2);
	}

	/**
	 * Fills the two CDMA/EVDO table rows. Each pair of views is blanked when its gate field is
	 * below -117. Otherwise it shows that field as an integer and a second field scaled by 0.1
	 * with one decimal, so 125 becomes "12.5". tvSnr2 shows evdoDbm unless that value is negative.
	 * Within this adapter it is only reached from bindLteCdmaSignal, and it needs all five views
	 * in the layout.
	 */
	private void bindCdmaSignal(CellRowHolder holder, CellData cdma) {
		// CDMA RSSI and ECIO
		if (cdma.ecio < -117) {
			holder.tvRssic.setText(emptyText);
			holder.tvEcioc.setText(emptyText);
		} else {
			holder.tvRssic.setText(String.valueOf(cdma.ecio));
			holder.tvEcioc.setText(String.format(Locale.US, "%.1f", Float.valueOf(cdma.evdoSnr * 0.1F)));
		}

		// EVDO RSSI and ECIO
		if (cdma.evdoEcio < -117) {
			holder.tvRssie.setText(emptyText);
			holder.tvEcioe.setText(emptyText);
		} else {
			holder.tvRssie.setText(String.valueOf(cdma.evdoEcio));
			holder.tvEcioe.setText(String.format(Locale.US, "%.1f", Float.valueOf(cdma.cdmaDbm * 0.1F)));
		}

		// EVDO SNR
		if (cdma.evdoDbm < 0) {
			holder.tvSnr2.setText(emptyText);
		} else {
			holder.tvSnr2.setText(String.valueOf(cdma.evdoDbm));
		}

	}

	/**
	 * GSM rows show the cqi field in tvBsic when the layout has that view. tvRsrq gets a quality
	 * figure that CellSignalInfo.dbmToQuality derives from signalLevel, padded to two characters,
	 * and -1000 blanks it. The text colour comes from colors[band] in both cases.
	 */
	private void bindGsmSignal(CellRowHolder holder, CellData gsm) {

		// BSIC
		if (holder.tvBsic != null) {
			holder.tvBsic.setText(String.valueOf(gsm.cqi));
		} else if (holder.tvBsic != null) {
			holder.tvBsic.setText("");
		}

		if (gsm.signalLevel == -1000) {
			holder.tvRsrq.setText(emptyText);
		} else {
			holder.tvRsrq.setText(String.format(Locale.US, "%2d", CellSignalInfo.dbmToQuality(gsm.signalLevel)));
		}
		holder.tvRsrq.setTextColor(colors[gsm.band]);
	}

	/**
	 * PCI is split into a group and an index within the group, by integer division and remainder
	 * by 3, so pci 301 shows "100/1"; -1 blanks it. The other LTE readings come from
	 * bindSignalLevels.
	 */
	private void bindLteSignal(CellRowHolder holder, CellData lte, String time) {

		// PCI
		if (lte.pci == -1) {
			holder.tvNid.setText(emptyText);
		} else {
			String text = (int) Math.floor((double) (lte.pci / 3)) + "/" + lte.pci % 3;
			holder.tvNid.setText(text);
		}

		bindSignalLevels(holder, lte);
	}

	/**
	 * The LTE readings go through bindSignalLevels. The CDMA rows are then shown only for the
	 * default cell, and bindCdmaSignal writes their text even while they are hidden.
	 */
	private void bindLteCdmaSignal(CellRowHolder holder, CellData lteCdma) {
		bindSignalLevels(holder, lteCdma);

		if (lteCdma.isDefault) {
			holder.rssicRow.setVisibility(View.VISIBLE);
			holder.rssieRow.setVisibility(View.VISIBLE);
		} else {
			holder.rssicRow.setVisibility(View.GONE);
			holder.rssieRow.setVisibility(View.GONE);
		}
		bindCdmaSignal(holder, lteCdma);
	}

	/**
	 * 5G (SA) rows reuse the LTE group/remainder display for PCI, then write six integer readings
	 * padded to three characters, such as 7 as "  7". The RSRP and RSRQ values are blank for
	 * -1000, 0 or a magnitude of Integer.MAX_VALUE. The two SINR values skip the zero test, so a
	 * SINR of 0 is displayed.
	 */
	private void bindNrSignal(CellRowHolder holder, CellData nr, String time) {

		// PCI
		if (nr.pci == -1) {
			holder.tvNid.setText(emptyText);
		} else {
			String text = (int) Math.floor((double) (nr.pci / 3)) + "/" + nr.pci % 3;
			holder.tvNid.setText(text);
		}

		// CSI views
		if (nr.ssRsrp == -1000 || nr.ssRsrp == 0 || Math.abs(nr.ssRsrp) == Integer.MAX_VALUE) {
			holder.tvCsiRsrq.setText(emptyText);
		} else {
			holder.tvCsiRsrq.setText(String.format(Locale.US, "%3d", nr.ssRsrp));
		}
		if (nr.ssRsrq == -1000 || nr.ssRsrq == 0 || Math.abs(nr.ssRsrq) == Integer.MAX_VALUE) {
			holder.tvCsiRsrp.setText(emptyText);
		} else {
			holder.tvCsiRsrp.setText(String.format(Locale.US, "%3d", nr.ssRsrq));
		}
		if (nr.ssSinr == -1000 || (Math.abs(nr.ssSinr) == Integer.MAX_VALUE)) {
			holder.tvCsiSinr.setText(emptyText);
		} else {
			holder.tvCsiSinr.setText(String.format(Locale.US, "%3d", nr.ssSinr));
		}

		// SS views
		if (nr.csiRsrp == -1000 || nr.csiRsrp == 0 || Math.abs(nr.csiRsrp) == Integer.MAX_VALUE) {
			holder.tvSsRsrq.setText(emptyText);
		} else {
			holder.tvSsRsrq.setText(String.format(Locale.US, "%3d", nr.csiRsrp));
		}
		if (nr.csiRsrq == -1000 || nr.csiRsrq == 0 || Math.abs(nr.csiRsrq) == Integer.MAX_VALUE) {
			holder.tvSsRsrp.setText(emptyText);
		} else {
			holder.tvSsRsrp.setText(String.format(Locale.US, "%3d", nr.csiRsrq));
		}
		if (nr.csiSinr == -1000 || Math.abs(nr.csiSinr) == Integer.MAX_VALUE) {
			holder.tvSsSinr.setText(emptyText);
		} else {
			holder.tvSsSinr.setText(String.format(Locale.US, "%3d", nr.csiSinr));
		}

		// TA
		if (holder.cqiRow != null) {
			if (nr.isDefault) {
				holder.cqiRow.setVisibility(View.VISIBLE);
				if (nr.timingAdvance == -1) {
					holder.tvTa.setText(emptyText);
				} else {
					holder.tvTa.setText(String.valueOf(nr.timingAdvance));
				}
			} else {
				holder.cqiRow.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Writes the fields that every row type has and sets their text colours. type is the value
	 * from getItemViewType and decides whether the band column appears. Rows are recycled, so each
	 * view here is written or hidden on every call, and nothing from a previous item survives.
	 */
	private void bindCommonFields(CellRowHolder holder, CellData cell, int type) {
		String typeName = AppConstants.typeNames[type];
		// SORN
		holder.tvSorn.setText(cell.displayName);
		// With a single SIM the name keeps the colour the layout gives it.
		if (simCount > 1) {
			holder.tvSorn.setTextColor(simColors[cell.simIndex]);
		}

		// System
		String networkName = (cell.networkType == 0 ? "(" : cell.operatorNumeric + " (");
		String systemText = "/ " + networkName + cell.networkTypeName + ")";
		holder.tvSystem.setText(systemText);

		// Neighbors/Cells
		if (cell.isDefault) {
			// Only the default cell shows its cellIndex, as "N: 4" for 4; a value of -1 or a
			// non-default cell leaves the view empty.
			String text = cell.cellIndex != -1 ? "N: " + String.valueOf(cell.cellIndex) : "";
			holder.tvNumneighbors.setText(text);
		} else {
			holder.tvNumneighbors.setText("");
		}

		// MCC and MNC
		holder.tvMcc.setText(cell.mcc == -1 ? emptyText : String.valueOf(cell.mcc));
		holder.tvMnc.setText(cell.mnc == -1 ? emptyText : String.valueOf(cell.mnc));

		// Power
		holder.tvPower.setText(cell.signalLevel == -1000 ? emptyText : CellInfoUtils.formatPower(cell.signalLevel));
		// Like the dBm and ASU colours below, this colour is set even when the value is blank, so
		// band must index colors for every cell.
		holder.tvPower.setTextColor(colors[cell.band]);

		// xarfcn row
		holder.xarfcnRow.setVisibility(View.GONE);

		// band row
		if (isAndroidN) {
			// LTE, UMTS, GSM and 5G(SA)
			if (type == 2 || type == 1 || type == 0 || type == 5) {
				// Types 0, 1, 2 and 5 (GSM, UMTS, LTE, 5G SA) show rscp in the band column.
				holder.tvBandHeader.setVisibility(View.VISIBLE);
				holder.tvBand.setVisibility(View.VISIBLE);
				// A value of -1 blanks the column. Compact rows pad to two characters, so 3 shows
				// as " 3".
				if (cell.rscp == -1)
					holder.tvBand.setText(emptyText);
				else if (!compactMode)
					holder.tvBand.setText(String.format(Locale.US, "%d", cell.rscp));
				else
					holder.tvBand.setText(String.format(Locale.US, "%2d", cell.rscp));
			} else {
				holder.tvBandHeader.setVisibility(View.GONE);
				holder.tvBand.setVisibility(View.GONE);
			}
		} else {
			// Before Android N the band column is always hidden.
			holder.tvBandHeader.setVisibility(View.GONE);
			holder.tvBand.setVisibility(View.GONE);
		}

		// Area
		if (cell.cellId == -1)
			holder.tvArea.setText(emptyText);
		else
			holder.tvArea.setText(String.valueOf(cell.cellId));

		// Cell ID, node and local cell ID
		if (cell.timestamp == -1L || Math.abs(cell.timestamp) == Long.MAX_VALUE) {
			// timestamp counts as missing when it is -1 or has a magnitude of Long.MAX_VALUE, and
			// then all three ID views blank together.
			holder.tvCellid.setText(emptyText);
			holder.tvNode.setText(emptyText);
			holder.tvLcid.setText(emptyText);
		} else {
			holder.tvCellid.setText(String.valueOf(cell.timestamp));
			// Node and local ID appear only when rsrp is not -1, and they then show rsrp and rsrq.
			if (cell.rsrp != -1) {
				holder.tvNode.setText(String.valueOf(cell.rsrp));
				holder.tvLcid.setText(String.valueOf(cell.rsrq));
			} else {
				holder.tvNode.setText(emptyText);
				holder.tvLcid.setText(emptyText);
			}
		}

		// Unit
		if (cell.pci == -1)
			holder.tvUnit.setText(emptyText);
		else {
			// Compact rows pad pci to three characters, such as 7 as "  7", so the columns line
			// up.
			if (!compactMode) {
				holder.tvUnit.setText(String.valueOf(cell.pci));
			} else {
				holder.tvUnit.setText(String.format(Locale.US, "%3d", cell.pci));
			}
		}

		// Signal dBm and ASU
		if (cell.signalLevel == -1000) {
			// A missing signalLevel also blanks the ASU view, even though that view shows earfcn.
			holder.tvDbm.setText(emptyText);
			holder.tvAsu.setText(emptyText);
		} else if (compactMode) {
			// Fixed widths for compact rows: -95 becomes " -95" in four characters, and 5 becomes
			// " 5".
			holder.tvDbm.setText(String.format(Locale.US, "%4d", cell.signalLevel));
			holder.tvAsu.setText(String.format(Locale.US, "%2d", cell.earfcn));
		} else {
			holder.tvDbm.setText(String.valueOf(cell.signalLevel));
			holder.tvAsu.setText(String.valueOf(cell.earfcn));
		}
		holder.tvDbm.setTextColor(colors[cell.band]);
		holder.tvAsu.setTextColor(colors[cell.band]);
	}

	/**
	 * Only relabels the dBm view: "RSCP:" for a selected cell that is not the default, "RSSI:"
	 * otherwise. The value itself was already written by bindCommonFields.
	 */
	private void bindUmtsSignal(CellRowHolder holder, CellData umts) {
		if (umts.isDefault || !umts.isSelected)
			holder.tvLabeldbm.setText("RSSI:");
		else
			holder.tvLabeldbm.setText("RSCP:");
	}

	/**
	 * Shared by LTE and LTE/CDMA rows. rsrpLevel goes into tvRsrq padded to three characters and
	 * is blank for -1000, 0 or a magnitude of Integer.MAX_VALUE. rssnr is a float printed with one
	 * decimal, such as 12.5, and is blank for -1000. For the default cell the CQI/TA row shows
	 * rsrqLevel and timingAdvance, with -1 shown blank; other cells hide the row.
	 */
	private void bindSignalLevels(CellRowHolder holder, CellData cell) {
		// RSRQ view
		if (cell.rsrpLevel == -1000 || cell.rsrpLevel == 0 || Math.abs(cell.rsrpLevel) == Integer.MAX_VALUE) {
			holder.tvRsrq.setText(emptyText);
		} else {
			holder.tvRsrq.setText(String.format(Locale.US, "%3d", cell.rsrpLevel));
		}

		// SNR
		if (cell.rssnr == -1000.0F || Math.abs(cell.rssnr) == Integer.MAX_VALUE) {
			holder.tvSnr.setText(emptyText);
		} else {
			holder.tvSnr.setText(String.format(Locale.US, "%.1f", cell.rssnr));
		}

		// CQI and TA
		if (holder.cqiRow != null) {
			if (cell.isDefault) {
				holder.cqiRow.setVisibility(View.VISIBLE);
				if (cell.rsrqLevel == -1) {
					holder.tvCqi.setText(emptyText);
				} else {
					holder.tvCqi.setText(String.valueOf(cell.rsrqLevel));
				}
				if (cell.timingAdvance == -1) {
					holder.tvTa.setText(emptyText);
				} else {
					holder.tvTa.setText(String.valueOf(cell.timingAdvance));
				}
			} else {
				holder.cqiRow.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Maps networkTypeName to the layout kind used by getView and bindCommonFields: 0 GSM, 1 UMTS,
	 * 2 LTE, 3 CDMA, 4 LTECDMA, 5 5G(SA), and 6 for a null item or any other name. The match is
	 * exact and case-sensitive, so "lte" gets type 6.
	 */
	@Override
	public int getItemViewType(int position) {
		final int noCell = 6;
		CellData cellData = getItem(position);
		if (cellData == null) return noCell;

		switch (cellData.networkTypeName) {
			case "5G(SA)":
				return 5;
			case "LTECDMA":
				return 4;
			case "GSM":
				return 0;
			case "CDMA":
				return 3;
			case "LTE":
				return 2;
			case "UMTS":
				return 1;
			default:
				return noCell;
		}
	}

	/**
	 * Must stay one more than the highest type returned above, because the list keeps a recycle
	 * bin per type and expects types from 0 to count-1.
	 */
	@Override
	public int getViewTypeCount() {
		return 7;
	}

	public void setShowExtras(boolean show) {
		showExtras = show;
	}

	// showExtended selects the compact rows (SignalMonitor.signalFlag); applied on the next redraw
	public void setSignalVisibility(boolean show, boolean showExtended) {
		compactMode = showExtended;
	}

	public void setColumnMode(int cm) {
		columnMode = cm;
	}

	/**
	 * A row is inflated only when the list offers no recycled view. The list hands back
	 * convertView only from the same view type, so the cached holder matches the layout.
	 * compactMode is read only at inflation, so a recycled row keeps the normal or compact layout
	 * it was built with. CDMA (type 3) and unknown rows get only the common fields.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		CellRowHolder holder;
		CellData cellData = getItem(position);
		int type = getItemViewType(position);

		if (convertView == null) {
			switch (type) {
				case 0: // GSM
					convertView = inflater.inflate(compactMode ? R.layout.cellinfo_compact_item_gsm : R.layout.cellinfo_item_gsm, parent, false);
					break;
				case 1: // UMTS
					convertView = inflater.inflate(compactMode ? R.layout.cellinfo_compact_item_umts : R.layout.cellinfo_item_umts, parent, false);
					break;
				case 2: // LTE
					convertView = inflater.inflate(compactMode ? R.layout.cellinfo_compact_item : R.layout.cellinfo_item, parent, false);
					break;
				case 3: // CDMA
					convertView = inflater.inflate(compactMode ? R.layout.cellinfo_compact_item_cdma : R.layout.cellinfo_item_cdma, parent, false);
					break;
				case 4:  // LTECDMA
					convertView = inflater.inflate(compactMode ? R.layout.cellinfo_compact_item_ltecdma : R.layout.cellinfo_item_ltecdma, parent, false);
					break;
				case 5:  // 5G(SA)
					convertView = inflater.inflate(compactMode ? R.layout.cellinfo_compact_item_nr : R.layout.cellinfo_item_nr, parent, false);
					break;
				case 6: // Unknown
				default:
					convertView = inflater.inflate(compactMode ? R.layout.cellinfo_compact_item_unknown : R.layout.cellinfo_item_unknown, parent, false);
					break;
			}

			// Stored as the view's tag so that recycled rows skip the findViewById lookups.
			holder = new CellRowHolder(convertView, typeface);
			convertView.setTag(holder);
		} else {
			holder = (CellRowHolder) convertView.getTag();
		}

		bindCommonFields(holder, cellData, type);

		if (type == 0) { // GSM
			bindGsmSignal(holder, cellData);
		} else if (type == 5) { // 5G(SA)
			bindNrSignal(holder, cellData, "");
		} else if (type == 2) { // LTE
			bindLteSignal(holder, cellData, "");
		} else if (type == 1) { // UMTS
			bindUmtsSignal(holder, cellData);
		} else if (type == 4) { // LTECDMA
			bindLteCdmaSignal(holder, cellData);
		}

		return convertView;
	}

	/**
	 * Looks up every view that any row layout might hold. Ids absent from the inflated layout stay
	 * null, which is why the binders test cqiRow and tvBsic. The segment typeface is applied only
	 * to numeric views that exist.
	 */
	private static class CellRowHolder {
		LinearLayout listHeader;
		RelativeLayout servingcellLayout;

		TextView tvDbmLarge;
		TextView simLabel;
		TextView tvNumneighbors;
		TextView tvSorn;
		TextView tvMcc;
		TextView tvMnc;

		TableRow xarfcnRow;
		LinearLayout bandLayout;
		TextView tvXarfcn;
		TextView tvDlFreq;
		TextView tvDlBandname;
		TextView tvBsicHeader;
		TextView tvBsic;
		TextView tvBandHeader;
		TextView tvBand;

		TextView tvSystem;
		TextView tvArea;
		TextView tvCellid;
		TextView tvUnit;
		TextView tvNode;
		TextView tvLcid;

		TextView tvNidHeader;
		TextView tvNid;

		TextView tvLabeldbm;
		TextView tvDbm;
		TextView tvAsu;
		TextView tvPower;

		TextView tvRsrq;
		TextView tvSnr;

		TableRow cqiRow;
		TextView tvCqi;
		TextView tvTa;

		TableRow rssicRow;
		TableRow rssieRow;

		TextView tvRssic;
		TextView tvEcioc;
		TextView tvRssie;
		TextView tvEcioe;
		TextView tvSnr2;

		TextView tvCsiRsrq;
		TextView tvCsiRsrp;
		TextView tvCsiSinr;

		TextView tvSsRsrq;
		TextView tvSsRsrp;
		TextView tvSsSinr;

		CellRowHolder(View view, Typeface typeface) {
			listHeader = view.findViewById(R.id.list_header);
			servingcellLayout = view.findViewById(R.id.servingcell_layout);

			tvDbmLarge = view.findViewById(R.id.tv_dbm_large);
			simLabel = view.findViewById(R.id.sim_label);
			tvNumneighbors = view.findViewById(R.id.tv_numneighbors);
			tvSorn = view.findViewById(R.id.tv_sorn);
			tvMcc = view.findViewById(R.id.tv_mcc);
			tvMnc = view.findViewById(R.id.tv_mnc);

			xarfcnRow = view.findViewById(R.id.xarfcn_row);
			bandLayout = view.findViewById(R.id.band_layout);
			tvXarfcn = view.findViewById(R.id.tv_xarfcn);
			tvDlFreq = view.findViewById(R.id.tv_dl_freq);
			tvDlBandname = view.findViewById(R.id.tv_dl_bandname);
			tvBsicHeader = view.findViewById(R.id.tv_bsic_header);
			tvBsic = view.findViewById(R.id.tv_bsic);
			tvBandHeader = view.findViewById(R.id.tv_band_header);
			tvBand = view.findViewById(R.id.tv_band);

			tvSystem = view.findViewById(R.id.tv_system);
			tvArea = view.findViewById(R.id.tv_area);
			tvCellid = view.findViewById(R.id.tv_cellid);
			tvUnit = view.findViewById(R.id.tv_unit);
			tvNode = view.findViewById(R.id.tv_node);
			tvLcid = view.findViewById(R.id.tv_lcid);

			tvNidHeader = view.findViewById(R.id.tv_nid_header);
			tvNid = view.findViewById(R.id.tv_nid);

			tvLabeldbm = view.findViewById(R.id.tv_labeldbm);
			tvDbm = view.findViewById(R.id.tv_dbm);
			tvAsu = view.findViewById(R.id.tv_asu);
			tvPower = view.findViewById(R.id.tv_power);

			tvRsrq = view.findViewById(R.id.tv_rsrq);
			tvSnr = view.findViewById(R.id.tv_snr);

			cqiRow = view.findViewById(R.id.cqi_row);
			tvCqi = view.findViewById(R.id.tv_cqi);
			tvTa = view.findViewById(R.id.tv_ta);

			tvRssic = view.findViewById(R.id.tv_rssic);
			tvEcioc = view.findViewById(R.id.tv_ecioc);
			tvRssie = view.findViewById(R.id.tv_rssie);
			tvEcioe = view.findViewById(R.id.tv_ecioe);
			tvSnr2 = view.findViewById(R.id.tv_snr2);

			rssicRow = view.findViewById(R.id.rssic_row);
			rssieRow = view.findViewById(R.id.rssie_row);

			tvCsiRsrq = view.findViewById(R.id.tv_csi_rsrq);
			tvCsiRsrp = view.findViewById(R.id.tv_csi_rsrp);
			tvCsiSinr = view.findViewById(R.id.tv_csi_sinr);

			tvSsRsrq = view.findViewById(R.id.tv_ss_rsrq);
			tvSsRsrp = view.findViewById(R.id.tv_ss_rsrp);
			tvSsSinr = view.findViewById(R.id.tv_ss_sinr);

			if (tvDbm != null) tvDbm.setTypeface(typeface);
			if (tvAsu != null) tvAsu.setTypeface(typeface);
			if (tvDbmLarge != null) tvDbmLarge.setTypeface(typeface);
			if (tvRsrq != null) tvRsrq.setTypeface(typeface);
			// tv_cqi marks the CQI table: when it exists, tv_snr and tv_ta are expected in the
			// same layout.
			if (tvCqi != null) {
				tvSnr.setTypeface(typeface);
				tvCqi.setTypeface(typeface);
				tvTa.setTypeface(typeface);
			}
			// In the same way, tv_rssic marks the CDMA/EVDO block, whose four sibling views are
			// then expected too.
			if (tvRssic != null) {
				tvRssic.setTypeface(typeface);
				tvEcioc.setTypeface(typeface);
				tvRssie.setTypeface(typeface);
				tvEcioe.setTypeface(typeface);
				tvSnr2.setTypeface(typeface);
			}
		}
	}

	/** Text size step the activity chose for the list (0 is the smallest). */
	public int fontSizeIndex;

	/** Records the activity's text size step and redraws the list. */
	public void setFontSize(int fontSizeIndex) {
		this.fontSizeIndex = fontSizeIndex;
		notifyDataSetChanged();
	}
}
