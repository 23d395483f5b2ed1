package renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.RemoteViews;

import app.widget2.GaugeWidgetRenderer;
import app.widget3.GaugeWidget;

import com.melrotia.cellinfolite.R;

import widget.WidgetManager;

/**
 * Turns a gauge widget's configuration into the RemoteViews the home screen shows. The drawing is
 * GaugeWidgetRenderer's: it fills the off-screen gauge_widget_layout for SIM 1, SIM 2 or Wi-Fi from
 * the latest data WidgetManager holds; that layout is drawn into one bitmap, which the widget's
 * own layout shows (a home screen can't host the app's gauge view itself).
 */
public class WidgetRenderer {

    /** The gauge widgets are the 2x2 ones (WidgetProviderGauge2X2). */
    private static final int GAUGE_SIZE = 2;

    private final GaugeWidgetRenderer gaugeRenderer;

    public WidgetRenderer(Context context) {
        gaugeRenderer = new GaugeWidgetRenderer(context);
    }

    /**
     * Null for a gauge type it doesn't know, so the widget is left as it is.
     */
    public RemoteViews render(Context context, GaugeWidget widget) {
        WidgetManager widgetManager = WidgetManager.getInstance(context);
        View view;
        if ("widget_gauge_type_sim1".equals(widget.gaugeType)) {
            view = gaugeRenderer.renderSim(widget.widgetId, widgetManager.sim1Data, GAUGE_SIZE);
        } else if ("widget_gauge_type_sim2".equals(widget.gaugeType)) {
            view = gaugeRenderer.renderSim(widget.widgetId, widgetManager.sim2Data, GAUGE_SIZE);
        } else if ("widget_gauge_type_wifi".equals(widget.gaugeType)) {
            view = gaugeRenderer.renderServingCell(widget.widgetId, widgetManager.wifiData, GAUGE_SIZE);
        } else {
            return null;
        }
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.gauge_widget);
        remoteViews.setImageViewBitmap(R.id.gauge_widget_image, drawView(view));
        return remoteViews;
    }

    /**
     * The view is laid out at the size its scaled layout asks for, then drawn.
     */
    private static Bitmap drawView(View view) {
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(unspecified, unspecified);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
