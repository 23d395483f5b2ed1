/*
 * Fills one SIM card view from a lazily inflated layout whose widgets are cached in fields.
 * getView inflates on first use, so it must run before any bind or layout method, because those
 * methods dereference the widget fields. bindSim writes placeholders for a slot, and bindCells
 * writes live values. In bindCells the first list entry drives the main rows and the second, if
 * present, fills the N1 neighbour row. Both methods branch on the shared SignalMonitor's secondSim
 * value: 1 fills SIM and service status fields, and any other value fills per-technology
 * measurement rows. updateLayout and updateBandRow toggle columns and rows from orientation,
 * secondSim and API level.
 */
package com.melrotia.cellinfolite.utility;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import com.melrotia.cellinfolite.R;

import app.cellinfo.CellInfoUtils;
import app.cellinfo.CellSignalInfo;
import app.cellinfo.TelephonyInfo;
import app.location.model.SignalMonitor;

public class CellInfoCard {
    /**
     * Used for inflation, string and configuration lookups, and the monitor's per-slot connection
     * checks.
     */
    android.content.Context context;
    View rootView;
    /**
     * Alternate column containers: updateLayout shows these in portrait when secondSim is not 1
     * and hides simCol2/simCol3, and does the reverse when it is 1.
     */
    TableLayout simCol2Alt;
    LinearLayout simCol3Alt;

    TableLayout simCol2;
    TableLayout simCol3;

    TextView simLabel;
    ImageView signalIcon;

    TextView servingNwType;
    TextView nwOperator;
    TextView nwMccMnc;
    TextView nwRoaming;
    TextView simState;
    TextView simDataState;
    TextView servState;

    TextView voiceNwType;
    TextView dataNwType;

    /**
     * Shared singleton that supplies the secondSim mode, the label and SIM colour arrays, and the
     * per-slot TelephonyInfo.
     */
    SignalMonitor monitor;
    TextView operatorNameView;
    TextView mccMncView;

    TableRow bandRow;
    TextView bandLabel;
    TextView bandValue;
    TextView areaLabel;
    TextView areaValue;
    TextView cidLabel;
    TextView cellIdView;
    TableRow cidAnalyticRow;
    TextView cidAnalyticLabel;
    TextView cidAnalyticValue;
    TableRow unitRow;
    TableRow xarfcnRow;
    TextView xarfcnLabel;
    TextView xarfcnValue;
    TextView unitLabel;
    TextView unitValue;
    TableRow extraLabelRow;
    TextView extraLabel;
    TextView extraValue;
    TextView dbmLabel;
    TextView dbmValue;
    TextView extraDbLabel;
    TextView extraLeftValue;
    TextView extraRightValue;
    TextView neighborLabel;
    TextView neighborValue;

    /**
     * Longer operator names are cut to 12 characters plus "..", so a 20-character name is shown as
     * 14 characters.
     */
    int maxNameLength = 13;
    /**
     * Computed once at construction; it gates the band row in updateLayout and the xarfcn row in
     * updateBandRow.
     */
    boolean sdkAtLeast24;

    public CellInfoCard(Context context) {
        this.context = context;
        rootView = null;
        monitor = SignalMonitor.getInstance();
        sdkAtLeast24 = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N;
    }

