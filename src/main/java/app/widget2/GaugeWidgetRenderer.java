/*
 * Renders a signal gauge widget offscreen for one app widget id. It inflates a layout scaled to
 * the widget's reported size, fills its texts and icon from either SIM slot data or Wi-Fi serving
 * cell data, sets the gauge's range and value, then draws the gauge into a bitmap shown in the
 * layout's image view. Each render call inflates a new layout and overwrites the shared view
 * fields and rootView, so they always belong to the latest call. When a location permission, the
 * signal or the connection is missing, the gauge is shown grey and disabled.
 */
package app.widget2;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.BaseBundle;
import android.os.Build;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.dialog.DualSimVuFragment;

import app.location.ViewScaler;

import app.cellinfo.AppConstants;
import app.cellinfo.CellInfoUtils;
import app.cellinfo.ServingCellData;
import app.cellinfo.SimSlotData;
import app.cellinfo.TelephonyInfo;
import app.cellinfo.WifiNetworkInfo;

import com.melrotia.cellinfolite.R;
import com.melrotia.cellinfolite.utility.PermissionChecker;
import com.melrotia.cellinfolite.view.MyGauge;

public class GaugeWidgetRenderer {

    Context context;
    PermissionChecker permissionChecker;
    String noNetworkMessage, noConnectionMessage;
    int simColor;
    /**
     * These view fields stay null until createGauge runs and are replaced on every render, so they
     * must only be used after createGauge in the same call.
     */
    ImageView signalImage, gaugeImage;
    TextView nwTypeText, simText, serviceStateText, roamingText, dataText, vuiWlanText;

    /**
     * Holds the most recently inflated layout; both render methods return it.
     */
    View rootView = null;

    /**
     * Resolves the colour and message strings once, so each render reuses them instead of looking
     * them up again.
     */
    public GaugeWidgetRenderer(Context anyContext) {
        this.context = anyContext;
        permissionChecker = PermissionChecker.getInstance();
        simColor = ContextCompat.getColor(context, R.color.color_sim1_label);
        noNetworkMessage = context.getString(R.string.no_network);
        noConnectionMessage = context.getString(R.string.no_connection);
    }

