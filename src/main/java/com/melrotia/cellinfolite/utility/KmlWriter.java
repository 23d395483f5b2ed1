/*
 * Serialises logged cell measurements and base-station records into one KML document written to a
 * caller-chosen content Uri. exportKml opens the Uri and writes the header and shared icon styles.
 * It then writes three folders: one point per measurement from measurementPlacemark, coloured line
 * segments between consecutive measurements from pathPlacemark, and one point per station from
 * btsPlacemark. Each placemark builder returns a self-contained string fragment. Its styleUrl
 * refers by id to a Style declared earlier in the same document, so the style ids written by
 * exportKml and the icon-name arrays in the builders must stay in step.
 */
package com.melrotia.cellinfolite.utility;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Locale;

import app.cellinfo.CellInfoUtils;
import app.cellinfo.CellMeasurement;
import app.cellinfo.CellRecord;
import app.cellinfo.CellSignalInfo;
import app.monitor2.CellInfoManager;

public class KmlWriter {
    /**
     * Builds one KML Placemark string for a base-station record: an HTML description of its
     * identifiers plus a point at the record's location, ready to be placed inside a Folder.
     */
    public static String btsPlacemark(CellRecord record) {
        CellInfoManager.getInstance();
        new NotificationHelper();
        // The returned index selects from the two parallel nine-entry arrays below, so it must be
        // in 0–8 or the array lookups throw ArrayIndexOutOfBoundsException.
        int icon = NotificationHelper.getIconIndex(record.radioIndex, record.radioType, record.displayInfo);
        // Index n of kmlIcons names the Style id used for the placemark, and index n of kmlLabels
        // gives the generation label shown in its heading. Index 5, for example, gives style
        // bts_4g and label 4G.
        String[] kmlIcons = {"bts_qg", "bts_2g", "bts_2p5g", "bts_3g", "bts_3p5g", "bts_4g", "bts_4g_plus", "bts_5g_nsa", "bts_5g"};
        String[] kmlLabels = {"?G", "2G", "2.5G", "3G", "3.5G", "4G", "4G+", "5G NSA", "5G"};
        // Defaults used by GSM and unknown types. The second label/value pair stays null unless a
        // branch sets both, and that null is what suppresses the extra description line.
        String paramLabel = "LAC/CID: ";
        String param = "";
        String paramLabel2 = null;
        String param2 = null;
        // A null radioType makes this String switch throw NullPointerException.
        switch (record.radioType) {
            case "GSM":
                param = record.locationAreaCode + "/" + record.cellId;
                break;
            case "CDMA":
                param = record.locationAreaCode + "/" + record.cellId + "/" + record.psc;
                // CDMA reuses the area, cell and psc fields but shows them under the NID/BID/SID
                // label.
                paramLabel = "NID/BID/SID: ";
                break;
            case "UMTS":
                param = record.locationAreaCode + "/" + record.cellId + "/" + record.psc;
                param2 = record.enbrnc + "/" + record.lcid;
                paramLabel = "LAC/UCID/PSC: ";
                paramLabel2 = "RNC/CID: ";
                break;
            case "LTE":
            case "LTECDMA":
            case "5G(NSA)":
                param = record.locationAreaCode + "/" + record.cellId + "/" + record.psc;
                // The PCI is split into its two parts by dividing by three: a PCI of 301 gives
                // NID1 100 and NID2 1.
                param2 = record.enbrnc + "/" + record.lcid + "/" + ((int) Math.floor(record.psc / 3)) + "/" + ((record.psc % 3));
                paramLabel = "TAC/ECI/PCI: ";
                paramLabel2 = "eNB/LCID/NID1/NID2: ";
                break;
            case "5G(SA)":
                param = record.locationAreaCode + "/" + record.cellId + "/" + record.psc;
                param2 = record.elapsed + "/" + record.lcid + "/" + ((int) Math.floor(record.psc / 3)) + "/" + ((record.psc % 3));
                paramLabel = "TAC/ECI/PCI: ";
                paramLabel2 = "gNB/LCID/NID1/NID2: ";
                break;
            default:
                // Unrecognised types show only cell id and psc under the default LAC/CID label,
                // with no second line.
                param = record.cellId + "/" + record.psc;
        }
        String name = record.radio + ", (" + param + ")";
        String detail1 = "Technology: " + record.radio + " (" + kmlLabels[icon] + ")";
        String detail2a = "MCCMNC: " + record.toShortId();
        String detail2b = paramLabel + param;
        // When both parts are null this concatenation yields "nullnull", which is why it is only
        // emitted under the paramLabel2 check below.
        String detail2c = paramLabel2 + param2;
        String detail2d = "Timestamp: " + record.timeHuman;
        String result = "";
        // The fragment uses plain "\n" line endings, while exportKml separates its own elements
        // with "\r\n".
        result += "<Placemark>" + "\n";
        result += String.format("<name>%s</name>", name) + "\n";
        //desc
        result += "<description>" + "\n";
        // The description body is HTML, so it is wrapped in CDATA to keep its tags from being
        // parsed as KML elements.
        result += "<![CDATA[" + "\n";
        result += String.format("<h1>%s</h1>", detail1) + "\n";
        result += String.format("<p>%s</p>", detail2a) + "\n";
        result += String.format("<p>%s</p>", detail2b) + "\n";
        if (paramLabel2 != null) {
            result += String.format("<p>%s</p>", detail2c) + "\n";
        }
        result += String.format("<p>%s</p>", detail2d) + "\n";
        result += "]]>" + "\n";
        result += "</description>" + "\n";
        //style
        result += String.format("<styleUrl>#%s</styleUrl>", kmlIcons[icon]) + "\n";
        //point
        result += "<Point>" + "\n";
        // KML expects longitude before latitude. Locale.US forces a '.' decimal separator, so
        // latitude 52.1 and longitude 21.0 become "21.00000000,52.10000000" whatever the device
        // locale.
        result += String.format(Locale.US, "<coordinates>%.8f,%.8f</coordinates>", record.location.longitude, record.location.latitude) + "\n";
        result += "</Point>" + "\n";
        result += "</Placemark>" + "\n";
        return result;
    }