    /**
     * Inflates without attaching to a parent and gives the root WRAP_CONTENT LinearLayout params,
     * so the caller can add it to a LinearLayout. Every widget field is assigned only here.
     */
    private void inflateView() {
        android.view.LayoutInflater inflater = (android.view.LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.cellinfo_sim_layout, null, false);
        rootView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        simCol2 = rootView.findViewById(R.id.sim_col2);
        simCol3 = rootView.findViewById(R.id.sim_col3);
        simLabel = rootView.findViewById(R.id.sim_label_cellinfo);
        signalIcon = rootView.findViewById(R.id.imageview_signalstrength);
        servingNwType = rootView.findViewById(R.id.serving_cell_nw_type);
        nwOperator = rootView.findViewById(R.id.nw_operator);
        nwMccMnc = rootView.findViewById(R.id.nw_mccmnc);
        nwRoaming = rootView.findViewById(R.id.nw_roaming);
        simState = rootView.findViewById(R.id.sim_state);
        simDataState = rootView.findViewById(R.id.sim_data_state);
        servState = rootView.findViewById(R.id.serv_state);
        voiceNwType = rootView.findViewById(R.id.voice_nw_type);
        dataNwType = rootView.findViewById(R.id.data_nw_type);



        simCol2Alt = rootView.findViewById(R.id.sim_col2_alt);
        simCol3Alt = rootView.findViewById(R.id.sim_col3_alt);

        operatorNameView = rootView.findViewById(R.id.tv_operator_name);
        mccMncView = rootView.findViewById(R.id.tv_mcc_mnc);
        bandRow = rootView.findViewById(R.id.tablerow_band);
        bandLabel = rootView.findViewById(R.id.tv_band_label);
        bandValue = rootView.findViewById(R.id.tv_band_value);
        areaLabel = rootView.findViewById(R.id.tv_area_label);
        areaValue = rootView.findViewById(R.id.tv_area_value);
        cidLabel = rootView.findViewById(R.id.cid_label);
        cellIdView = rootView.findViewById(R.id.tv_cell_id);
        cidAnalyticRow = rootView.findViewById(R.id.tablerow_cidanalytic);
        cidAnalyticLabel = rootView.findViewById(R.id.cid_analytic_label);
        cidAnalyticValue = rootView.findViewById(R.id.tv_cid_analytic);
        unitRow = rootView.findViewById(R.id.tablerow_unit);
        xarfcnRow = rootView.findViewById(R.id.xarfcn_tablerow);
        xarfcnLabel = rootView.findViewById(R.id.tv_xarfcn_label);
        xarfcnValue = rootView.findViewById(R.id.tv_xarfcn_value);
        unitLabel = rootView.findViewById(R.id.unit_label);
        unitValue = rootView.findViewById(R.id.tv_unit_value);
        extraLabelRow = rootView.findViewById(R.id.tablerow_extralabel);
        extraLabel = rootView.findViewById(R.id.extra_label);
        extraValue = rootView.findViewById(R.id.tv_extra_value);
        dbmLabel = rootView.findViewById(R.id.tv_dbm_label);
        dbmValue = rootView.findViewById(R.id.tv_dbm_value);
        extraDbLabel = rootView.findViewById(R.id.extra_db_label);
        extraLeftValue = rootView.findViewById(R.id.tv_extra_left_value);
        extraRightValue = rootView.findViewById(R.id.tv_extra_right_value);
        neighborLabel = rootView.findViewById(R.id.neighbor_label);
        neighborValue = rootView.findViewById(R.id.tv_neighbor_value);
    }