    /**
     * Inflates with no parent, so layout params are set by hand; the view is then scaled from the
     * 900 by 1100 reference to the widget size from getWidgetSize before the child views are
     * looked up.
     */
    private MyGauge createGauge(int appWidget) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.gauge_widget_layout, null, false);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rootView.setLayoutParams(layoutParams);
        ViewScaler.scaleViewToReference(rootView, getWidgetSize(appWidget), new Point(900, 1100));

        signalImage = rootView.findViewById(R.id.imageview_signalstrength_vu);
        nwTypeText = rootView.findViewById(R.id.serving_cell_nw_type_vu);
        simText = rootView.findViewById(R.id.tv_sim);
        gaugeImage = rootView.findViewById(R.id.gauge);
        serviceStateText = rootView.findViewById(R.id.tv_service_state);
        roamingText = rootView.findViewById(R.id.tv_roaming);
        dataText = rootView.findViewById(R.id.tv_data);
        vuiWlanText = rootView.findViewById(R.id.tvVUIWLAN);
        MyGauge gauge = rootView.findViewById(R.id.mygauge);
        // Below Android M the Wi-Fi calling label is hidden entirely rather than only greyed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            vuiWlanText.setVisibility(View.GONE);

        // Hands the gauge the width and height declared in its layout params as its fallback size.
        gauge.setFallbackSize(gauge.getLayoutParams().width, gauge.getLayoutParams().height);
        Button permissionsButton = rootView.findViewById(R.id.permissions_required_button);
        Context appContext = context.getApplicationContext();
        // the button is shown while a location permission is missing
        if (!permissionChecker.getFineLocationPermission(appContext) || !permissionChecker.getBackgroundLocationPermission(appContext)) {
            // When both permissions are granted, the button keeps the visibility given in the
            // layout.
            permissionsButton.setVisibility(View.VISIBLE);
        }
        return gauge;
    }


    /**
     * Reads the widget's maximum size from its options, with 500 for each missing key, and doubles
     * it. For example, 250 by 300 gives 500 by 600, and missing options give 1000 by 1000.
     */
    private Point getWidgetSize(int appWidget) {
        BaseBundle bundle = AppWidgetManager.getInstance(context).getAppWidgetOptions(appWidget);
        int width = bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 500);
        int height = bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 500);
        return new Point(width * 2, height * 2);
    }

    private void applyColors(TelephonyInfo telephonyInfo, MyGauge anyGauge) {
        // With null telephony info the texts keep their layout colours and the gauge indicator is
        // left unset.
        if (telephonyInfo == null)
            return;
        serviceStateText.setTextColor(CellInfoUtils.getServiceStateColor(telephonyInfo.serviceState));
        roamingText.setTextColor(telephonyInfo.roaming ? Color.RED : Color.DKGRAY);
        dataText.setTextColor(CellInfoUtils.getDataStateColor(telephonyInfo.dataState));
        vuiWlanText.setTextColor(telephonyInfo.isIwlan ? Color.GREEN : Color.DKGRAY);
        anyGauge.setIndicator(telephonyInfo.roaming, telephonyInfo.dataState);
    }

    /**
     * The bitmap takes its size from the image view's layout params, not from the gauge.
     * Non-positive values such as WRAP_CONTENT make createBitmap throw IllegalArgumentException.
     */
    public Bitmap captureBitmap(MyGauge gauge, ImageView imageView) {
        Bitmap toReturn = Bitmap.createBitmap(imageView.getLayoutParams().width, imageView.getLayoutParams().height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(toReturn);
        gauge.draw(canvas, false);
        return toReturn;
    }

    /**
     * Renders one SIM slot. The ready flag, label and state colours are applied before the branch,
     * so they show even in the greyed state.
     */
    public View renderSim(int appWidgetId, SimSlotData simSlotData, int gaugeSize) {
        MyGauge toRender = createGauge(appWidgetId);
        toRender.ready = simSlotData.ready;
        simText.setText(simSlotData.label);
        applyColors(simSlotData.info, toRender);

        // Falls back to the greyed, disabled gauge when the slot has no signal or either location
        // permission is missing, whatever the signal holds.
        if (simSlotData.signal == null || !permissionChecker.getFineLocationPermission(context.getApplicationContext()) || !permissionChecker.getBackgroundLocationPermission(context.getApplicationContext())) {
            AppConstants.setSignalIcon(0, signalImage);
            nwTypeText.setText(CellInfoUtils.colorSpan(noNetworkMessage, Color.GRAY));
            simText.setTextColor(Color.GRAY);

            toRender.setRange(-140, 55);
            // This plain unknown string replaces the grey no-network span set just above, so the
            // unknown text is what appears.
            nwTypeText.setText(context.getString(R.string.unknown));
            toRender.label = "--";
            toRender.setValues(-1000);
            toRender.update(null, "-", null, true);
            toRender.disable();
        } else {
            // An unregistered signal always shows the level 0 icon, whatever its level.
            if (simSlotData.signal.registered)
                AppConstants.setSignalIcon(simSlotData.signal.level, signalImage);
            else
                AppConstants.setSignalIcon(0, signalImage);
            // The scanned check comes before registered, so a signal that is both scanned and
            // registered still reads as no network with a grey SIM label.
            if (simSlotData.signal.scanned) {
                nwTypeText.setText(CellInfoUtils.colorSpan(noNetworkMessage, Color.GRAY));
                simText.setTextColor(Color.GRAY);
            } else if (simSlotData.signal.registered) {
                // Only a registered, unscanned signal gets the full network description and the
                // slot's own colour on the SIM label.
                CharSequence nwDescription = DualSimVuFragment.buildNetworkLabel(context, simSlotData.signal.simSlot, simSlotData.signal, simSlotData.info, simSlotData.slotIndex);

                nwTypeText.setText(nwDescription);
                simText.setTextColor(context.getResources().getColor(simSlotData.colorRes));
            } else {
                nwTypeText.setText(CellInfoUtils.colorSpan(noConnectionMessage, Color.GRAY));
                simText.setTextColor(Color.GRAY);
            }
            // The gauge scale comes from the signal's own dBm bounds, so different technologies
            // get different ranges.
            toRender.setRange(simSlotData.signal.minDbm, simSlotData.signal.maxDbm);
            toRender.setValues(simSlotData.signal.signalDbm);
            toRender.update(simSlotData.signal, simSlotData.signal.technology, null, true);
            toRender.enable();
            toRender.label = simSlotData.gaugeLabel;
        }
        // Drawing happens after every setter above, so the bitmap shows the final range, value,
        // label and enabled state.
        Bitmap bitmapToRender = captureBitmap(toRender, gaugeImage);
        gaugeImage.setImageBitmap(bitmapToRender);
        return rootView;
    }


    /**
     * Renders the Wi-Fi serving cell. The SIM label text and colour are set in both branches from
     * the serving cell data.
     */
    public View renderServingCell(int appWidgetId, ServingCellData servingCellData, int gaugeSize) {
        MyGauge toRender = createGauge(appWidgetId);
        // Greys out when Wi-Fi is absent or not connected, or when either location permission is
        // missing. Unlike the SIM path, no range is set here, so the gauge keeps whatever range it
        // already had.
        if (servingCellData.wifi == null
                || !servingCellData.wifi.connected
                || !permissionChecker.getFineLocationPermission(context.getApplicationContext())
                || !permissionChecker.getBackgroundLocationPermission(context.getApplicationContext())
        ) {
            AppConstants.setSignalIcon(0, signalImage);
            nwTypeText.setText(CellInfoUtils.colorSpan(noConnectionMessage, Color.GRAY));
            simText.setText(servingCellData.label);
            simText.setTextColor(context.getResources().getColor(servingCellData.colorRes));
            toRender.setValues(-1000);
            toRender.update(null, "-", null, false);
            toRender.disable();
        } else {
            AppConstants.setSignalIcon(servingCellData.wifi.level, signalImage);
            SpannableString wifiLabel;
            if (servingCellData.wifi.ssid != null) {
                // An SSID longer than the limit keeps limit minus 1 characters plus "..". For
                // example, a limit of 8 turns "HomeNetwork5G" into "HomeNet..". A limit of 0 makes
                // substring throw.
                if (servingCellData.wifi.ssid.length() > servingCellData.ssidMaxLength)
                    wifiLabel = CellInfoUtils.colorSpanByLevel(servingCellData.wifi.ssid.substring(0, servingCellData.ssidMaxLength - 1) + "..", servingCellData.wifi.level);
                else
                    wifiLabel = CellInfoUtils.colorSpanByLevel(servingCellData.wifi.ssid, servingCellData.wifi.level);
            } else
                wifiLabel = CellInfoUtils.colorSpanByLevel("--", servingCellData.wifi.level);
            nwTypeText.setText(wifiLabel);
            // The Wi-Fi scale runs from WifiNetworkInfo.minRssi up to 0, and the RSSI is placed on
            // it.
            toRender.setRange(WifiNetworkInfo.minRssi, 0);
            toRender.setValues(servingCellData.wifi.rssi);
            simText.setText(servingCellData.label);
            simText.setTextColor(context.getResources().getColor(servingCellData.colorRes));
            toRender.update(null, servingCellData.gaugeLabel, servingCellData.wifi, true);
            toRender.enable();
        }
        Bitmap bitmapToRender = captureBitmap(toRender, gaugeImage);
        gaugeImage.setImageBitmap(bitmapToRender);
        return rootView;
    }
}
