/*
 * Turns one serving-cell reading plus a location fix into an exportable measurement. It is either
 * built from a CellSignalInfo and a Location, or restored through the boolean constructor followed
 * by loadFromJson. toJson and loadFromJson use the same key names, so a saved list can be read
 * back field by field. exportToUri writes a list to a content Uri: formats 0 to 3 are text lines
 * from formatLine under the matching getHeader text, and format 4 is a JSON report from
 * toItemsJson, whose items come from toReportJson joining toPositionJson and toCellTowerJson.
 * pickColor, describe and toDisplayString turn the same fields into labels and colors.
 */
package app.cellinfo;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import androidx.core.content.ContextCompat;

import com.melrotia.cellinfolite.R;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.monitor2.CellInfoManager;

public class CellMeasurement {

    public String radioType;
    public int radioIndex;
    public String radioName;
    public int mcc;
    public int mnc;
    public int lac;
    public long cellId;
    public int psc;
    public long lcid;
    public long rnc;
    public long lastUpdate;
    public double latitude;
    public double longitude;
    public int signal;
    public float rssi;
    public int sigl;
    public int rsrq;
    public boolean carrierAggregation;
    public boolean is5gNsa;
    public int bandwidth;
    /**
     * Written in place of radioType or radioName whenever is5gNsa is set, in formatLine and
     * toCellTowerJson.
     */
    String nrLabel;

    private int simId;
    private String carrier;
    private int asu;
    private int siglExt;
    private int extra;
    private float accuracy;
    private float distance;
    private long timestamp;
    public String timeHuman;
    private float speed;
    private float bearing;
    private float altitude;
    private boolean fromFile;

    public CellLog.CellEntry entry;
    /**
     * Saved under the "connect" key. In format 0 export, a row with this set to false is preceded
     * by a blank line.
     */
    public boolean hasLocation;
    private int dataCode;

    public int sid, nid, bid, ta, ecgi;
    private int cqi, dlBand, ulBand;

    /**
     * cLog and loc must be non-null, and cLog.technology must be non-null because equals and switch
     * are called on it. hasLocation depends on alternateLoc, but coordinates always come from loc.
     */
    public CellMeasurement(boolean fromFile, CellSignalInfo cLog, CellSignalInfo prevCLog, Location loc, Location alternateLoc, float networkSpeed, float distance) {
        //this where the attributes are loaded
        nrLabel = "5G (NSA)";
        this.fromFile = fromFile;
        this.pending = false;
        this.entry = null;

        // basic properties
        this.simId = cLog.simSlot + 1;
        radioType = cLog.technology;
        radioIndex = cLog.networkType;
        radioName = cLog.displayName;
        carrier = cLog.operatorName;
        mcc = cLog.mcc;
        mnc = cLog.mnc;
        lac = cLog.summaryArea;
        cellId = cLog.summaryCell;
        // LTE and 5G(SA) readings take sectorId as the local cell id; all other types take cid.
        lcid = radioType.equals("LTE") || radioType.equals("5G(SA)") ? cLog.sectorId : cLog.cid;
        // A pci of -1 counts as absent and falls back to psc.
        psc = cLog.pci != -1 ? cLog.pci : cLog.psc;
        // Only LTE takes enbId here; every other type, 5G(SA) included, takes rncId.
        rnc = radioType.equals("LTE") ? cLog.enbId : cLog.rncId;
        lastUpdate = cLog.lastSeen;
        carrierAggregation = CellInfoManager.isNrOverride(cLog.displayInfo);
        // is5gNsa is true only when both isNrOverride and isNrNetwork hold for displayInfo, while
        // carrierAggregation is true whenever isNrOverride alone holds.
        is5gNsa = !CellInfoManager.isNrOverride(cLog.displayInfo) ? false : CellInfoManager.isNrNetwork(cLog.displayInfo);

        // location properties
        latitude = loc.getLatitude();
        longitude = loc.getLongitude();

        // signal properties
        asu = cLog.asu;
        signal = cLog.signalDbm;
        extra = cLog.extra;

        // Rounds accuracy to one decimal: 12.34 becomes Math.round(123.4) = 123, then 12.3.
        accuracy = Math.round(loc.getAccuracy() * 10) / 10f;
        this.distance = distance;
        timestamp = loc.getTime();
        // Keeps a readable copy of the fix time in formatTimestamp style 3, which toJson saves
        // next to the raw milliseconds.
        timeHuman = CellInfoUtils.formatTimestamp(timestamp, 3);
        speed = loc.getSpeed();
        // A fix that reports a speed of 0 falls back to the networkSpeed argument when that value
        // is non-zero.
        if (speed == 0 && networkSpeed != 0)
            speed = networkSpeed;
        bearing = loc.getBearing();

        // Applies the same one-decimal rounding as accuracy, but in double: 123.456 becomes 1235 /
        // 10 = 123.5.
        altitude = Math.round(loc.getAltitude() * 10.0) / 10.0f;
        sigl = cLog.level;

        // siglExt is set to 6 for strong signals. CDMA counts as strong from -65 up, and LTE,
        // UMTS, LTECDMA and GSM from -70 up; for example, LTE at -75 keeps sigl while LTE at -70
        // gives 6. Any other type copies sigl.
        switch (radioType) {
            case "CDMA":
                siglExt = signal < -65 ? sigl : 6;
                break;
            case "LTE":
            case "UMTS":
            case "LTECDMA":
                siglExt = signal < -70 ? sigl : 6;
                break;
            case "GSM":
                siglExt = signal < -70 ? sigl : 6;
                break;
            default:
                siglExt = sigl;
                break;
        }

        rsrq = cLog.rsrq;

        // LTE uses lteRssi, scaled by 0.1 when lteRssiScaled is set, so -650 gives -65.0. All
        // other types use rssiDbm.
        rssi = radioType.equals("LTE") ? (cLog.lteRssiScaled ? 0.1f * cLog.lteRssi : cLog.lteRssi) : cLog.rssiDbm;
        dataCode = cLog.dataCode;

        sid = cLog.systemId;
        // nid is copied from extra, so both hold the same value.
        nid = extra;
        bid = cLog.baseStationId;
        ta = cLog.timingAdvance;
        ecgi = cLog.ecgi;
        dlBand = cLog.band;
        ulBand = cLog.ulBand;

        bandwidth = cLog.bandwidth;
        cqi = cLog.rssnr;

        this.hasLocation = alternateLoc != null;
    }

