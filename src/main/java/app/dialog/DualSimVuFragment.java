/*
 * Shows live signal status for up to two SIM cards plus a third row that shows either the
 * connected Wi-Fi network or a data SIM, together with a set of MyGauge views. The layout is
 * inflated in onCreateView and wired in onViewCreated, which allocates the gauge array before
 * bindViews fills it, sizes the layout, sets labels and runs a first updateUi. After that,
 * EventBus events arriving on the main thread drive refreshes: data events run updateUi, Wi-Fi
 * events relabel and refresh gauges, and config events rerun slot mapping. All signal data comes
 * from shared singletons, and the last* fields cache earlier states so colors are repainted only
 * when a value changes.
 */
package app.dialog;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.cellinfo.AppConstants;
import app.cellinfo.CellInfoUtils;
import app.cellinfo.CellSignalInfo;
import app.cellinfo.TelephonyInfo;
import app.cellinfo.WifiNetworkInfo;
import events.UpdateDataEvent;
import events.UpdateWifiEvent;
import events.ViewConfigEvent;
import app.location.model.ScanState;
import app.location.model.SignalMonitor;
import app.monitor2.CellInfoManager;

import com.pelmelix.sdk.utility.M2SdkLogger;
import com.melrotia.cellinfolite.R;
import com.melrotia.cellinfolite.view.MyGauge;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DualSimVuFragment extends Fragment {
    private static M2SdkLogger logger = M2SdkLogger.getLogger();

    /**
     * Set in onCreateView. bindGauges and updateLayoutSizes look up views through it, so neither
     * may run before the layout is inflated.
     */
    View rootView;

    /**
     * Views for the three rows. Rows 1 and 2 are the SIM rows, and row 3 shows Wi-Fi or the
     * connected data SIM.
     */
    ImageView signalIcon1, signalIcon2, signalIcon3;
    TextView data1, data2, roaming1, roaming2, serviceState1, serviceState2, networkType1, networkType2, networkType3, sim1Label, sim2Label, sim3Label;

    TextView wlanLabel1;
    TextView wlanLabel2;

    /**
     * Shared singletons read on every refresh. This fragment only reads their state, apart from
     * the slot mapping and gauge updates it requests from gaugeController.
     */
    SignalMonitor cellState = SignalMonitor.getInstance();
    ScanState networkState = ScanState.getInstance();
    CellInfoManager gaugeController = CellInfoManager.getInstance();

    /**
     * Allocated lazily with length cellState.sampleCount, in onViewCreated or onUpdateWifi.
     * bindGauges and refreshGauges read index 0 without a length check, so the array needs at
     * least one slot. Index 2 is bound only when the length is exactly 3.
     */
    MyGauge[] gauges;

    /**
     * Overwritten with cellState.sampleCount whenever the gauge array is prepared. bindGauges
     * compares it with 6 to choose how many gauges to bind.
     */
    int gaugeCount = 3;
    /**
     * Indexes into cellState.signalLevels that pick the data source for row 2. At 1, row 2 follows
     * the second signal level entry.
     */
    int simSlot1 = 1;
    int simSlot2 = 1;

    boolean userVisible;

    /**
     * Read only in bindGauges, where true (with gaugeCount not 6) limits binding to the first
     * gauge.
     */
    public boolean multiSim = false;
    int sim1Color, sim2Color, sim3Color;

    /**
     * Maximum operator name lengths before truncation. A longer name keeps labelLength - 1
     * characters plus "..". For example, with 13 a 20-character name becomes 12 characters + ".."
     * = 14.
     */
    int labelLength1 = 13;
    int labelLength2 = 16;

    /**
     * SSID truncation limit for the multi-SIM Wi-Fi row. A 25-character SSID becomes its first 17
     * characters + "..".
     */
    int ssidLength = 18;

    /**
     * Previous service state, roaming and data state per SIM index, used by updateTextColors to
     * skip recoloring when nothing changed. onStart sets them to values that force a repaint on
     * the first update. The lastLevel fields hold dataState values.
     */
    int lastNetworkType1 = -1;
    int lastNetworkType2 = -1;

    boolean lastRoaming1 = false;
    boolean lastRoaming2 = false;

    int lastLevel1, lastLevel2;

    /**
     * Last known IWLAN flag per SIM index. updateWlanColors overwrites a flag only when that SIM's
     * TelephonyInfo is present.
     */
    boolean wlanActive1 = false;
    boolean wlanActive2 = false;

    /**
     * API level threshold. Below it both WLAN labels are hidden in bindViews, and updateWlanColors
     * does nothing.
     */
    int minWlanSdk = 23;

    /**
     * Previous results for checkWlanStateChanged and checkSimStateChanged. Both start false, so a
     * first call with the feature active reports a change.
     */
    boolean lastWifiState = false;
    boolean lastAllSims = false;

    /**
     * Update view with latest cell data and recalculate service/roaming colors
     */
    private void updateCells(List<CellSignalInfo> primaryList) {
        // Nothing is drawn without signal levels or with an empty list. primaryList itself must be
        // non-null because size() is called on it.
        if (cellState.signalLevels == null || primaryList.size() == 0) return;

        String no_network = getString(R.string.no_network);
        String no_connection = getString(R.string.no_connection);

        // The first primary entry's simSlot selects the TelephonyInfo used for row 1 when it
        // follows the primary list.
        int activeSlot1 = primaryList.get(0).simSlot;

        boolean sim1Connected = cellState.isSimConnected(getActivity(), 0);
        boolean sim2Connected = cellState.isSimConnected(getActivity(), 1);
        boolean isSimConnected = sim1Connected || sim2Connected;
        // SIM index passed to findSaCell for the third row. It is 1 when SIM index 1 is connected,
        // and 0 otherwise, even if neither is connected.
        int sim2Slot = sim2Connected ? 1 : 0;
        // Only the sign of scanSize matters later. With Wi-Fi active and an empty network list it
        // is 0, which takes the "no network" path even if a SIM is connected. With Wi-Fi inactive
        // and a SIM connected it is 1. With neither it is -1.
        int scanSize;
        if (cellState.wifiNetworks != null && networkState.isActive()) {
            scanSize = cellState.wifiNetworks.size();
        } else if (isSimConnected) {
            scanSize = 1;
        } else {
            scanSize = -1;
        }

        // Service, roaming, data and WLAN colors are refreshed before the rows are filled.
        updateTextColors();

        // signalLevels[0] chooses row 1's source. 0 uses the primary list and sim1Color, 1 uses
        // the secondary list and sim2Color, and any other value leaves row 1 as it was.
        int level1 = cellState.signalLevels[0];
        if (level1 == 0) {
            updateSignalRow(0, primaryList, cellState.getCellInfoById(activeSlot1), this.sim1Label, sim1Color, networkType1, signalIcon1, no_network, no_connection, labelLength2);
        } else if (level1 == 1) {
            // Expects the secondary list to have at least one entry, since get(0) is called on it
            // directly.
            int activeSlot2 = ((CellSignalInfo) cellState.getSecondaryList(getContext()).get(0)).simSlot;
            updateSignalRow(1, cellState.getSecondaryList(getContext()), cellState.getCellInfoById(activeSlot2), this.sim1Label, sim2Color, networkType1, signalIcon1, no_network, no_connection, labelLength2);
        }

        // Multi-SIM with Wi-Fi active or a SIM connected: row 2 shows the other SIM, using the
        // shorter labelLength1, and row 3 shows Wi-Fi or the data SIM.
        if (cellState.isMultiSim(getActivity()) && (networkState.isActive() || isSimConnected)) {
            if (cellState.signalLevels[simSlot1] == 0) {
                updateSignalRow(0, primaryList, cellState.getCellInfoById(0), this.sim2Label, sim1Color, networkType2, signalIcon2, no_network, no_connection, labelLength1);
            } else {
                updateSignalRow(1, cellState.getSecondaryList(getContext()), cellState.getCellInfoById(1), this.sim2Label, sim2Color, networkType2, signalIcon2, no_network, no_connection, labelLength1);
            }

            if (scanSize <= 0) {
                AppConstants.setSignalIcon(0, this.signalIcon3);
                this.networkType3.setText(CellInfoUtils.colorSpan(no_network, -7829368));
                this.sim3Label.setTextColor(-7829368);
            } else {
                WifiNetworkInfo bestReading = null;
                SpannableString ssString;
                // Only the first Wi-Fi entry is considered, and only while scanning is enabled.
                // Otherwise bestReading stays null and the SIM or "no connection" path is taken.
                if (cellState.wifiNetworks.size() > 0 && networkState.isEnabled()) {
                    bestReading = (WifiNetworkInfo) cellState.wifiNetworks.get(0);
                }

                // The Wi-Fi row is used only when the first network reports connected. A null SSID
                // is shown as "--" in the level color.
                if (bestReading != null && bestReading.connected) {
                    AppConstants.setSignalIcon(bestReading.level, this.signalIcon3);
                    String ssidString = bestReading.ssid;
                    if (ssidString != null) {
                        if (ssidString.length() > ssidLength) {
                            ssidString = ssidString.substring(0, ssidLength - 1) + "..";
                            ssString = CellInfoUtils.colorSpanByLevel(ssidString, bestReading.level);
                        } else {
                            ssString = CellInfoUtils.colorSpanByLevel(bestReading.ssid, bestReading.level);
                        }
                    } else {
                        ssString = CellInfoUtils.colorSpanByLevel("--", bestReading.level);
                    }
                    this.networkType3.setText(ssString);
                    this.sim3Label.setText(getString(R.string.wifi));
                } else if (isSimConnected) {
                    CharSequence nwLabel = "";
                    CellSignalInfo csi = this.gaugeController.findSaCell(sim2Slot);
                    if (csi != null) {
                        AppConstants.setSignalIcon(csi.level, this.signalIcon3);
                        nwLabel = csi.displayName != null ? csi.displayName : "";
                    } else {
                        AppConstants.setSignalIcon(0, this.signalIcon3);
                        nwLabel = CellInfoUtils.colorSpanByLevel("--", 0);
                    }
                    if (sim1Connected) {
                        this.sim3Label.setText(getString(R.string.sim1));
                    } else {
                        this.sim3Label.setText(getString(R.string.sim2));
                    }
                    this.networkType3.setText(nwLabel);
                } else {
                    AppConstants.setSignalIcon(0, this.signalIcon3);
                    this.networkType3.setText(CellInfoUtils.colorSpan(no_connection, -7829368));
                }

                // Applied after every branch above, so row 3's label takes sim3Color even when it
                // shows "no connection".
                this.sim3Label.setTextColor(sim3Color);
            }
        } else if (cellState.isMultiSim(getActivity())) {
            if (cellState.firstSim == 1) {
                this.sim3Label.setText(getString(R.string.sim1));
            } else {
                this.sim3Label.setText(getString(R.string.sim2));
            }

            if (cellState.signalLevels[simSlot2] == 0) {
                updateSignalRow(0, primaryList, cellState.getCellInfoById(0), this.sim2Label, sim1Color, networkType2, signalIcon2, no_network, no_connection, labelLength2);
            } else {
                updateSignalRow(1, cellState.getSecondaryList(getContext()), cellState.getCellInfoById(1), this.sim2Label, sim2Color, networkType2, signalIcon2, no_network, no_connection, labelLength2);
            }
        } else if (!networkState.isActive() && !isSimConnected) {
            AppConstants.setSignalIcon(0, this.signalIcon3);
            SpannableString ssString = CellInfoUtils.colorSpanByLevel("--", 0);
            this.networkType3.setText(ssString);
            this.sim3Label.setVisibility(View.GONE);
            this.sim3Label.setTextColor(-7829368);
        } else {
            // The third row label is visible only while Wi-Fi is connected. The content below is
            // still refreshed when it is hidden.
            if (networkState.connected) {
                this.sim3Label.setVisibility(View.VISIBLE);
            } else {
                this.sim3Label.setVisibility(View.GONE);
            }

            // Same scanSize rule as in the multi-SIM branch.
            if (scanSize <= 0) {
                AppConstants.setSignalIcon(0, this.signalIcon3);
                this.networkType3.setText(CellInfoUtils.colorSpan(no_network, -7829368));
                this.sim3Label.setTextColor(-7829368);
            } else {
                WifiNetworkInfo bestReading = null;
                if (cellState.wifiNetworks.size() > 0) {
                    bestReading = (WifiNetworkInfo) cellState.wifiNetworks.get(0);
                }

                // Set to the Wi-Fi label first. The connected-SIM branch below overwrites it with
                // the SIM name.
                this.sim3Label.setText(getString(R.string.wifi));

                if (bestReading != null && bestReading.connected) {
                    AppConstants.setSignalIcon(bestReading.level, this.signalIcon3);
                    // Unlike the multi-SIM branch, this SSID is passed through without truncation
                    // or a null check.
                    SpannableString ssString = CellInfoUtils.colorSpanByLevel(bestReading.ssid, bestReading.level);
                    this.networkType3.setText(ssString);
                } else if (isSimConnected) {
                    CharSequence nwLabel = "";
                    CellSignalInfo csi = this.gaugeController.findSaCell(sim2Slot);
                    if (csi != null) {
                        AppConstants.setSignalIcon(csi.level, this.signalIcon3);
                        nwLabel = csi.displayName != null ? csi.displayName : "";
                    } else {
                        AppConstants.setSignalIcon(0, this.signalIcon3);
                        nwLabel = CellInfoUtils.colorSpanByLevel("--", 0);
                    }
                    if (sim1Connected) {
                        this.sim3Label.setText(getString(R.string.sim1));
                    } else {
                        this.sim3Label.setText(getString(R.string.sim2));
                    }
                    this.networkType3.setText(nwLabel);
                } else {
                    AppConstants.setSignalIcon(0, this.signalIcon3);
                    this.networkType3.setText(CellInfoUtils.colorSpan(no_connection, -7829368));
                }

                // In this single-SIM path the label takes sim2Color rather than sim3Color.
                this.sim3Label.setTextColor(sim2Color);
            }
        }
    }

    /**
     * Builds "technology  operator", joined by two spaces. The operator part is colored by
     * cellSignalInfo.level, and cellSignalInfo must be non-null.
     */
    public static CharSequence buildNetworkLabel(Context context, int simIndex, CellSignalInfo cellSignalInfo, TelephonyInfo telephonyInfo, int labelLength) {

        CharSequence part1 = cellSignalInfo.displayName != null ? cellSignalInfo.displayName : "";  // LTE, HSPA...
        SignalMonitor signalMonitor = SignalMonitor.getInstance();

        // Connection state overrides the cell's displayName. A connected SIM shows "5G(NSA)", a
        // data-only SIM shows "LTE+", and only otherwise is displayName (or "") used.
        if (signalMonitor.isSimConnected(context, simIndex)) {
            part1 = "5G(NSA)";
        } else if (signalMonitor.isSimDataOnly(context, simIndex)) {
            part1 = "LTE+";
        }

        CharSequence part2;
        if (telephonyInfo != null && telephonyInfo.operatorName != null) {
            String shortName = telephonyInfo.operatorName.substring(0);
            // For example, with labelLength 16 a 20-character operator name becomes 15 characters
            // + "..", colored by signal level.
            if (telephonyInfo.operatorName.length() > labelLength) {
                shortName = shortName.substring(0, labelLength - 1) + "..";
                part2 = CellInfoUtils.colorSpanByLevel(shortName, cellSignalInfo.level);
            } else {
                part2 = CellInfoUtils.colorSpanByLevel(telephonyInfo.operatorName, cellSignalInfo.level);
            }
        } else {
            // "--" stands in when there is no telephony info or operator name, and is still
            // colored by signal level.
            part2 = CellInfoUtils.colorSpanByLevel("--", cellSignalInfo.level);
        }

        return TextUtils.concat(part1, "  ", part2);
    }

    /**
     * Update a signal row in the view for one SIM (simIndex 0 or 1)
     */
    private void updateSignalRow(int simIndex, List<CellSignalInfo> cells, TelephonyInfo telephonyInfo,
                                 TextView tv_sim, int sim1_color, TextView tv_signal_label, ImageView imageview_signalStrength, String no_network, String no_connection, int labelLength) {

        // A null list is treated like an empty one: blank icon, "no network" and a greyed label.
        int listSize = cells != null ? cells.size() : -1;
        if (listSize > 0) {
            CellSignalInfo scanResult = cells.get(0);
            // Only a registered cell's level is drawn. Unregistered cells show a level-0 icon.
            if (scanResult.registered) {
                AppConstants.setSignalIcon(scanResult.level, imageview_signalStrength);
            } else {
                AppConstants.setSignalIcon(0, imageview_signalStrength);
            }
            // scanned is tested before registered, so a cell flagged both scanned and registered
            // shows its level icon but the "no network" text.
            if (scanResult.scanned) {
                tv_signal_label.setText(CellInfoUtils.colorSpan(no_network, -7829368));
                tv_sim.setTextColor(-7829368);
            } else if (scanResult.registered) {
                // Only registered, non-scanned cells get the full network label and the row's own
                // color.
                CharSequence label = buildNetworkLabel(getActivity(), simIndex, scanResult, telephonyInfo, labelLength);
                tv_signal_label.setText(label);
                tv_sim.setTextColor(sim1_color);
            } else {
                tv_signal_label.setText(CellInfoUtils.colorSpan(no_connection, -7829368));
                tv_sim.setTextColor(-7829368);
            }
        } else {
            AppConstants.setSignalIcon(0, imageview_signalStrength);
            tv_signal_label.setText(CellInfoUtils.colorSpan(no_network, -7829368));
            tv_sim.setTextColor(-7829368);
        }
    }

    /**
     * Reset the needle style and pass the ready flag on to the gauges
     */
    void refreshGauges() {
        // If the first gauge uses needle style 2, every bound gauge is switched to style 1 and its
        // needle is rebuilt. gauges[0] is read here, so the array must already exist.
        if (gauges[0] != null && gauges[0].needleStyle == 2) {
            for (MyGauge gauge : gauges) {
                if (gauge != null) {
                    gauge.needleStyle = 1;
                    gauge.setupNeedle(gauge.needleStyle);
                }
            }
        }

        if (gauges != null) {
            // The same ready flag from cellState.emptyFlag is pushed to each bound gauge.
            boolean ready = cellState.emptyFlag;
            for (MyGauge gauge : gauges) {
                if (gauge != null) {
                    gauge.ready = ready;
                }
            }
        }
    }

    public void bindGauges() {
        // The first gauge is always bound, and a click clears and toggles it. bindGauges can run
        // again from updateUi, and each run replaces the click listeners.
        gauges[0] = rootView.findViewById(R.id.mygauge);
        gauges[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleGaugeClick(gauges[0]);
            }
        });
        // When multiSim is set and gaugeCount is not 6, only the first gauge is bound. Otherwise
        // the second gauge is bound if the array has room, and the third only in an array of
        // exactly three, without a click listener.
        if (gaugeCount != 6 && multiSim) {
            int sampleCount = cellState.sampleCount;
        } else if (gauges.length > 1) {
            gauges[1] = rootView.findViewById(R.id.mygauge1);
            gauges[1].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleGaugeClick(gauges[1]);
                }
            });

            if (gauges.length == 3) {
                gauges[2] = rootView.findViewById(R.id.mygauge2);
            }
        }
    }

    /**
     * Slot mapping is refreshed before labels and gauges so both use the current sample count.
     */
    public void refreshAll() {
        int sampleCount = cellState.sampleCount;
        gaugeController.updateSlotMapping(getContext(), sampleCount);

        updateSimLabels();
        refreshGauges();
    }

    /**
     * Picks row labels from multi-SIM state, Wi-Fi activity and connection state. firstSim == 1
     * keeps SIM 1 on the top row; any other value swaps the names.
     */
    void updateSimLabels() {
        boolean isSimConnected = cellState.isSimConnected(getActivity(), 0) || cellState.isSimConnected(getActivity(), 1);

        if (cellState.isMultiSim(getActivity()) && (networkState.isActive() || isSimConnected)) {
            if (this.cellState.firstSim == 1) {
                this.sim1Label.setText(getString(R.string.sim1));
                this.sim2Label.setText(getString(R.string.sim2));
            } else {
                this.sim1Label.setText(getString(R.string.sim2));
                this.sim2Label.setText(getString(R.string.sim1));
            }
        } else if (cellState.isMultiSim(getActivity())) {
            if (this.cellState.firstSim == 1) {
                this.sim1Label.setText(getString(R.string.sim1));
                this.sim2Label.setText(getString(R.string.sim2));
            } else {
                this.sim1Label.setText(getString(R.string.sim2));
                this.sim2Label.setText(getString(R.string.sim1));
            }

            // Multi-SIM without active Wi-Fi or a connected SIM shows the second SIM's status
            // views. Its WLAN label appears only from API level minWlanSdk up.
            this.serviceState2.setVisibility(View.VISIBLE);
            this.roaming2.setVisibility(View.VISIBLE);
            this.data2.setVisibility(View.VISIBLE);

            if (Build.VERSION.SDK_INT >= this.minWlanSdk) {
                this.wlanLabel2.setVisibility(View.VISIBLE);
            }
        } else if (networkState.isActive()) {
            this.sim1Label.setVisibility(View.VISIBLE);
            if (this.cellState.firstSim == 1) {
                this.sim1Label.setText(getString(R.string.sim1));
            } else {
                this.sim1Label.setText(getString(R.string.sim2));
            }
            this.serviceState2.setVisibility(View.INVISIBLE);
            this.roaming2.setVisibility(View.INVISIBLE);
            this.data2.setVisibility(View.INVISIBLE);

            this.wlanLabel2.setVisibility(View.INVISIBLE);
        } else {
            // Single SIM with Wi-Fi inactive: row 2's label repeats the first SIM's name only
            // while a SIM is connected; otherwise it keeps its old text.
            this.sim1Label.setVisibility(View.VISIBLE);
            if (this.cellState.firstSim == 1) {
                this.sim1Label.setText(getString(R.string.sim1));
                if (isSimConnected) {
                    this.sim2Label.setText(getString(R.string.sim1));
                }
            } else {
                this.sim1Label.setText(getString(R.string.sim2));
                if (isSimConnected) {
                    this.sim2Label.setText(getString(R.string.sim2));
                }
            }
            this.serviceState2.setVisibility(View.INVISIBLE);
            this.roaming2.setVisibility(View.INVISIBLE);
            this.data2.setVisibility(View.INVISIBLE);

            this.wlanLabel2.setVisibility(View.INVISIBLE);
        }
    }

    void updateWlanColors(int firstSlot, int cellInfoCount) {
        // The IWLAN state is not shown below minWlanSdk, and the labels are hidden there.
        if (Build.VERSION.SDK_INT < this.minWlanSdk) return;

        TelephonyInfo active0 = this.cellState.getCellInfoById(0);
        if (active0 != null) {
            this.wlanActive1 = active0.isIwlan;
        }
        TelephonyInfo active1 = this.cellState.getCellInfoById(1);
        if (active1 != null) {
            this.wlanActive2 = active1.isIwlan;
        }

        // Single SIM: wlanLabel1 follows SIM index 0 when firstSlot is 1, else SIM index 1.
        // Multi-SIM with firstSlot 1 maps index 0 to label 1 and index 1 to label 2; any other
        // firstSlot swaps them. Active and inactive each use one fixed color.
        if (!this.cellState.isMultiSim(getActivity())) {
            if (firstSlot == 1) {
                if (this.wlanActive1) {
                    this.wlanLabel1.setTextColor(-16711936);
                } else {
                    this.wlanLabel1.setTextColor(-12303292);
                }
            } else if (this.wlanActive2) {
                this.wlanLabel1.setTextColor(-16711936);
            } else {
                this.wlanLabel1.setTextColor(-12303292);
            }
        } else if (firstSlot == 1) {
            if (this.wlanActive1) {
                this.wlanLabel1.setTextColor(-16711936);
            } else {
                this.wlanLabel1.setTextColor(-12303292);
            }

            if (this.wlanActive2) {
                this.wlanLabel2.setTextColor(-16711936);
            } else {
                this.wlanLabel2.setTextColor(-12303292);
            }
        } else {

            if (this.wlanActive1) {
                this.wlanLabel2.setTextColor(-16711936);
            } else {
                this.wlanLabel2.setTextColor(-12303292);
            }

            if (this.wlanActive2) {
                this.wlanLabel1.setTextColor(-16711936);
            } else {
                this.wlanLabel1.setTextColor(-12303292);
            }
        }
    }

    void updateTextColors() {

        // Copies the previous values into locals, refreshes the fields from TelephonyInfo, then
        // recolors only views whose value changed. For example, after onStart lastNetworkType1 is
        // -1, so a new serviceState of 0 differs and service state 1 is repainted.
        int cellInfoCount = cellState.getCellInfoCount();
        int firstSlot = cellState.firstSim;

        int lastNetworkType1 = this.lastNetworkType1;
        int lastNetworkType2 = this.lastNetworkType2;

        boolean lastRoaming1 = this.lastRoaming1;
        boolean lastRoaming2 = this.lastRoaming2;

        int lastLevel1 = this.lastLevel1;
        int lastLevel2 = this.lastLevel2;

        // A missing TelephonyInfo leaves that SIM's fields unchanged, so its views are not
        // recolored on this pass.
        TelephonyInfo active0 = this.cellState.getCellInfoById(0);
        if (active0 != null) {
            this.lastNetworkType1 = active0.serviceState;

            this.lastRoaming1 = active0.roaming;

            this.lastLevel1 = active0.dataState;
        }
        TelephonyInfo active1 = this.cellState.getCellInfoById(1);
        if (active1 != null) {
            this.lastNetworkType2 = active1.serviceState;

            this.lastRoaming2 = active1.roaming;

            this.lastLevel2 = active1.dataState;
        }

        // Service state colors use the same slot-to-row mapping as the WLAN labels: swapped rows
        // when firstSlot is not 1, and only row 1 for a single SIM.
        if (!this.cellState.isMultiSim(getActivity())) {
            if (firstSlot == 1) {
                if (this.lastNetworkType1 != lastNetworkType1) {
                    int color = CellInfoUtils.getServiceStateColor(this.lastNetworkType1);
                    this.serviceState1.setTextColor(color);
                }
            } else if (this.lastNetworkType2 != lastNetworkType2) {
                int color = CellInfoUtils.getServiceStateColor(this.lastNetworkType2);
                this.serviceState1.setTextColor(color);
            }
        } else if (firstSlot == 1) {
            if (this.lastNetworkType1 != lastNetworkType1) {
                int color = CellInfoUtils.getServiceStateColor(this.lastNetworkType1);
                this.serviceState1.setTextColor(color);
            }

            if (this.lastNetworkType2 != lastNetworkType2) {
                int color = CellInfoUtils.getServiceStateColor(this.lastNetworkType2);
                this.serviceState2.setTextColor(color);
            }
        } else {
            if (this.lastNetworkType1 != lastNetworkType1) {
                int color = CellInfoUtils.getServiceStateColor(this.lastNetworkType1);
                this.serviceState2.setTextColor(color);
            }

            if (this.lastNetworkType2 != lastNetworkType2) {
                int color = CellInfoUtils.getServiceStateColor(this.lastNetworkType2);
                this.serviceState1.setTextColor(color);
            }
        }

        // Roaming labels take one fixed color while roaming and another while not, with the same
        // row mapping.
        if (!this.cellState.isMultiSim(getActivity())) {
            if (firstSlot == 1) {
                if (this.lastRoaming1 != lastRoaming1) {
                    if (this.lastRoaming1) {
                        this.roaming1.setTextColor(-65536);
                    } else {
                        this.roaming1.setTextColor(-12303292);
                    }
                }
            } else if (this.lastRoaming2 != lastRoaming2) {
                if (this.lastRoaming2) {
                    this.roaming1.setTextColor(-65536);
                } else {
                    this.roaming1.setTextColor(-12303292);
                }
            }
        } else if (firstSlot == 1) {
            if (this.lastRoaming1 != lastRoaming1) {
                if (this.lastRoaming1) {
                    this.roaming1.setTextColor(-65536);
                } else {
                    this.roaming1.setTextColor(-12303292);
                }
            }

            if (this.lastRoaming2 != lastRoaming2) {
                if (this.lastRoaming2) {
                    this.roaming2.setTextColor(-65536);
                } else {
                    this.roaming2.setTextColor(-12303292);
                }
            }
        } else {
            if (this.lastRoaming1 != lastRoaming1) {
                if (this.lastRoaming1) {
                    this.roaming2.setTextColor(-65536);
                } else {
                    this.roaming2.setTextColor(-12303292);
                }
            }

            if (this.lastRoaming2 != lastRoaming2) {
                if (this.lastRoaming2) {
                    this.roaming1.setTextColor(-65536);
                } else {
                    this.roaming1.setTextColor(-12303292);
                }
            }
        }

        // Data state colors come from CellInfoUtils.getDataStateColor, again with the same row
        // mapping.
        if (!this.cellState.isMultiSim(getActivity())) {
            if (firstSlot == 1) {
                if (this.lastLevel1 != lastLevel1) {
                    int color = CellInfoUtils.getDataStateColor(this.lastLevel1);
                    this.data1.setTextColor(color);
                }
            } else if (this.lastLevel2 != lastLevel2) {
                int color = CellInfoUtils.getDataStateColor(this.lastLevel2);
                this.data1.setTextColor(color);
            }
        } else if (firstSlot == 1) {
            if (this.lastLevel1 != lastLevel1) {
                int color = CellInfoUtils.getDataStateColor(this.lastLevel1);
                this.data1.setTextColor(color);
            }

            if (this.lastLevel2 != lastLevel2) {
                int color = CellInfoUtils.getDataStateColor(this.lastLevel2);
                this.data2.setTextColor(color);
            }
        } else {
            if (this.lastLevel1 != lastLevel1) {
                int color = CellInfoUtils.getDataStateColor(this.lastLevel1);
                this.data2.setTextColor(color);
            }

            if (this.lastLevel2 != lastLevel2) {
                int color = CellInfoUtils.getDataStateColor(this.lastLevel2);
                this.data1.setTextColor(color);
            }
        }

        // WLAN colors are refreshed on every pass, not only when a value changed.
        updateWlanColors(firstSlot, cellInfoCount);
    }

    // EVENTS /////////////////////////////////////////////////////////

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangeViewConfigEvent(ViewConfigEvent event) {
        // Only events that apply to index 0 are handled here.
        if (!event.appliesTo(0)) {
            return;
        }

        refreshAll();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Row colors are resolved from resources once per view creation, which needs an attached
        // activity.
        sim1Color = ContextCompat.getColor(getActivity(), R.color.color_sim1_label);
        sim2Color = ContextCompat.getColor(getActivity(), R.color.color_sim2_label);
        sim3Color = ContextCompat.getColor(getActivity(), R.color.color_sim3_label);

        int sampleCount = cellState.sampleCount;
        // Slot mapping is updated before the layout is inflated, so it is current before the first
        // updateUi.
        gaugeController.updateSlotMapping(getContext(), sampleCount);

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container.
        rootView = inflater.inflate(R.layout.pager_vu_12, container, false);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Registered only between onResume and onPause, so update events sent while paused are not
        // delivered to this fragment.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Primes the change-detection fields so the first updateTextColors repaints every color.
        int cellInfoCount = cellState.getCellInfoCount();

        TelephonyInfo active0 = cellState.getCellInfoById(0);
        TelephonyInfo active1 = cellState.getCellInfoById(1);

        if (cellInfoCount >= 1) {
            // Row 1's roaming baseline falls back to SIM index 1 when index 0 has no info. It is
            // stored negated so the first comparison is guaranteed to differ.
            TelephonyInfo active = active0 != null ? active0 : active1;
            if (active != null) {
                this.lastRoaming1 = (!active.roaming);
            }
        }

        if (cellInfoCount >= 2) {
            if (active1 != null) {
                this.lastRoaming2 = (!active1.roaming);
            }
        }

        this.lastNetworkType1 = -1;
        this.lastNetworkType2 = -1;

        // -100 is a sentinel so the first dataState read counts as a change.
        this.lastLevel1 = -100;
        this.lastLevel2 = -100;

        this.wlanActive1 = false;
        this.wlanActive2 = false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateDataEvent(UpdateDataEvent event) {
        // Runs a full refresh from the current primary list, but only for events that apply to
        // index 0.
        if (!event.appliesTo(0)) {
            return;
        }
        updateUi(cellState.getPrimaryList(getContext()));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateWifi(UpdateWifiEvent event) {
        // The array is allocated only if absent, so a later change in sampleCount updates
        // gaugeCount but does not resize an existing array.
        int sampleCount = cellState.sampleCount;
        gaugeCount = sampleCount;
        if (gauges == null) {
            gauges = new MyGauge[sampleCount];
        }

        updateSimLabels();
        refreshGauges();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The gauge array must exist before bindViews, because bindGauges writes into it.
        // updateLayoutSizes then reads gauges[2], and updateUi finally fills every row.
        int sampleCount = cellState.sampleCount;
        gaugeCount = sampleCount;
        if (gauges == null) {
            gauges = new MyGauge[sampleCount];
        }

        bindViews(rootView);

        updateLayoutSizes();

        updateSimLabels();
        refreshGauges();

        updateUi(cellState.getPrimaryList(getContext()));
    }

    void bindViews(View inflatedView) {
        // SIM 1
        this.signalIcon1 = inflatedView.findViewById(R.id.imageview_signalstrength_vu);
        this.networkType1 = inflatedView.findViewById(R.id.serving_cell_nw_type_vu);

        this.sim1Label = inflatedView.findViewById(R.id.tv_sim);
        this.serviceState1 = inflatedView.findViewById(R.id.tv_service_state);
        this.roaming1 = inflatedView.findViewById(R.id.tv_roaming);
        this.data1 = inflatedView.findViewById(R.id.tv_data);

        this.wlanLabel1 = inflatedView.findViewById(R.id.tvVUIWLAN);
        // Below minWlanSdk the WLAN labels are removed from the layout.
        if (Build.VERSION.SDK_INT < minWlanSdk) {
            this.wlanLabel1.setVisibility(View.GONE);
        }

        // SIM 2
        this.signalIcon2 = inflatedView.findViewById(R.id.imageview_signalstrength_vu2);
        this.networkType2 = inflatedView.findViewById(R.id.serving_cell_nw_type_vu2);

        this.sim2Label = inflatedView.findViewById(R.id.tv_sim2);
        this.serviceState2 = inflatedView.findViewById(R.id.tv_service_state2);
        this.roaming2 = inflatedView.findViewById(R.id.tv_roaming2);
        this.data2 = inflatedView.findViewById(R.id.tv_data2);

        this.wlanLabel2 = inflatedView.findViewById(R.id.tvVUIWLAN2);
        if (Build.VERSION.SDK_INT < minWlanSdk) {
            this.wlanLabel2.setVisibility(View.GONE);
        }

        // Third row (Wi-Fi or data SIM)
        this.signalIcon3 = inflatedView.findViewById(R.id.imageview_signalstrength_vu3);
        this.networkType3 = inflatedView.findViewById(R.id.serving_cell_nw_type_vu3);
        this.sim3Label = inflatedView.findViewById(R.id.tv_sim3);

        // Get the gauges
        bindGauges();

        int sampleCount = cellState.sampleCount;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Records visibility. Becoming visible also rebuilds the options menu, but only while
        // attached to an activity.
        super.setUserVisibleHint(isVisibleToUser);

        // We don't want to proceed unless our fragment is coming into view
        if (!isVisibleToUser) {
            userVisible = false;
            return;
        } else {
            userVisible = true;
        }

        // Refresh the action bar menu
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /*
     * Check if the sim configuration has changed - one sim to two sim etc.
     * Returns true if it has.
     */
    public boolean checkSimStateChanged() {
        // "Both SIMs enabled" means isMultiSim is true and every enabled flag is true. It reports
        // true only on a transition; for example, false then true returns true once, and a second
        // true returns false.
        boolean[] enabledSims = cellState.getSimEnabledFlags(getActivity());
        boolean bothSimsEnabled = cellState.isMultiSim(getActivity());
        for (int i = 0; i < enabledSims.length; i++) {
            if (!enabledSims[i]) {
                bothSimsEnabled = false;
            }
        }

        if (lastAllSims != bothSimsEnabled) {
            lastAllSims = bothSimsEnabled;
            return true;
        }

        return false;
    }

    /*
     * Check if the WLAN configuration has changed - on to off or off to on.
     * Returns true if it has.
     */
    public boolean checkWlanStateChanged() {
        // Reports only transitions of Wi-Fi activity. Because updateUi combines the checks with
        // ||, a SIM change skips this call and delays any Wi-Fi transition to the next update.
        boolean enabled = this.networkState.isActive();

        if (this.lastWifiState != enabled) {
            this.lastWifiState = enabled;
            return true;
        }

        return false;
    }

    void handleGaugeClick(MyGauge gauge) {
        // Values and labels are cleared before the enabled state is toggled, so the gauge does not
        // keep stale readings in either state.
        clearGauge(gauge);
        gauge.clearLabels();

        gauge.toggleEnabled();
    }

    public void updateLayoutSizes() {
        float f;

        // Uses the same "both SIMs enabled" rule as checkSimStateChanged.
        boolean[] enabledSims = cellState.getSimEnabledFlags(getActivity());
        boolean bothSimsEnabled = cellState.isMultiSim(getActivity());
        for (int i = 0; i < enabledSims.length; i++) {
            if (!enabledSims[i]) {
                bothSimsEnabled = false;
            }
        }

        View middleGaugeLayout = this.rootView.findViewById(R.id.middle_gauge_relative_layout);

        // We want to show the third gauge in case of dual-sim
        if (bothSimsEnabled && this.networkState.isEnabled()) {

            // Set signal icon width/height
            this.signalIcon3.getLayoutParams().width = (int) getResources().getDimension(R.dimen.iv_signalstrength_vu_height12);
            // The layout params are edited in place, with no new params object set.
            this.signalIcon3.getLayoutParams().height = (int) getResources().getDimension(R.dimen.iv_signalstrength_vu_height12);

            // Show the middle gauge
            middleGaugeLayout.setVisibility(View.VISIBLE);

            // Set text sizes
            f = getResources().getDimension(R.dimen.tv_serving_cell_nw_type_vu12);
            this.networkType3.setTextSize(0, f);

            f = getResources().getDimension(R.dimen.tv_sim_text_size12);
            this.sim3Label.setTextSize(0, f);

            // Set gauge zoom level
            if (this.gauges != null && this.gauges.length > 2) {
                // gauges[2] exists only in an array of length 3 or more.
                MyGauge gaugeView = this.gauges[2];
                if (gaugeView != null) {
                    gaugeView.setSelectedTextSizeZoom(1.3F);
                }
            }

        }
        // Or we don't
        else {

            // Set signal icon width/height
            this.signalIcon3.getLayoutParams().width = (int) getResources().getDimension(R.dimen.iv_signalstrength_vu_height);
            // Otherwise the default dimensions are restored, the middle gauge is hidden and the
            // zoom is reset to 1.0.
            this.signalIcon3.getLayoutParams().height = (int) getResources().getDimension(R.dimen.iv_signalstrength_vu_height);

            // Hide the middle gauge
            middleGaugeLayout.setVisibility(View.GONE);

            // Set text sizes
            f = getResources().getDimension(R.dimen.tv_serving_cell_nw_type_vu);
            this.networkType3.setTextSize(0, f);

            f = getResources().getDimension(R.dimen.tv_sim_text_size);
            this.sim3Label.setTextSize(0, f);

            // Set gauge zoom level
            if (this.gauges != null && this.gauges.length > 2) {
                MyGauge gaugeView = this.gauges[2];
                if (gaugeView != null) {
                    gaugeView.setSelectedTextSizeZoom(1.0F);
                }
            }
        }
    }

    public void clearGauge(MyGauge gauge) {
        // Puts the gauge into an empty state: -1000 as its value and "-" as its text.
        gauge.setValues(-1000);
        gauge.update(null, "-", null, false);
    }

    public void updateUi(List<CellSignalInfo> primaryList) {

        // Check if the configuration has changed.
        // If so, bind the gauges and resize the layout again. Otherwise, just run through the update
        if (checkSimStateChanged() || checkWlanStateChanged()) {
            bindGauges();
            updateLayoutSizes();
        }

        // primaryList must be non-null. An empty list logs "---" instead of an operator name.
        Log.d("FragmentVU", "update, " + (primaryList.size() > 0 ? primaryList.get(0).operatorName : "---"));

        int sampleCount = cellState.sampleCount;
        // Slot mapping is refreshed before the rows and gauges are drawn.
        gaugeController.updateSlotMapping(getContext(), sampleCount);

        updateCells(primaryList);

        // The gauges are updated after the text rows, from the same signalLevels array that chose
        // the row sources.
        gaugeController.updateGauges(getActivity(), gauges, cellState.signalLevels);
    }

    /**
     * These lifecycle overrides only call through to the superclass.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
