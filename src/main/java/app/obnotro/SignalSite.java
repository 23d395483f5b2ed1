/*
 * Holds one cell site record parsed from a JSON object: identifiers, carrier, coordinates from a
 * nested location object, best recorded strength, network type and a date. TeldaRixFinder builds
 * one per entry of a response's sites array.
 */
package app.obnotro;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

public class SignalSite {

    String cellId;
    int mnc;
    int mcc;
    String carrierAbbr;
    int carrierId;
    String carrierName;
    double lat;
    double lon;
    double maxStrength;
    String networkType;
    Calendar date;

    public SignalSite(JSONObject json) {
        try {
            cellId = json.getString("cell_id");
            mnc = json.getInt("mnc");
            mcc = json.getInt("mcc");
            carrierAbbr = json.getString("carrier_abbr");
            carrierId = json.getInt("carrier_id");
            carrierName = json.getString("carrier_name");
            JSONObject loc = json.getJSONObject("location");
            lat = loc.getDouble("lat");
            lon = loc.getDouble("lon");
            maxStrength = json.getDouble("max_strength");
            networkType = json.getString("network_type");
            date = Calendar.getInstance();
            // The pattern is date-only, so the calendar holds midnight in the default time zone.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            date.setTime(format.parse(json.getString("date")));

        } catch (Exception e) {
            Log.w("TeldaRixSite", "Error: " + e.getMessage());
        }
    }
}
