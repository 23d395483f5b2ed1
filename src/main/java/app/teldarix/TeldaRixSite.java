/*
 * Parses one site record of the service's JSON into package-private fields that the map manager
 * reads; "date" is parsed as yyyy-MM-dd. A missing key or bad value stops parsing at that point
 * and is only logged, so later fields keep their defaults, 0 or null. If only the date text fails,
 * date holds the current time.
 */
package app.teldarix;

import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

public class TeldaRixSite {
    /**
     * Signal strength in dB; a higher value counts as stronger for filtering and for the icons.
     */
    double maxStrength;
    String networkType;
    String cellId;
    int mnc;
    int mcc;
    String carrierAbbr;
    int carrierId;
    String carrierName;
    Calendar date;
    double lat;
    double lon;

    public TeldaRixSite(JSONObject obj) {

        try {
            cellId = obj.getString("cell_id");
            mnc = obj.getInt("mnc");
            mcc = obj.getInt("mcc");
            carrierAbbr = obj.getString("carrier_abbr");
            carrierId = obj.getInt("carrier_id");
            carrierName = obj.getString("carrier_name");
            JSONObject jLocation = obj.getJSONObject("location");
            lat = jLocation.getDouble("lat");
            lon = jLocation.getDouble("lon");
            maxStrength = obj.getDouble("max_strength");
            networkType = obj.getString("network_type");

            date = Calendar.getInstance();
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            date.setTime(format.parse(obj.getString("date")));
        } catch (Exception ex) {
            Log.w("TeldaRixSite", "Error: " + ex.getMessage());
        }
    }
}