    /**
     * Pads the signal to width 4, so -85 becomes " -85", and prints coordinates with 7 decimals.
     * Locale.US keeps the decimal separator a dot whatever the device locale. Format 0 lines end
     * with this text.
     */
    public String formatMeasurement() {
        return String.format(Locale.US, "%4d", this.signal) +
                " | " +
                String.format(Locale.US, "%.7f", this.latitude) +
                ", " +
                String.format(Locale.US, "%.7f", this.longitude) +
                " | " +
                CellInfoUtils.formatTimestamp(this.timestamp, 2);
    }

    /**
     * Joins mcc and mnc without a separator, padding an mnc below 100 to two digits: mcc 310 with
     * mnc 5 gives "31005", and with mnc 260 gives "310260".
     */
    public String getOperatorCode() {
        return this.mcc + (this.mnc < 100 ? String.format(Locale.US, "%02d", this.mnc) : String.format(Locale.US, "%3d", this.mnc));
    }

    /**
     * Wraps each toJson result in a "Measurements" array. Any exception makes the whole result
     * null rather than a partial object.
     */
    public static JSONObject toMeasurementsJson(ArrayList<CellMeasurement> cellMeasurements, int version) {
        try {
            JSONArray items = new JSONArray();
            for (int i = 0; i < cellMeasurements.size(); i++)
                items.put(cellMeasurements.get(i).toJson(version));

            JSONObject root = new JSONObject();
            root.put("Measurements", items);

            return root;
        } catch (Exception ex) {

        }
        return null;
    }