    /**
     * Writes placeholder content before measurements arrive. It sets the level-0 icon and a grey
     * "--" type. In secondSim mode 1 it also fills the state fields when the monitor has
     * TelephonyInfo for the slot. Otherwise it dashes every measurement field and sets the
     * neighbour label to "N1" without a colon.
     */
    public void bindSim(int simCount, int slot) {

        if (simCount > 1) {
            simLabel.setVisibility(View.VISIBLE);
            if (slot == 0) {
                simLabel.setText(R.string.sim1);
            } else {
                simLabel.setText(R.string.sim2);
            }
        } else {
            simLabel.setVisibility(View.GONE);
        }
        signalIcon.setImageResource(R.drawable.ic_action_network_cell0);

        servingNwType.setText(CellInfoUtils.colorSpan("--", Color.GRAY));

        // Mode 1 fills only the SIM and service status widgets, and the measurement widgets are
        // left untouched, and the reverse holds for the other branch.
        if (monitor.secondSim == 1) {
            nwOperator.setText("-");
            nwMccMnc.setText("-");
            nwRoaming.setText("-");

            TelephonyInfo telephonyInfo = monitor.getCellInfoById(slot);

            if (telephonyInfo != null) {
                simState.setText(CellInfoUtils.colorByFlag(telephonyInfo.simState == TelephonyManager.SIM_STATE_READY,
                        telephonyInfo.simStateName));
                String state = CellInfoUtils.getServiceStateName(telephonyInfo.serviceState);
                servState.setText(state);
                servState.setTextColor(CellInfoUtils.getServiceStateColor(telephonyInfo.serviceState));
                // A zero network type is shown as "-" instead of its label, and the same rule
                // applies to the data type below.
                if (telephonyInfo.voiceNetworkType != 0) {
                    voiceNwType.setText(telephonyInfo.voiceNetworkTypeLabel);
                } else {
                    voiceNwType.setText("-");
                }

                if (telephonyInfo.dataNetworkType != 0) {
                    dataNwType.setText(telephonyInfo.dataNetworkTypeLabel);
                } else {
                    dataNwType.setText("-");
                }

                state = CellInfoUtils.getConnectionStateName(telephonyInfo.dataState);
                simDataState.setText(state);
                simDataState.setTextColor(CellInfoUtils.getDataStateColor(telephonyInfo.dataState));
            }
        } else {
            operatorNameView.setText("-");
            mccMncView.setText("-");
            bandValue.setText("-");
            areaValue.setText("-");
            cellIdView.setText("-");
            cidAnalyticValue.setText("-");
            xarfcnValue.setText("-");
            unitValue.setText("-");
            extraValue.setText("-");
            dbmValue.setText("-");
            dbmValue.setTextColor(Color.GRAY);
            extraLeftValue.setText("-");
            extraRightValue.setText("-");
            neighborLabel.setText("N1");
            neighborValue.setText("-");
        }


    }

    /**
     * Repeated calls return the same root, so widget fields stay bound to the view that is already
     * on screen.
     */
    public View getView() {
        if (rootView == null) {
            inflateView();

        }
        return rootView;
    }


    /**
     * Reuses the shared area and cell rows with CDMA labels, and shows cop.psc in the unit row
     * under the SID label. Only cop is read.
     */
    public void bindCdma(CellSignalInfo cop, CellSignalInfo secondaryCop, String operatorName, SpannableString colored) {

        /*
        SID   System Identification
        NID   Network Identification
        BID   Base Station ID
     */
        areaLabel.setText("NID:");
        cidLabel.setText("BID:");
        cidAnalyticRow.setVisibility(View.GONE);
        unitRow.setVisibility(View.VISIBLE);
        unitLabel.setText("SID:");
        unitValue.setText(String.valueOf(cop.psc));
        extraLabelRow.setVisibility(View.GONE);
        dbmLabel.setText("RSSI, dBm");
        extraDbLabel.setText("Ec/Io / SNR");

        String leftValue;
        // Ec/Io is stored in tenths, so 75 is shown as "7.5". Any negative value is shown as a
        // dash.
        if (cop.cdmaEcio < 0) {
            leftValue = "-";
        } else {
            leftValue = String.format(Locale.US, "%.1f", (float) cop.cdmaEcio * 0.1f);
        }
        extraLeftValue.setText(leftValue);


        extraRightValue.setVisibility(View.VISIBLE);

        String rssnrVal;
        // A negative EV-DO SNR is shown as "-", and any other value is printed as a plain integer.
        if (cop.evdoSnr < 0) {
            rssnrVal = "-";
        } else {
            rssnrVal = String.valueOf(cop.evdoSnr);
        }
        extraRightValue.setText(rssnrVal);
        // Hides the neighbour row, so the GSM, LTE and UMTS binders each set it VISIBLE again when
        // the technology changes.
        neighborLabel.setVisibility(View.GONE);
        neighborValue.setVisibility(View.GONE);
    }

