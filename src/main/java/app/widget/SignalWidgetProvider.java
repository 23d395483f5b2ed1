/*
 * Reacts to home-screen widget events by keeping the gauge widgets and the cell info workers in
 * step. Updates and option changes redraw gauges through WidgetManager, and an update also starts
 * the workers. A deletion removes the widgets, stops the workers and logs the removal to CleverTap
 * and Firebase Analytics.
 */
package app.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;

import com.clevertap.android.sdk.CleverTapAPI;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.monitor2.CellInfoManager;
import widget.WidgetManager;

public class SignalWidgetProvider extends AppWidgetProvider {
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // Only the widget whose options changed is redrawn, passed as a one-element id array.
        WidgetManager.getInstance(context).gaugeUpdater.update(context, new int[]{appWidgetId});
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        CellInfoManager manager = CellInfoManager.getInstance();
        WidgetManager.getInstance(context).removeWidgets(appWidgetIds);
        super.onDeleted(context, appWidgetIds);
        manager.stopWorkers(context);

        //Track removing widget on CleverTap.
        CleverTapAPI cleverTapDefaultInstance = CleverTapAPI.getDefaultInstance(context);
        FirebaseAnalytics logAnalyticsEvent = FirebaseAnalytics.getInstance(context);
        // Both services receive the same event name, and Firebase gets no extra parameters.
        cleverTapDefaultInstance.pushEvent("delete_widget");
        logAnalyticsEvent.logEvent("delete_widget", null);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        WidgetManager.getInstance(context).gaugeUpdater.update(context, appWidgetIds);
        CellInfoManager.getInstance().startWorkers(context, true);
    }
}