    /**
     * Builds one KML Placemark string for a single measurement: its identifiers, signal readings
     * and timestamp in the description, and a point at the measurement's own coordinates.
     */
    public static String measurementPlacemark(CellMeasurement meas) {
        CellInfoManager.getInstance();
        new NotificationHelper();
        // Unlike btsPlacemark, the index also takes carrier aggregation and the NSA flag into
        // account. It must still fall in 0–8 for the arrays below.
        int icon = NotificationHelper.mapNetworkType(meas.radioIndex, meas.radioType, meas.carrierAggregation, meas.is5gNsa);

        // These ids match the icon_* Style elements exportKml writes, which are separate from the
        // bts_* styles used for stations.
        String[] kmlIcons = {"icon_qg", "icon_2g", "icon_2p5g", "icon_3g", "icon_3p5g", "icon_4g", "icon_4gplus", "icon_5gnsa", "icon_5g"};
        String[] kmlLabels = {"?G", "2G", "2.5G", "3G", "3.5G", "4G", "4G+", "5G NSA", "5G"};

        String paramLabel = "LAC/CID: ";
        String param = "";
        String paramLabel2 = null;
        String param1 = null;
        String param2 = null;

        switch (meas.radioType) {
            case "GSM":
                param = meas.lac + "/" + meas.cellId;
                // GSM shows the raw dBm value next to the quality derived from it by
                // CellSignalInfo.dbmToQuality.
                param1 = "RSSI/RXLEV: " + meas.signal + "dBm / " + CellSignalInfo.dbmToQuality(meas.signal);
                break;
            case "CDMA":
                param = meas.lac + "/" + meas.cellId + "/" + meas.psc;
                // The stored bandwidth value is scaled by 0.1 for the EcIo column, so a stored -95
                // prints as "-9.5dB".
                param1 = "RSSI/EcIo/SNR: " + meas.signal + "dBm / " + String.format(Locale.US, "%.1f", meas.bandwidth * 0.1F) + "dB / " + meas.rssi;
                paramLabel = "NID/BID/SID: ";
                break;
            case "UMTS":
                param = meas.lac + "/" + meas.cellId + "/" + meas.psc;
                param2 = meas.rnc + "/" + meas.lcid;
                paramLabel = "LAC/UCID/PSC: ";
                param1 = "RSSI: " + meas.signal + "dBm";
                paramLabel2 = "RNC/CID: ";
                break;
            case "LTE":
            case "LTECDMA":
            case "5G(NSA)":
                param = meas.lac + "/" + meas.cellId + "/" + meas.psc;
                param2 = meas.rnc + "/" + meas.lcid + "/" + ((int) Math.floor(meas.psc / 3)) + "/" + ((meas.psc % 3));
                // For LTE-family types the rssi field is printed with one decimal under the RSSNR
                // heading, next to RSRP from signal and RSRQ from rsrq.
                param1 = "RSRP/RSRQ/RSSNR: " + meas.signal + "dBm / " + meas.rsrq + "dB / " + String.format(Locale.US, "%.1f", meas.rssi) + "dB";
                paramLabel = "TAC/ECI/PCI: ";
                paramLabel2 = "eNB/LCID/NID1/NID2: ";
                break;
            case "5G(SA)":
                param2 = meas.lastUpdate + "/" + meas.lcid + "/" + ((int) Math.floor(meas.psc / 3)) + "/" + ((meas.psc % 3));
                String.format(Locale.US, "%.1f", (float) meas.ta);
                paramLabel2 = "gNB/LCID/NID1/NID2: ";
                // keeps the generic LAC/CID label and cell/psc parameters
                param = meas.cellId + "/" + meas.psc;
                param1 = "RSSI: " + meas.signal + "dBm";
                break;
            default:
                param = meas.cellId + "/" + meas.psc;
                param1 = "RSSI: " + meas.signal + "dBm";
        }

        // The placemark name carries the signal strength, so points can be told apart in a list
        // without opening the description.
        String name = meas.radioName + ", " + meas.signal + "dBm (" + param + ")";
        String detail1 = "Connection: " + meas.radioName + " (" + kmlLabels[icon] + ")";
        String detail2a = "MCCMNC: " + meas.getOperatorCode();
        String detail2b = paramLabel + param;
        String detail2c = paramLabel2 + param2;
        // Every branch of the switch sets param1, so this line always holds a signal summary.
        String detail3a = param1;
        String detail3c = "Timestamp: " + meas.timeHuman;

        String result = "";
        result += "<Placemark>" + "\n";
        result += String.format("<name>%s</name>", name) + "\n";
        //desc
        result += "<description>" + "\n";
        result += "<![CDATA[" + "\n";
        result += String.format("<h1>%s</h1>", detail1) + "\n";
        result += String.format("<p>%s</p>", detail2a) + "\n";
        result += String.format("<p>%s</p>", detail2b) + "\n";
        if (paramLabel2 != null) {
            result += String.format("<p>%s</p>", detail2c) + "\n";
        }
        result += String.format("<p>%s</p>", detail3a) + "\n";
        result += String.format("<p>%s</p>", detail3c) + "\n";
        result += "]]>" + "\n";
        result += "</description>" + "\n";
        //style
        result += String.format("<styleUrl>#%s</styleUrl>", kmlIcons[icon]) + "\n";
        //point
        result += "<Point>" + "\n";
        result += String.format(Locale.US, "<coordinates>%.8f,%.8f</coordinates>", meas.longitude, meas.latitude) + "\n";
        result += "</Point>" + "\n";
        result += "</Placemark>" + "\n";
        return result;
    }