    /**
     * The left extra value is the raw ASU, and the right value is dbmToQuality applied to the
     * serving cell's dBm, shown under the RXLEV label.
     */
    public void bindGsm(CellSignalInfo cop, CellSignalInfo secondaryCop, String operatorName, SpannableString colored) {

        areaLabel.setText("LAC:");
        cidLabel.setText("CID:");
        cidAnalyticRow.setVisibility(View.GONE);
        unitRow.setVisibility(View.GONE);
        extraLabelRow.setVisibility(View.GONE);
        dbmLabel.setText("RSSI, dBm");
        extraDbLabel.setText("ASU / RXLEV");
        extraLeftValue.setText(String.valueOf(cop.asu));
        extraRightValue.setVisibility(View.VISIBLE);
        extraRightValue.setText(String.valueOf(CellSignalInfo.dbmToQuality(cop.signalDbm)));
        neighborLabel.setVisibility(View.VISIBLE);
        neighborValue.setVisibility(View.VISIBLE);
        // Null when bindCells received only one cell.
        if (secondaryCop == null) {
            neighborLabel.setText("N1:");
            neighborValue.setText("-");
        } else {


            String n1Name = "N1 (" + secondaryCop.cid + "):";
            // The white span starts at offset 4, just after "N1 (", and covers the cid's digits.
            // For cid 123, offsets 4 to 7 of "N1 (123):" are coloured. A cid of zero or below is
            // shown uncoloured.
            if (secondaryCop.cid > 0) {
                SpannableString string = new SpannableString(n1Name);
                string.setSpan(new
                                ForegroundColorSpan(Color.WHITE),
                        4, String.valueOf(secondaryCop.cid).length() + 4, 0);
                neighborLabel.setText(string);
            } else {
                neighborLabel.setText(n1Name);
            }


            String signalValue = secondaryCop.signalDbm + " / "
                    + CellSignalInfo.dbmToQuality(secondaryCop.signalDbm);

            // Only the dBm part is coloured. For "-85 / q", the span covers offsets 0..3.
            // secondaryCop.level indexes getLabelColors(); negative levels fall back to the first color.
            SpannableString spanString = new SpannableString(signalValue);
            spanString.setSpan(new
                            ForegroundColorSpan(monitor.getLabelColors()[secondaryCop.level >= 0 ? secondaryCop.level : 0]),
                    0, String.valueOf(secondaryCop.signalDbm).length(), 0);
            neighborValue.setText(spanString);

        }

    }

