/*
 * A singleton that manages gauge home-screen widgets. Their registry is stored as a JSON array
 * under "widget_list" in SharedPreferences and loaded lazily into widgetMap the first time it is
 * needed. It subscribes to the default EventBus, and each cell or Wi-Fi update is stored and then
 * triggers WidgetUpdater for the widget ids whose gauge type matches. getRemoteViews builds a
 * widget's views through a renderer that is created on first use.
 */
package widget;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.widget.RemoteViews;

import app.cellinfo.NeighborCell;
import app.cellinfo.ServingCell;
import app.cellinfo.ServingCellData;
import app.widget2.WidgetUpdater;
import app.widget3.GaugeWidget;
import app.widget3.WidgetBase;

import com.melrotia.cellinfolite.R;
import com.melrotia.cellinfolite.app.Global1;

import receiver.ScreenReceiver;
import app.chart.AnalyticsTracker;
import renderer.WidgetRenderer;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WidgetManager {

    /**
     * This is set by the constructor, and getInstance creates it on the first call.
     */
    private static WidgetManager instance;
    public static String preferencesName = "WidgetConfigSettinsPreferences";
    /**
     * The map stays null until addWidget, getWidgets or removeWidgets first loads it from
     * preferences.
     */
    private HashMap<Integer, WidgetBase> widgetMap = null;
    int backgroundColor;
    int transparentColor;

    private Context context;
    Handler handler = new Handler();
    public WidgetRenderer renderer;
    public WidgetUpdater gaugeUpdater = null;
    public ServingCell sim1Data = null;
    public NeighborCell sim2Data = null;
    public ServingCellData wifiData = null;
    ScreenReceiver screenReceiver;

    public WidgetManager(Context context) throws Exception {
        // A second construction throws, so other code should go through getInstance.
        if (instance != null) {
            throw new Exception("This is a singleton.  Only one instance should be created.");
        }
        instance = this;

        this.context = context;
        backgroundColor = R.color.white;
        transparentColor = R.color.transparent;

        // These placeholder readings with "--" values stand until the first EventBus event
        // replaces them.
        sim1Data = new ServingCell(null, null, context.getResources().getString(R.string.sim1), "--", 10, R.color.color_yellow, true);
        sim2Data = new NeighborCell(null, null,context.getResources().getString(R.string.sim2), "--", 10, R.color.color_yellow, true);
        wifiData = new ServingCellData(null, context.getResources().getString(R.string.wifi), "--", 5, R.color.color_pink_light);

        IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenReceiver = new ScreenReceiver();
        context.registerReceiver(screenReceiver, screenStateFilter);

        gaugeUpdater = new WidgetUpdater();
        // Registration is what lets the @Subscribe methods below receive events.
        EventBus.getDefault().register(this);
        appWidgetManager = AppWidgetManager.getInstance(context);
    }

    AppWidgetManager appWidgetManager;

    /// <summary>
    /// Get the Singleton instance
    /// </summary>
    /// <param name="context">Required for the first call.</param>
    public static WidgetManager getInstance(Context context) {
        if (instance == null) {
            try {

                instance = new WidgetManager(context);
            } catch (Exception ex) {
                ex.printStackTrace();
                AnalyticsTracker.getInstance(context).logException(ex, null);
            }

        }
        return instance;
    }

    public void addWidget(WidgetBase newWidget) {
        if (widgetMap == null)
            widgetMap = loadWidgets();

        // A widget id that is already registered is ignored and nothing is saved.
        if (widgetMap.containsKey(newWidget.widgetId))
            return;

        // Only gauge widgets enter the map, but the save below runs either way.
        if (newWidget instanceof GaugeWidget) {

            widgetMap.put(newWidget.widgetId, newWidget);
        }

        saveWidgets(widgetMap);
    }


    public HashMap<Integer, WidgetBase> loadWidgets() {
        // Get the prefs
        SharedPreferences pref = context.getSharedPreferences(preferencesName, 0);
        // If nothing was ever saved this is null and the result is an empty map.
        String savedValue = pref.getString("widget_list", null);

        HashMap<Integer, WidgetBase> result = new HashMap<Integer, WidgetBase>();

        if (savedValue != null) {
            try {
                JSONArray jsonArray = new JSONArray(savedValue);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jobj = jsonArray.getJSONObject(i);
                    String widgetType = jobj.getString("widget_type");
                    // Entries of any other type are skipped and so drop out on the next save.
                    if (widgetType.equalsIgnoreCase("widget_type_gauge")) {
                        GaugeWidget graphWidget = new GaugeWidget(jobj);
                        result.put(graphWidget.widgetId, graphWidget);

                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                AnalyticsTracker.getInstance(Global1.instance).logException(e, null);
            }
        }
        return result;
    }

    public HashMap<Integer, WidgetBase> getWidgets() {
        if (widgetMap == null)
            widgetMap = loadWidgets();
        return widgetMap;
    }

    public ArrayList<Integer> getWidgetIdsByType(String gaugeTypeName) {
        ArrayList<Integer> ids = new ArrayList<Integer>();


        for (WidgetBase h : getWidgets().values()) {
            if (h instanceof GaugeWidget) {
                GaugeWidget gauge = (GaugeWidget)h;
                // The match is exact and case-sensitive, unlike the widget_type check used when
                // loading.
                if (gauge.gaugeType.equals(gaugeTypeName)) {
                    ids.add(gauge.widgetId);
                }
            }
        }
        return ids;
    }


    public RemoteViews getRemoteViews(int widgetId, Bundle newOptions) {
        WidgetBase widget;
        if (renderer == null)
            renderer = new WidgetRenderer(context);
        widget = getWidgets().get(widgetId);
        if (widget instanceof GaugeWidget) {
            return renderer.render(context, (GaugeWidget) widget);
        }
        // This returns null for an unknown id or a widget that is not a gauge.
        return null;
    }


    public boolean hasSimWidgets() {
        // SIM 1 and SIM 2 gauges are counted together, so one of either kind is enough.
        int simCount = getWidgetIdsByType("widget_gauge_type_sim2").size();
        simCount += getWidgetIdsByType("widget_gauge_type_sim1").size();
        return simCount >= 1;
    }

    public boolean hasWifiWidget() {
        int simCount = getWidgetIdsByType("widget_gauge_type_wifi").size();
        return simCount >= 1;
    }

    public void removeWidgets(int[] appWidgetIds) {
        if (widgetMap == null)
            widgetMap = loadWidgets();

        for (int i : appWidgetIds) {
            // Removing an id that is not registered does nothing, and the save still runs.
            widgetMap.remove(i);
        }

        saveWidgets(widgetMap);
    }


    public void saveWidgets(HashMap<Integer, WidgetBase> newWidgetMap) {
        SharedPreferences pref = context.getSharedPreferences(preferencesName, 0);
        SharedPreferences.Editor editor = pref.edit();
        // The whole list is rebuilt from the map each time and replaces the stored value; widgets
        // that are not gauges or that give null JSON are left out.
        JSONArray jsonArray = new JSONArray();
        for (WidgetBase h : newWidgetMap.values()) {
            if (h instanceof GaugeWidget) {
                GaugeWidget widget = (GaugeWidget) h;
                JSONObject json = widget.toJson();
                if (json != null) {
                    jsonArray.put(json);
                }
            }
        }

        editor.putString("widget_list", jsonArray.toString());
        // apply commits the change in memory at once and writes it to disk asynchronously.
        editor.apply();
    }

    public void refreshSim1() {

        ArrayList<Integer> ids = getWidgetIdsByType("widget_gauge_type_sim1");
        updateWidgets(ids);
    }

    public void refreshSim2() {

        ArrayList<Integer> ids = getWidgetIdsByType("widget_gauge_type_sim2");
        updateWidgets(ids);
    }


    public void updateWidgets(ArrayList<Integer> ids) {
        // With no matching widgets the updater is not called at all.
        if (ids.size() < 1)
            return;
        // The Integer list is copied into an int array because WidgetUpdater.update takes int ids.
        int[] idsInt = new int[ids.size()];

        for (int i = 0; i < ids.size(); i++) {
            idsInt[i] = ids.get(i);
        }
        gaugeUpdater.update(context, idsInt);
    }

    public void refreshWifi() {

        ArrayList<Integer> ids = getWidgetIdsByType("widget_gauge_type_wifi");
        updateWidgets(ids);
    }




    /**
     * ThreadMode.MAIN makes EventBus deliver on the main thread, and the new data is stored before
     * the SIM 1 gauges are refreshed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSim1Update(ServingCell sim1Data) {
        this.sim1Data = sim1Data;
        refreshSim1();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSim2Update(NeighborCell sim2Data) {
        this.sim2Data = sim2Data;
        refreshSim2();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWifiUpdate(ServingCellData sim2Data) {
        this.wifiData = sim2Data;
        refreshWifi();
    }

}
