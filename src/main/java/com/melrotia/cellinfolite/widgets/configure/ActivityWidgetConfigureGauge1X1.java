/*
 * Lets the user choose which signal a 1x1 gauge home-screen widget shows: SIM 1, SIM 2 or Wi-Fi.
 * onCreate reads the widget id from the launching intent and reuses any stored GaugeWidget for
 * that id. It then wires three image buttons to selectWidgetType, each with its own gauge type.
 * selectWidgetType saves the config with the chosen type and returns RESULT_OK with the id. It
 * then broadcasts an update action, redraws the gauge through the shared WidgetManager, starts the
 * monitoring workers and closes the activity.
 */
package com.melrotia.cellinfolite.widgets.configure;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import app.monitor2.CellInfoManager;

import app.widget3.GaugeWidget;

import com.melrotia.cellinfolite.R;

import app.chart.AnalyticsTracker;

import widget.WidgetManager;

public class ActivityWidgetConfigureGauge1X1 extends AppCompatActivity {

    private int widgetId;

    ImageView sim1Button;
    ImageView sim2Button;
    ImageView wifiButton;

    /**
     * Starts as a fresh GaugeWidget and is replaced in onCreate by the stored one when the widget
     * id is already known.
     */
    GaugeWidget config = new GaugeWidget();

    /**
     * Assigned in onCreate, and selectWidgetType depends on it for the redraw, so it must be set
     * before any button is clicked.
     */
    WidgetManager widgetStore;

    private AnalyticsTracker analytics;

    public void selectWidgetType(String type) {
        // Starts from the invalid id so that stale state is never used; when the intent has no
        // extras, the whole body is skipped and the activity stays open.
        widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            widgetId = extras.getInt(
               AppWidgetManager.EXTRA_APPWIDGET_ID,
               AppWidgetManager.INVALID_APPWIDGET_ID);

            // Ends the activity before anything is saved or any result is set, so the host gets
            // the activity's default result.
            if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                finish();
                return;
            }

            config.gaugeType = type;
            // The config already holds the widget id assigned at the end of onCreate.
            WidgetManager.getInstance(this).addWidget(config);

            final AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(getBaseContext());

            AppWidgetProviderInfo info = mAppWidgetManager.getAppWidgetInfo(widgetId);
            Bundle options = mAppWidgetManager.getAppWidgetOptions(widgetId);

            Log.i("WidgetCreator", "Options = " + options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH)
                    + ", " + options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT));
            Log.i("WidgetCreator", "Info = " + info.minWidth + "," + info.minHeight
                    + info.minResizeWidth + "," + info.minResizeHeight);

            // RESULT_OK carrying the widget id tells the host that configuration succeeded and the
            // widget should be kept.
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            setResult(RESULT_OK, resultValue);

            // Ask the widget to refresh itself.
            Intent updateIntent = new Intent();
            updateIntent.setAction(getResources().getString(R.string.widget_update_action_default));
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            sendBroadcast(updateIntent);

            // Update widget
            widgetStore.gaugeUpdater.update(this, new int[] { widgetId });

            /* Make sure the monitoring is on. */
            CellInfoManager.getInstance().startWorkers(this, true);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        analytics = AnalyticsTracker.getInstance(this);

        if (Build.VERSION.SDK_INT >= 23) {
            int phoneCount = tm.getPhoneCount();
        }

        setContentView(R.layout.activity_configure_gauge_1x1_dual_sim);

        RelativeLayout rl = (RelativeLayout)findViewById(R.id.outside_container);
        widgetStore = WidgetManager.getInstance(this);

        getWindow().setBackgroundDrawableResource(R.color.transparent);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // With no extras, widgetId keeps whatever value it already had.
            widgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        /* Reuse the stored configuration if this widget already has one. */
        if (widgetStore.getWidgets().containsKey(widgetId)) {
            // The cast assumes any entry stored under this id is a GaugeWidget.
            config = (GaugeWidget)widgetStore.getWidgets().get(widgetId);
        }

        // Clicks can only arrive after onCreate returns, so config.widgetId is set by then even
        // though it is assigned after the listeners.
        sim1Button = (ImageView)findViewById(R.id.sim1);
        sim1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finish() inside selectWidgetType does not stop this method, so the analytics
                // event is still logged afterwards.
                selectWidgetType("widget_gauge_type_sim1");
                analytics.logEvent("add_sim1_widget", null);
            }
        });

        sim2Button = (ImageView)findViewById(R.id.sim2);
        sim2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectWidgetType("widget_gauge_type_sim2");
                analytics.logEvent("add_sim2_widget", null);
            }
        });

        wifiButton = (ImageView)findViewById(R.id.wifi);
        wifiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectWidgetType("widget_gauge_type_wifi");
                analytics.logEvent("add_wifi_widget", null);
            }
        });

        // Bind the configuration to this widget id.
        config.widgetId = widgetId;
    }
}