    /**
     * Fills the LTE variant: TAC and ECI labels, the eNB-sector split, PCI with its group, the
     * CQI/TA text, RSSNR/RSRQ, and an N1 row keyed by the neighbour's psc.
     */
    public void bindLte(CellSignalInfo cop, CellSignalInfo secondaryCop, String operatorName, SpannableString colored) {
        areaLabel.setText("TAC:");
        cidLabel.setText("ECI:");
        cidAnalyticRow.setVisibility(View.VISIBLE);
        cidAnalyticLabel.setText("eNB-LCID:");

        String cidAnalyticString = "-";
        // Shown as "enbId-sectorId", for example 12345-1.
        cidAnalyticString = cop.enbId + "-" + cop.sectorId;
        cidAnalyticValue.setText(cidAnalyticString);
        unitRow.setVisibility(View.VISIBLE);
        unitLabel.setText("PCI (NID):");
        String unitString = "-";

        // A pci of -1 means no value, so both the PCI and its group become dashes.
        if (cop.pci == -1) {
            unitString = "- (-)";
        } else {
            unitString = cop.pci + " (" + cop.getPciGroupId() + ")";
        }

        unitValue.setText(unitString);
        extraLabelRow.setVisibility(View.VISIBLE);
        extraLabel.setText("CQI/TA:");
        String extraVal = "-";
        extraVal = cop.getQualityText();

        extraValue.setText(extraVal);
        dbmLabel.setText("RSRP, dBm");
        extraDbLabel.setText("RSSNR / RSRQ, dB");

        String leftValue = "-";
        // -1000 marks a missing RSSNR. A valid value is in tenths, so 15 is shown as "  1.5". An
        // invalid one is multiplied by 10 first, so 15 is shown as " 15.0". %5.1f pads the result
        // to at least five characters.
        if (cop.rssnr == -1000) {
            leftValue = "-";
        } else {
            int snrVal = cop.rssnr;
            if (!cop.snrValid) {
                snrVal *= 10;
            }
            leftValue = String.format(Locale.US, "%5.1f", (float) snrVal * 0.1f);
        }
        extraLeftValue.setText(leftValue);

        extraRightValue.setVisibility(View.VISIBLE);


        // -1000 marks a missing RSRQ; any other value is printed as an integer.
        if (cop.rsrq == -1000) {
            extraRightValue.setText("-");
        } else {
            extraRightValue.setText(String.valueOf(cop.rsrq));
        }

        neighborLabel.setVisibility(View.VISIBLE);
        neighborValue.setVisibility(View.VISIBLE);
        if (secondaryCop == null) {
            neighborLabel.setText("N1:");
            neighborValue.setText("-");
        } else {

            // Only a non-negative neighbour psc gets the white span over its digits at offset 4;
            // otherwise the label reads "N1 (-):".
            if (secondaryCop.psc >= 0) {
                String n1Name = "N1 (" + secondaryCop.psc + "):";
                SpannableString string = new SpannableString(n1Name);
                string.setSpan(new
                                ForegroundColorSpan(Color.WHITE),
                        4, String.valueOf(secondaryCop.psc).length() + 4, 0);
                neighborLabel.setText(string);
            } else {
                neighborLabel.setText("N1 (-):");
            }

            // Each part is replaced by "-" when it holds the -1000 sentinel, so a neighbour with
            // neither value reads "- / -".
            String rsrp = secondaryCop.signalDbm == -1000 ? "-" : String.valueOf(secondaryCop.signalDbm);
            String rsrq = secondaryCop.rsrq == -1000 ? "-" : String.valueOf(secondaryCop.rsrq);
            String signalValue = rsrp + " / " + rsrq;

            SpannableString spanString = new SpannableString(signalValue);
            spanString.setSpan(new
                            ForegroundColorSpan(monitor.getLabelColors()[secondaryCop.level >= 0 ? secondaryCop.level : 0]),
                    0, String.valueOf(secondaryCop.signalDbm).length(), 0);
            neighborValue.setText(spanString);
        }
    }