    /**
     * Builds one Placemark holding a two-point line from prev to curr, named after curr's radio,
     * signal, level and cell id, and drawn in the given colour and width.
     */
    public static String pathPlacemark(CellMeasurement prev, CellMeasurement curr, String color, int width) {
        String result = "";
        // Each %d needs an integral argument; a non-integral signal, sigl or cellId would make
        // String.format throw IllegalFormatConversionException.
        String name = String.format(Locale.US, "<name>%s, %ddBm (%d), %d</name>", curr.radioName, curr.signal, curr.sigl, curr.cellId);
        result += "<Placemark>" + "\n";
        result += name + "\n";
        result += "<LineString>" + "\n";
        // Both endpoints are written in longitude,latitude order with Locale.US so the decimal
        // separator is always '.'.
        result += String.format(Locale.US, "<coordinates>\n%.8f,%.8f\n%.8f,%.8f\n</coordinates>", prev.longitude, prev.latitude, curr.longitude, curr.latitude) + "\n";
        result += "</LineString>" + "\n";
        result += "<Style>" + "\n";
        result += "<LineStyle>" + "\n";
        // The colour string is written as given after a '#', so the caller controls both its digit
        // order and its length.
        result += String.format("<color>#%s</color>", color) + "\n";
        result += String.format(Locale.US, "<width>%d</width>", width) + "\n";
        result += "</LineStyle>" + "\n";
        result += "</Style>" + "\n";
        result += "</Placemark>" + "\n";
        return result;
    }

