package app.widget3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A gauge widget: the widget id and the gauge it shows, one of "widget_gauge_type_sim1",
 * "widget_gauge_type_sim2" and "widget_gauge_type_wifi". Stored as JSON in WidgetManager's list,
 * under "widget_type" "widget_type_gauge".
 */
public class GaugeWidget extends WidgetBase {

    public String gaugeType;

    public GaugeWidget() {
    }

    /** Reads back what toJson wrote. */
    public GaugeWidget(JSONObject json) throws JSONException {
        widgetId = json.getInt("widget_id");
        gaugeType = json.getString("gauge_type");
    }

    /** Null when the object can't be written, so the widget is left out of the stored list. */
    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("widget_type", "widget_type_gauge");
            json.put("widget_id", widgetId);
            json.put("gauge_type", gaugeType);
            return json;
        } catch (JSONException e) {
            return null;
        }
    }
}