    /**
     * An empty list returns at once and leaves whatever the card showed before.
     */
    public void bindCells(List<CellSignalInfo> cells, int simCount, int slot) {
        if (cells.size() == 0) {
            return;
        }
        // The first entry feeds the main rows and icon, and the second, when present, feeds only
        // the N1 row.
        CellSignalInfo handle = cells.get(0);
        CellSignalInfo secondaryHandle = null;
        if (cells.size() > 1) {
            secondaryHandle = cells.get(1);
        }

        // The SIM label colour comes from getSimLabelColors: index 0 for slot 0 and index 1 for
        // any other slot.
        if (simCount > 1) {
            simLabel.setVisibility(View.VISIBLE);
            if (slot == 0) {
                simLabel.setText(R.string.sim1);
                simLabel.setTextColor(monitor.getSimLabelColors()[0]);
            } else {
                simLabel.setText(R.string.sim2);
                simLabel.setTextColor(monitor.getSimLabelColors()[1]);
            }
        } else {
            simLabel.setVisibility(View.GONE);
        }


        // Starts empty and is replaced only in mode 1. The per-technology binders get this empty
        // value together with an empty span.
        String operator = "";
        SpannableString colored = new SpannableString(operator);

        TelephonyInfo telephonyInfo = monitor.getCellInfoById(slot);
        // Levels 0 to 3 map to their own icons and level 4 to the full icon. Any other value,
        // including a negative one, shows the level-0 icon.
        switch (handle.level) {
            case 0:
                signalIcon.setImageResource(R.drawable.ic_action_network_cell0);
                break;
            case 1:
                signalIcon.setImageResource(R.drawable.ic_action_network_cell1);
                break;
            case 2:
                signalIcon.setImageResource(R.drawable.ic_action_network_cell2);
                break;
            case 3:
                signalIcon.setImageResource(R.drawable.ic_action_network_cell3);
                break;
            case 4:
                signalIcon.setImageResource(R.drawable.ic_action_network_cell);
                break;
            default:
                signalIcon.setImageResource(R.drawable.ic_action_network_cell0);
                break;
        }

        if (handle.isHidden) {
            servingNwType.setText(CellInfoUtils.colorSpan("--", Color.GRAY));
        } else {
            String nwTypeString = handle.displayName;
            // The 5G(NSA) check runs first, so it wins when both monitor checks are true; if
            // neither holds, displayName is used.
            if (monitor.isSimConnected(context, slot)) {
                nwTypeString = "5G(NSA)";
            }  else if (monitor.isSimDataOnly(context, slot)) {
                nwTypeString = "LTE+";
            }
            // handle.level indexes getLabelColors() here. Negative levels fall back to the first color.
            servingNwType.setText(CellInfoUtils.colorSpan(nwTypeString , monitor.getLabelColors()[handle.level >= 0 ? handle.level : 0]));
        }




        if (monitor.secondSim == 1) {
            // When the monitor has TelephonyInfo for the slot, its operator name replaces the
            // cell's, even when that name is null.
            operator = handle.operatorName;
            if (telephonyInfo != null) {
                operator = telephonyInfo.operatorName;
            }

            if (handle.isHidden) {
                operator = "-";
            } else {
                // Demo-mode names skip both the truncation and the null replacement.
                if (!handle.demoMode) {
                    if (operator != null) {
                        if (operator.length() > maxNameLength) {
                            operator = operator.substring(0, maxNameLength - 1) + "..";
                        }
                    } else {
                        operator = "-";
                    }
                }
            }

            nwOperator.setText(operator);

            // The raw plmn string is shown without any null handling, and a hidden cell shows "-"
            // instead.
            String mccMnc = handle.plmn;
            if (handle.isHidden) {
                mccMnc = "-";
            }
            nwMccMnc.setText(mccMnc);

            // A hidden cell dashes roaming, SIM state and service state, but leaves the voice
            // type, data type and data state as previously set.
            if (handle.isHidden) {
                nwRoaming.setText("-");
                simState.setText("-");
                servState.setText("-");
            } else if (telephonyInfo != null) {
                // When out of service, the one-dash string replaces the roaming yes/no, since
                // roaming has no meaning there.
                if (telephonyInfo.serviceState == ServiceState.STATE_OUT_OF_SERVICE) {
                    nwRoaming.setText(context.getString(R.string.one_dash));
                } else {
                    nwRoaming.setText(CellInfoUtils.colorPair(!telephonyInfo.roaming, context.getString(R.string.no), context.getString(R.string.yes)));
                }

                simState.setText(CellInfoUtils.colorByFlag(telephonyInfo.simState == TelephonyManager.SIM_STATE_READY,
                        telephonyInfo.simStateName));
                String state = CellInfoUtils.getServiceStateName(telephonyInfo.serviceState);
                servState.setText(state);
                servState.setTextColor(CellInfoUtils.getServiceStateColor(telephonyInfo.serviceState));
                if (telephonyInfo.voiceNetworkType != 0) {
                    voiceNwType.setText(telephonyInfo.voiceNetworkTypeLabel);
                } else {
                    voiceNwType.setText("-");
                }

                if (telephonyInfo.dataNetworkType != 0) {
                    dataNwType.setText(telephonyInfo.dataNetworkTypeLabel);
                } else {
                    dataNwType.setText("-");
                }

                state = CellInfoUtils.getConnectionStateName(telephonyInfo.dataState);
                simDataState.setText(state);
                simDataState.setTextColor(CellInfoUtils.getDataStateColor(telephonyInfo.dataState));
            }


        } else {


            // Switching on a String requires handle.technology to be non-null. "LTECDMA" shares
            // the LTE binder, and any unmatched string uses bindDefault.
            switch (handle.technology) {
                case "CDMA":
                    bindCdma(handle, secondaryHandle, operator, colored);
                    break;
                case "LTE":
                case "LTECDMA":
                    bindLte(handle, secondaryHandle, operator, colored);
                    break;
                case "GSM":
                    bindGsm(handle, secondaryHandle, operator, colored);
                    break;
                case "UMTS":
                    bindUmts(handle, secondaryHandle, operator, colored);
                    break;
                default:
                    bindDefault(handle);
                    break;
            }


            // Same name selection and truncation as in mode 1, but with no hidden-cell or
            // demo-mode handling.
            String operatorName = handle.operatorName;
            if (telephonyInfo != null) {
                operatorName = telephonyInfo.operatorName;
            }
            if (operatorName != null) {
                if (operatorName.length() > maxNameLength) {
                    operatorName = operatorName.substring(0, maxNameLength - 1) + "..";
                }
            } else {
                operatorName = "-";
            }
            operatorNameView.setText(operatorName);
            mccMncView.setText(handle.plmn);

            // A band of -1 dashes both band and xarfcn. Otherwise only the band text is set, and
            // xarfcnValue keeps its previous text.
            if (handle.band == -1) {
                bandValue.setText("-");
                xarfcnValue.setText("-");
            } else {
                String bandArfcnValue = String.format(Locale.US, "%d", handle.band);
                bandValue.setText("" + bandArfcnValue);
            }

            String areaStringValue = "-";
            // -1 is the missing-value sentinel for both the area and cell summaries, which then
            // show "-".
            if (handle.summaryArea != -1) {
                areaStringValue = String.valueOf(handle.summaryArea);
            }
            areaValue.setText(areaStringValue);

            String cidStringValue = "-";
            if (handle.summaryCell != -1) {
                cidStringValue = String.valueOf(handle.summaryCell);
            }

            cellIdView.setText(cidStringValue);

            // -1000 marks a missing signal. The colour below is still set from level even when the
            // text is a dash.
            if (handle.signalDbm != -1000) {
                dbmValue.setText(String.valueOf(handle.signalDbm));
            } else {
                dbmValue.setText("-");
            }

            // Negative levels fall back to the first color
            if (handle.level >= 0) {
                dbmValue.setTextColor(monitor.getLabelColors()[handle.level]);
            } else {
                dbmValue.setTextColor(monitor.getLabelColors()[0]);
            }


        }


    }