    /**
     * Writes the whole KML document to uri and returns true only if every write and close
     * succeeds. Any exception from opening, writing or closing is printed and turned into a false
     * result.
     */
    public static boolean exportKml(Context ctx, int interval, Uri uri, ArrayList<CellMeasurement> measurements, ArrayList<CellRecord> btsList, long id) {
        boolean res = false;
        ParcelFileDescriptor pfd = null;
        String sdkVer = String.valueOf(Build.VERSION.SDK_INT);
        String model = CellInfoUtils.getDeviceName().replace(" ", "_");

        try {
            // Mode "w" opens the target for writing through the content resolver, so the Uri may
            // come from a document picker and need not be a file path.
            pfd = ctx.getContentResolver().openFileDescriptor(uri, "w");
            FileDescriptor fd = pfd.getFileDescriptor();

            // The writer chain is FileOutputStream to buffer to OutputStreamWriter to
            // BufferedWriter. Android's default charset is UTF-8, which matches the encoding
            // stated in the XML declaration.
            FileOutputStream fos = new FileOutputStream(fd);
            OutputStream block = new BufferedOutputStream(fos);
            OutputStreamWriter osw = new OutputStreamWriter(block);
            BufferedWriter bw = new BufferedWriter(osw);

            // The header opens kml and Document; both stay open until the closing tags after the
            // last folder.
            bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                    "<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n" +
                    "<Document>\n" +
                    "<name>Network Cell Info app: KML Logs</name>\n" +
                    "<open>1</open>\n" +
                    "<description>KML Logs created using Network Cell Info app by appmaker.example</description>");
            bw.write("\r\n");

            // These station style ids must match the names in btsPlacemark's kmlIcons array,
            // because placemarks point at them by "#id".
            bw.write("<Style id=\"bts_4g_plus\">");
            bw.write("\r\n");
            bw.write("<IconStyle>");
            bw.write("\r\n");
            bw.write("<Icon>");
            bw.write("\r\n");
            bw.write("<href>http://maps.google.com/mapfiles/kml/paddle/blu-stars.png</href>");
            bw.write("\r\n");
            bw.write("</Icon>");
            bw.write("\r\n");
            bw.write("</IconStyle>");
            bw.write("\r\n");
            bw.write("</Style>");
            bw.write("\r\n");
            bw.write("<Style id=\"bts_4g\">");
            bw.write("\r\n");
            bw.write("<IconStyle>");
            bw.write("\r\n");
            bw.write("<Icon>");
            bw.write("\r\n");
            bw.write("<href>http://maps.google.com/mapfiles/kml/paddle/blu-diamond.png</href>");
            bw.write("\r\n");
            bw.write("</Icon>");
            bw.write("\r\n");
            bw.write("</IconStyle>");
            bw.write("\r\n");
            bw.write("</Style>");
            bw.write("\r\n");
            bw.write("<Style id=\"bts_3p5g\">");
            bw.write("\r\n");
            bw.write("<IconStyle>");
            bw.write("\r\n");
            bw.write("<Icon>");
            bw.write("\r\n");
            bw.write("<href>http://maps.google.com/mapfiles/kml/paddle/purple-diamond.png</href>");
            bw.write("\r\n");
            bw.write("</Icon>");
            bw.write("\r\n");
            bw.write("</IconStyle>");
            bw.write("\r\n");
            bw.write("</Style>");
            bw.write("\r\n");
            bw.write("<Style id=\"bts_3g\">");
            bw.write("\r\n");
            bw.write("<IconStyle>");
            bw.write("\r\n");
            bw.write("<Icon>");
            bw.write("\r\n");
            bw.write("<href>http://maps.google.com/mapfiles/kml/paddle/red-diamond.png</href>");
            bw.write("\r\n");
            bw.write("</Icon>");
            bw.write("\r\n");
            bw.write("</IconStyle>");
            bw.write("\r\n");
            bw.write("</Style>");
            bw.write("\r\n");
            bw.write("<Style id=\"bts_2p5g\">");
            bw.write("\r\n");
            bw.write("<IconStyle>");
            bw.write("\r\n");
            bw.write("<Icon>");
            bw.write("\r\n");
            bw.write("<href>http://maps.google.com/mapfiles/kml/paddle/grn-diamond.png</href>");
            bw.write("\r\n");
            bw.write("</Icon>");
            bw.write("\r\n");
            bw.write("</IconStyle>");
            bw.write("\r\n");
            bw.write("</Style>");
            bw.write("\r\n");
            bw.write("<Style id=\"bts_2g\">");
            bw.write("\r\n");
            bw.write("<IconStyle>");
            bw.write("\r\n");
            bw.write("<Icon>");
            bw.write("\r\n");
            bw.write("<href>http://maps.google.com/mapfiles/kml/paddle/pink-diamond.png</href>");
            bw.write("\r\n");
            bw.write("</Icon>");
            bw.write("\r\n");
            bw.write("</IconStyle>");
            bw.write("\r\n");
            bw.write("</Style>");
            bw.write("\r\n");
            bw.write("<Style id=\"bts_qg\">");
            bw.write("\r\n");
            bw.write("<IconStyle>");
            bw.write("\r\n");
            bw.write("<Icon>");
            bw.write("\r\n");
            bw.write("<href>http://maps.google.com/mapfiles/kml/paddle/wht-diamond.png</href>");
            bw.write("\r\n");
            bw.write("</Icon>");
            bw.write("\r\n");
            bw.write("</IconStyle>");
            bw.write("\r\n");
            bw.write("</Style>");
            bw.write("\r\n");

            // These ids correspond to measurementPlacemark's kmlIcons array and give measurement
            // points a different icon set from stations.
            bw.write("<Style id=\"icon_4gplus\">");
            bw.write("\r\n");
            bw.write("<IconStyle>");
            bw.write("\r\n");
            bw.write("<Icon>");
            bw.write("\r\n");
            bw.write("<href>http://labs.google.com/ridefinder/images/mm_20_black.png</href>");
            bw.write("\r\n");
            bw.write("</Icon>");
            bw.write("\r\n");
            bw.write("</IconStyle>");
            bw.write("\r\n");
            bw.write("</Style>");
            bw.write("\r\n");
            bw.write("<Style id=\"icon_4g\">");
            bw.write("\r\n");
            bw.write("<IconStyle>");
            bw.write("\r\n");
            bw.write("<Icon>");
            bw.write("\r\n");
            bw.write("<href>http://labs.google.com/ridefinder/images/mm_20_blue.png</href>");
            bw.write("\r\n");
            bw.write("</Icon>");
            bw.write("\r\n");
            bw.write("</IconStyle>");
            bw.write("\r\n");
            bw.write("</Style>");
            bw.write("\r\n");
            bw.write("<Style id=\"icon_3p5g\">");
            bw.write("\r\n");
            bw.write("<IconStyle>");
            bw.write("\r\n");
            bw.write("<Icon>");
            bw.write("\r\n");
            bw.write("<href>http://labs.google.com/ridefinder/images/mm_20_purple.png</href>");
            bw.write("\r\n");
            bw.write("</Icon>");
            bw.write("\r\n");
            bw.write("</IconStyle>");
            bw.write("\r\n");
            bw.write("</Style>");
            bw.write("\r\n");
            bw.write("<Style id=\"icon_3g\">");
            bw.write("\r\n");
            bw.write("<IconStyle>");
            bw.write("\r\n");
            bw.write("<Icon>");
            bw.write("\r\n");
            bw.write("<href>http://labs.google.com/ridefinder/images/mm_20_red.png</href>");
            bw.write("\r\n");
            bw.write("</Icon>");
            bw.write("\r\n");
            bw.write("</IconStyle>");
            bw.write("\r\n");
            bw.write("</Style>");
            bw.write("\r\n");
            bw.write("<Style id=\"icon_2p5g\">");
            bw.write("\r\n");
            bw.write("<IconStyle>");
            bw.write("\r\n");
            bw.write("<Icon>");
            bw.write("\r\n");
            bw.write("<href>http://labs.google.com/ridefinder/images/mm_20_green.png</href>");
            bw.write("\r\n");
            bw.write("</Icon>");
            bw.write("\r\n");
            bw.write("</IconStyle>");
            bw.write("\r\n");
            bw.write("</Style>");
            bw.write("\r\n");
            bw.write("<Style id=\"icon_2g\">");
            bw.write("\r\n");
            bw.write("<IconStyle>");
            bw.write("\r\n");
            bw.write("<Icon>");
            bw.write("\r\n");
            bw.write("<href>http://labs.google.com/ridefinder/images/mm_20_yellow.png</href>");
            bw.write("\r\n");
            bw.write("</Icon>");
            bw.write("\r\n");
            bw.write("</IconStyle>");
            bw.write("\r\n");
            bw.write("</Style>");
            bw.write("\r\n");
            bw.write("<Style id=\"icon_qg\">");
            bw.write("\r\n");
            bw.write("<IconStyle>");
            bw.write("\r\n");
            bw.write("<Icon>");
            bw.write("\r\n");
            bw.write("<href>http://labs.google.com/ridefinder/images/mm_20_gray.png</href>");
            bw.write("\r\n");
            bw.write("</Icon>");
            bw.write("\r\n");
            bw.write("</IconStyle>");
            bw.write("\r\n");
            bw.write("</Style>");
            bw.write("\r\n");

            bw.write("<Folder>");
            bw.write("\r\n");
            // Each folder name carries the same timestamp formatted from id, so the three folders
            // of one export can be matched up.
            bw.write(String.format(Locale.US, "<name>Meas %s</name>", CellInfoUtils.formatTimestamp(id, 3)));
            bw.write("\r\n");
            bw.write("<description>Measurements taken by Network Cell Info app</description>");
            bw.write("\r\n");

            // One point placemark per measurement, written in list order. An empty list gives an
            // empty folder.
            for (int i = 0; i < measurements.size(); i++) {
                bw.write(measurementPlacemark(measurements.get(i)));
            }
            bw.write("</Folder>");
            bw.write("\r\n");

            bw.write("<Folder>");
            bw.write("\r\n");
            bw.write(String.format(Locale.US, "<name>Paths %s</name>", CellInfoUtils.formatTimestamp(id, 3)));
            bw.write("\r\n");
            bw.write("<description>Paths between Measurements taken by Network Cell Info app</description>");
            bw.write("\r\n");
            // The loop starts at 1 so each segment joins measurement i-1 to i. For n measurements
            // that is at most n-1 segments, and fewer than two measurements give an empty folder.
            for (int i = 1; i < measurements.size(); i++) {
                // A segment is skipped when its end measurement has no location.
                if (!measurements.get(i).hasLocation) continue;
                // The colour comes from the end measurement's level.
                int argb = CellInfoUtils.getLevelColor(measurements.get(i).sigl);
                // Masking with 0x7fffffff clears the top bit of the alpha byte. For example,
                // 0xFF00FF00 becomes 0x7F00FF00 and is written as "7f00ff00".
                String color = Integer.toHexString(argb & 0x7fffffff);
                int width = 5;
                String line = pathPlacemark(measurements.get(i - 1), measurements.get(i), color, width);
                bw.write(line);
            }
            bw.write("</Folder>");
            bw.write("\r\n");

            bw.write("<Folder>");
            bw.write("\r\n");
            bw.write(String.format(Locale.US, "<name>BTS %s</name>", CellInfoUtils.formatTimestamp(id, 3)));
            bw.write("\r\n");
            bw.write("<description>Cell locations taken by Network Cell Info app (using MLS database)</description>");
            bw.write("\r\n");
            // Station placemarks are written in list order with no location check, unlike the path
            // loop.
            for (int i = 0; i < btsList.size(); i++) {
                bw.write(btsPlacemark(btsList.get(i)));
            }
            bw.write("</Folder>");
            bw.write("\r\n");

            // These closing tags match the kml and Document elements opened in the header, after
            // all three folders are closed.
            bw.write("</Document>");
            bw.write("\r\n");
            bw.write("</kml>");
            bw.write("\r\n");

            // Flushing and closing the BufferedWriter pushes buffered text down the whole chain.
            // The later closes act on streams the writer chain has already closed.
            bw.flush();
            bw.close();
            osw.close();
            block.close();
            fos.close();
            // This is reached only after every write and close above has succeeded.
            res = true;
        } catch (Exception ex) {
            // Any failure in opening, writing or closing lands here, and the method reports false.
            ex.printStackTrace();
            res = false;
        } finally {
            // The descriptor is closed whether or not writing succeeded. A failure while closing
            // it turns an otherwise successful export into false.
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    res = false;
                }
            }
        }
        // The result is true only if both the try block and the descriptor close completed without
        // an exception.
        return res;
    }
}