    /**
     * Returns null for an empty list or when building fails; exportToUri then writes no report
     * body.
     */
    public static JSONObject toItemsJson(ArrayList<CellMeasurement> cellMeasurements, int version) {
        if (cellMeasurements.size() == 0)
            return null;

        try {
            JSONArray reports = new JSONArray();
            for (int i = 0; i < cellMeasurements.size(); i++) {
                reports.put(cellMeasurements.get(i).toReportJson(version));
            }
            if (reports.length() == 0)
                return null;

            JSONObject root = new JSONObject();
            root.put("items", reports);

            return root;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Appends "-psc" only for LTE and UMTS: radioName LTE, lac 1234, cellId 5678 and psc 101 give
     * "LTE: 1234-5678-101". A null radioType just drops the suffix.
     */
    public String describe() {
        String cellSpan = "";
        if (this.radioType != null) {
            if(this.radioType.equals("LTE") || this.radioType.equals("UMTS")){
                cellSpan = "-" + String.valueOf(this.psc);
            }else{
                cellSpan = "";
            }
        }
        return (this.radioName + ": " + this.lac + "-" + this.cellId + cellSpan);
    }

    /**
     * Mode 1 picks one palette: a color resource for GSM, blue for LTE and LTECDMA, and red for
     * CDMA and UMTS. Any other mode uses brighter hex colors, and unlisted types stay dark gray.
     * radioType must be non-null, because a switch on a null String throws NullPointerException.
     */
    public int pickColor(Context context, int appMode) {
        int color = Color.DKGRAY;
        if (appMode == 1) {
            switch (this.radioType) {
                case "GSM":
                    color = ContextCompat.getColor(context, R.color.color_green_2g);
                    break;
                case "LTE":
                case "LTECDMA":
                    color = Color.BLUE;
                    break;
                case "CDMA":
                case "UMTS":
                    color = Color.RED;
                    break;
                default:
                    break;
            }
        } else {
            switch (this.radioType) {
                case "GSM":
                    color = Color.parseColor("#4CFF00");
                    break;
                case "LTE":
                case "LTECDMA":
                    color = Color.parseColor("#00FFFF");
                    break;
                case "CDMA":
                case "UMTS":
                    color = Color.parseColor("#FF00DC");
                    break;
                default:
                    break;
            }
        }
        return color;
    }

    /**
     * With showSimId set, simId 1, radioName LTE, mcc 310, mnc 260, lac 1234, cellId 5678 and psc
     * 101 give "1: LTE | 310260 | 1234 | 5678 | 101". A psc of -1 drops the last column.
     */
    public String toDisplayString(boolean showSimId) {
        return (showSimId ? this.simId + ": " : "") + this.radioName + " | " + getOperatorCode() + " | " + String.valueOf(this.lac) + " | " + String.valueOf(this.cellId) + (this.psc != -1 ? " | " + String.format(Locale.US, "%d", this.psc) : "");
    }

    /**
     * Reads the keys that toJson writes. sim_id and carrier have their own try blocks, defaulting
     * to 1 and null when missing, so those two never stop the load.
     */
    public void loadFromJson(JSONObject json, int version) {
        //this where the attributes are loaded
        String key = "";
        try {
            key = "sim_id";
            this.simId = (int) json.get(key);
        } catch (Exception ex) {
            this.simId = 1;
        }
        try {
            key = "carrier";
            this.carrier = (String) json.get(key);
        } catch (Exception ex) {
            this.carrier = null;
        }
        // All other keys share one try block. The first missing or mistyped key logs the exception
        // and leaves that field and every later one at its prior value, and no error reaches the
        // caller. The (int) casts need the parsed value to be an Integer, while cellid, lcid and
        // enbrnc go through Number so that values parsed as Long also load.
        try {
            key = "radiotype";
            this.radioType = (String) json.get(key);
            key = "radio_i";
            this.radioIndex = (int) json.get(key);
            key = "radio";
            this.radioName = (String) json.get(key);
            key = "mcc";
            this.mcc = (int) json.get(key);
            key = "mnc";
            this.mnc = (int) json.get(key);
            key = "area";
            this.lac = (int) json.get(key);
            key = "cellid";
            this.cellId = ((Number) json.get(key)).longValue();
            key = "lcid";
            this.lcid = ((Number) json.get(key)).longValue();
            key = "unit";
            this.psc = (int) json.get(key);
            key = "enbrnc";
            this.rnc = ((Number) json.get(key)).longValue();
            key = "lat";
            this.latitude = (double) json.getDouble(key);
            key = "lon";
            this.longitude = (double) json.getDouble(key);
            key = "SIGL";
            this.sigl = (int) json.get(key);
            key = "SIGLext";
            this.siglExt = (int) json.get(key);
            key = "asu";
            this.asu = (int) json.get(key);
            key = "signal";
            this.signal = (int) json.get(key);
            key = "extra";
            this.extra = (int) json.get(key);
            key = "acc";
            this.accuracy = ((Number) json.get(key)).floatValue();
            key = "dis";
            this.distance = ((Number) json.get(key)).floatValue();
            key = "time";
            this.timestamp = (long) json.getLong(key);
            key = "time_human";
            this.timeHuman = (String) json.get(key);
            key = "speed";
            this.speed = ((Number) json.get(key)).floatValue();
            key = "bearing";
            this.bearing = ((Number) json.get(key)).floatValue();
            key = "isCarrierAggregation4G";
            this.carrierAggregation = (boolean) json.getBoolean(key);
            key = "is5GNSA";
            this.is5gNsa = (boolean) json.getBoolean(key);
            key = "alt";
            this.altitude = ((Number) json.get(key)).floatValue();
            key = "connect";
            this.hasLocation = (boolean) json.get(key);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds one report item from the fix time, the position object and a one-element cellTowers
     * array. Returns null if any step throws.
     */
    public JSONObject toReportJson(int version) {

        try {
            JSONObject root = new JSONObject();
            root.put("timestamp", timestamp);
            root.put("position", toPositionJson(0));

            JSONArray towers = new JSONArray();
            towers.put(toCellTowerJson(0));

            root.put("cellTowers", towers);
            return root;
        } catch (Exception ex) {
            return null;
        }
    }

    public JSONObject toCellTowerJson(int version) {
        try {
            // UMTS is renamed WCDMA and the result is lowercased, so "LTE" becomes "lte". When
            // is5gNsa is set, the next line writes nrLabel instead.
            String rat = radioType != null ? (radioType.equals("UMTS") ? "WCDMA" : radioType).toLowerCase() : null;
            JSONObject obj = new JSONObject();
            obj.put("radioType", is5gNsa ? nrLabel : rat);
            obj.put("mobileCountryCode", mcc);
            obj.put("mobileNetworkCode", mnc);
            obj.put("locationAreaCode", lac);
            obj.put("cellId", cellId);
            // The key is omitted when psc is -1, the value that marks it absent.
            if (psc != -1)
                obj.put("primaryScramblingCode", psc);
            obj.put("serving", 1);
            obj.put("signalStrength", signal);
            return obj;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private boolean pending;

    public JSONObject toPositionJson(int version) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("latitude", latitude);
            obj.put("longitude", longitude);
            // Math.round on the float products returns an int, so dividing by 10.0 leaves one
            // decimal: an accuracy of 12.34 gives 12.3. Speed keeps three decimals: 3.14159 gives
            // 3142 / 1000 = 3.142.
            obj.put("accuracy", Math.round(accuracy * 10) / 10.0);
            obj.put("altitude", Math.round(altitude * 10) / 10.0);
            obj.put("heading", bearing);
            obj.put("speed", (double) Math.round(speed * 1000) / 1000);
            obj.put("source", "gps");
            return obj;

        } catch (JSONException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Writes every field that loadFromJson reads, under the same keys. A null carrier makes
     * JSONObject.put drop the key, which loadFromJson handles by defaulting carrier to null. A NaN
     * or infinite number makes put throw, and the method then returns null.
     */
    public JSONObject toJson(int version) {
        try {
            //this is where the attributes are saved
            JSONObject obj = new JSONObject();
            obj.put("sim_id", this.simId);
            obj.put("radiotype", this.radioType);
            obj.put("radio_i", this.radioIndex);
            obj.put("radio", this.radioName);
            obj.put("carrier", this.carrier);
            obj.put("mcc", this.mcc);
            obj.put("mnc", this.mnc);
            obj.put("area", this.lac);
            obj.put("cellid", this.cellId);
            obj.put("lcid", this.lcid);
            obj.put("unit", this.psc);
            obj.put("enbrnc", this.rnc);
            obj.put("lat", this.latitude);
            obj.put("lon", this.longitude);
            obj.put("SIGL", this.sigl);
            obj.put("SIGLext", this.siglExt);
            obj.put("asu", this.asu);
            obj.put("signal", this.signal);
            obj.put("extra", this.extra);
            obj.put("acc", this.accuracy);
            obj.put("dis", this.distance);
            obj.put("time", this.timestamp);
            obj.put("time_human", this.timeHuman);
            obj.put("speed", this.speed);
            obj.put("bearing", this.bearing);
            obj.put("isCarrierAggregation4G", this.carrierAggregation);
            obj.put("is5GNSA", this.is5gNsa);
            obj.put("alt", this.altitude);
                obj.put("connect", this.hasLocation);
            return obj;
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Minimal setup for an object to be filled by loadFromJson. simId starts at 1, and nrLabel
     * gets the same label as in the full constructor.
     */
    public CellMeasurement(boolean fromLog) {
        this.fromFile = fromLog;
        this.simId = 1;
        this.nrLabel = "5G (NSA)";
        this.entry = null;
        this.pending = false;
    }

    /**
     * Opens the Uri for writing and writes the optional header line, then the rows in the given
     * format. Returns true only if every write and close completes. Any exception, including a
     * null descriptor from openFileDescriptor, is logged and gives false.
     */
    public static boolean exportToUri(Context context, int format, Uri uri, ArrayList<CellMeasurement> measurements) {

        // note and model fill the api and device columns of format 1. Spaces in the device name
        // become underscores, so "My Phone" is written as "My_Phone" and the value holds no
        // spaces.
        String note = String.valueOf(Build.VERSION.SDK_INT);
        String model = CellInfoUtils.getDeviceName().replace(" ", "_");
        try {
            ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "w");
            FileDescriptor fd = pfd.getFileDescriptor();

            FileOutputStream fileOutputStream = new FileOutputStream(fd);
            OutputStream outputStream = new BufferedOutputStream(fileOutputStream);
            OutputStreamWriter outputWriter = new OutputStreamWriter(outputStream);
            BufferedWriter buff = new BufferedWriter(outputWriter);

            // Formats 0 to 3 get a header; format 4 and any other value get none.
            if(getHeader(format) != null) {
                buff.write(getHeader(format));
                buff.write("\r\n");
            }

            if (format == 0) {
                for (int i = 0; i < measurements.size(); i++) {
                    // In format 0, a measurement with hasLocation false starts after a blank line,
                    // splitting the log into groups.
                    if (!measurements.get(i).hasLocation)
                    {   buff.write("\r\n");}
                    buff.write(measurements.get(i).formatLine(format, model, note));
                    buff.write("\r\n");
                }
            } else if (format == 4) {
                String report = null;
                try {
                    // The whole list becomes one JSON document indented by 4 spaces. If building
                    // it fails, an empty file is left and the method still returns true.
                    JSONObject json = toItemsJson(measurements, 0);
                    if (json != null)
                        report = json.toString(4);
                } catch (Exception ex) {

                }
                if (report != null) {
                    buff.write(report);
                }
            } else {
                // Formats 1 to 3 write one formatLine per measurement. An unknown format gets an
                // empty string per row, so only line breaks are written.
                for (int i = 0; i < measurements.size(); i++) {
                    buff.write(measurements.get(i).formatLine(format, model, note));
                    buff.write("\r\n");
                }
            }

            buff.flush();
            buff.close();
            outputWriter.close();
            outputStream.close();
            fileOutputStream.close();
            pfd.close();

        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Returns the header text for formats 0 to 3 and null for any other format. The column lists
     * of formats 1 to 3 must stay in step with the fields formatLine appends for the same format.
     */
    private static String getHeader(int format){

        String header = null;
        switch(format) {
            case 0:
                header = "Network Cell Info, support@vendor.example     \n--------------------------     \n\nLogs follow the below format (Lat, Lon are the Google Maps coordinates at the Time instant of the logged measurement):   \n\nFor network types: GSM, GPRS, EDGE:      \nNetwork Type | MCC+MNC | LAC | CID | RSSI [dBm] | Lat, Lon | Time      \n\nFor network types: UMTS, HSDPA, HSUPA, HSPA, HSPA+:      \nNetwork Type | MCC+MNC | LAC | UCID | PSC | RSSI [dBm] | Lat, Lon | Time      \n\nFor network types: LTE:      \nNetwork Type | MCC+MNC | TAC | ECI | PCI | RSRP [dBm] | Lat, Lon | Time         \n\nFor network types: CDMA, EVDO:      \nNetwork Type | MCC+MNC | NID | BID | SID | RSSI [dBm] | Lat, Lon | Time \n  \n ";
                break;
            case 1:
                header = "sim,radiotype,radio,mcc,mnc,area,cellid,unit,lat,lon,signal,extra,acc,time,speed,bearing,alt,api,device";
                break;
            case 2:
                header = "//mcc+mnc;cellid;lac;rnc;lat;lon;ratio;data;rfu";
                break;
            case 3:
                header = "mcc,mnc,lac,cellid,lat,lon,signal,measured_at,rating,speed,direction,act,ta,psc,tac,pci,sid,nid,bid";
                break;
        }

        return header;
    }

    /**
     * Builds one export row for formats 1 to 3, and for format 0 through toDisplayString and
     * formatMeasurement; any other format returns an empty string. Formats 1 to 3 call equals on
     * radioType, so it must be non-null.
     */
    public String formatLine(int format, String model, String deviceVersion) {

        StringBuilder builder = new StringBuilder();

        switch (format) {
            case 1:
                // Writes 19 comma-separated values in the order of the format 1 header, with no
                // trailing comma after device.
                builder.append(String.valueOf(this.simId) + ","); //sim
                builder.append((this.is5gNsa ? nrLabel :  this.radioType) + ","); //radiotype
                builder.append((this.is5gNsa ? nrLabel :  this.radioName) + ","); //radio
                builder.append(String.valueOf(this.mcc) + ","); //mcc
                builder.append(String.valueOf(this.mnc) + ","); //mnc
                builder.append(String.valueOf(this.lac) + ","); //area
                builder.append(String.valueOf(this.cellId) + ","); //cellid
                // GSM leaves unit empty; an extra of -1 is also written as an empty field.
                builder.append((this.radioType.equals("GSM") ? "" : String.valueOf(this.psc)) + ","); //unit
                builder.append(String.valueOf(this.latitude) + ","); //lat
                builder.append(String.valueOf(this.longitude) + ","); //lon
                builder.append(String.valueOf(this.signal) + ","); //signal
                builder.append((this.extra == -1 ? "" : String.valueOf(this.extra)) + ","); //extra
                builder.append(String.format(Locale.US, "%.1f,", this.accuracy)); //acc
                builder.append(String.valueOf(this.timestamp) + ","); //time
                builder.append(String.format(Locale.US, "%.1f,%.1f,%.1f,", this.speed, this.bearing, this.altitude)); //speed, bearing, alt
                builder.append(deviceVersion + ","); //api
                builder.append(model); //device
                break;
            case 2:
                builder.append(getOperatorCode());
                builder.append(";").append(this.cellId).append(";").append(this.lac).append(";");
                // UMTS writes the bits of cellId above the low 16 as the rnc: cellId 1310725 = 20
                // * 65536 + 5 gives 20. Other types write 0.
                builder.append((this.radioType.equals("UMTS") ? String.valueOf((this.cellId & -65536L) >> 16) : "0"));
                builder.append(";").append(String.valueOf(this.latitude));
                // After lon, three separators leave the ratio, data and rfu fields empty, which
                // gives the header's 9 fields.
                builder.append(";").append(String.valueOf(this.longitude)).append(";").append(";").append(";");
                break;
            case 0:
                return this.toDisplayString(false) + " | " + this.formatMeasurement();
            case 3:
                // Writes 19 values matching the format 3 header. Type-specific columns are filled
                // only for their type and left empty otherwise.
                builder.append(String.valueOf(this.mcc)).append(","); //mcc
                builder.append(String.valueOf(this.mnc)).append(","); //mnc
                builder.append(String.valueOf(this.lac)).append(",");  //lac
                builder.append(String.valueOf(this.cellId)).append(",");//cid
                builder.append(String.valueOf(this.latitude)).append(","); //lat
                builder.append(String.valueOf(this.longitude)).append(","); //lon
                builder.append(String.valueOf(this.signal)).append(",");//signal
                builder.append(String.valueOf(this.timestamp)).append(",");//timestamp
                builder.append(String.valueOf(this.accuracy)).append(",");//rating
                // speed is appended as a raw float, unlike the one-decimal values of format 1.
                builder.append((this.speed)).append(","); //speed
                builder.append(String.valueOf(this.bearing)).append(",");//bearing
                builder.append((this.is5gNsa ? nrLabel :  this.radioName)).append(",");//act
                builder.append((this.extra == -1 ? "" : String.valueOf(this.extra))).append(",");  //ta
                builder.append((this.radioType.equals("UMTS") ? String.valueOf(this.psc) : "")).append(",");  //psc
                // LTE reuses lac as tac and psc as pci, and CDMA reuses psc as sid, lac as nid and
                // cellId as bid.
                builder.append((this.radioType.equals("LTE") ? String.valueOf(this.lac) : "")).append(",");  //tac
                builder.append((this.radioType.equals("LTE") ? String.valueOf(this.psc) : "")).append(","); //pci
                builder.append((this.radioType.equals("CDMA") ? String.valueOf(this.psc) : "")).append(",");  //sid
                builder.append((this.radioType.equals("CDMA") ? String.valueOf(this.lac) : "")).append(",");  //nid
                builder.append((this.radioType.equals("CDMA") ? String.valueOf(this.cellId) : ""));  //bid
                break;
        }
        return builder.toString();
    }
}