    /**
     * Acts only when secondSim is 2; in other modes the xarfcn row and band label keep their
     * current state.
     */
    public void updateBandRow() {
        if (monitor.secondSim == 2) {
            if (sdkAtLeast24) {
                xarfcnRow.setVisibility(View.VISIBLE);
                bandLabel.setText(context.getString(R.string.bandfc));
            } else {
                xarfcnRow.setVisibility(View.GONE);
                bandLabel.setText(context.getString(R.string.band));
            }
        }
    }

    /**
     * With one SIM the label is hidden but still set to the SIM 1 text. With two or more it is
     * shown with the SIM 2 text, whatever the slot.
     */
    public void setSimLabel(int simCount) {
        simLabel.setVisibility(simCount > 1 ? View.VISIBLE : View.GONE);
        simLabel.setText(simCount == 1 ? R.string.sim1 : R.string.sim2);

    }

    /**
     * Fills the UMTS variant: LAC and UCID labels, an "rncId-cid" analytic value, PSC, and ASU on
     * the left with the right value hidden.
     */
    public void bindUmts(CellSignalInfo cop, CellSignalInfo secondaryCop, String operatorName, SpannableString colored) {
        areaLabel.setText("LAC:");
        cidLabel.setText("UCID:");
        cidAnalyticRow.setVisibility(View.VISIBLE);
        cidAnalyticLabel.setText("RNC-CID:");//RNC-CID
        String unitString = "-";
        // An rncId of -1 dashes the whole RNC-CID value, even if cid is known.
        if (cop.rncId == -1) {
            unitString = "-";
        } else {
            unitString = cop.rncId + "-" + cop.cid;
        }
        cidAnalyticValue.setText(unitString);
        unitRow.setVisibility(View.VISIBLE);
        unitLabel.setText("PSC:");

        String pscString = "-";
        // A psc of -1 is the missing-value sentinel and is shown as "-".
        if (cop.psc == -1) {
            pscString = "-";
        } else {
            pscString = String.valueOf(cop.psc);
        }
        unitValue.setText(pscString);
        extraLabelRow.setVisibility(View.GONE);
        dbmLabel.setText("RSSI, dBm");
        extraDbLabel.setText("ASU");
        extraLeftValue.setText(String.valueOf(cop.asu));
        extraRightValue.setVisibility(View.GONE);

        neighborLabel.setVisibility(View.VISIBLE);
        neighborValue.setVisibility(View.VISIBLE);
        if (secondaryCop == null) {
            neighborLabel.setText("N1:");
            neighborValue.setText("-");
        } else {

            if (secondaryCop.psc >= 0) {
                String n1Name = "N1 (" + secondaryCop.psc + "):";
                SpannableString string = new SpannableString(n1Name);
                string.setSpan(new
                                ForegroundColorSpan(Color.WHITE),
                        4, String.valueOf(secondaryCop.psc).length() + 4, 0);
                neighborLabel.setText(string);
            } else {
                neighborLabel.setText("N1 (-):");
            }

            // Shows "dBm / ASU" for the neighbour; only the dBm digits take the level colour.
            String signalValue = secondaryCop.signalDbm + " / "
                    + secondaryCop.asu;

            SpannableString spanString = new SpannableString(signalValue);
            spanString.setSpan(new
                            ForegroundColorSpan(monitor.getLabelColors()[secondaryCop.level >= 0 ? secondaryCop.level : 0]),
                    0, String.valueOf(secondaryCop.signalDbm).length(), 0);
            neighborValue.setText(spanString);
        }
    }

    /**
     * Fallback for unmatched technologies: generic LAC/CID labels, ASU only, and the unit,
     * analytic, extra and neighbour rows hidden.
     */
    public void bindDefault(CellSignalInfo cop) {
        areaLabel.setText("LAC:");
        cidLabel.setText("CID:");
        cidAnalyticRow.setVisibility(View.GONE);
        unitRow.setVisibility(View.GONE);
        extraLabelRow.setVisibility(View.GONE);
        dbmLabel.setText("RSSI, dBm");
        extraDbLabel.setText("ASU");
        // -1000 marks a missing ASU, which is shown as "-".
        if (cop.asu != -1000) {
            extraLeftValue.setText(String.valueOf(cop.asu));
        } else {
            extraLeftValue.setText("-");
        }

        extraRightValue.setVisibility(View.GONE);
        neighborLabel.setVisibility(View.GONE);
        neighborValue.setVisibility(View.GONE);
    }

    /**
     * The band row follows the API level in every orientation. The column swap runs only in
     * portrait, so landscape keeps whatever column visibility was last set.
     */
    public void updateLayout() {
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();

        bandRow.setVisibility(sdkAtLeast24 ? View.VISIBLE : View.GONE);

        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {

            simCol2.setVisibility(monitor.secondSim == 1 ? View.VISIBLE : View.GONE);
            simCol3.setVisibility(monitor.secondSim == 1 ? View.VISIBLE : View.GONE);

            simCol2Alt.setVisibility(monitor.secondSim == 1 ? View.GONE : View.VISIBLE);
            simCol3Alt.setVisibility(monitor.secondSim == 1 ? View.GONE : View.VISIBLE);
        }

    }
}
