/*
 * Holds one mobile cell's identity, signal values and, once resolved, its location and accuracy,
 * all as public fields that callers read and write directly. A record is built empty, copied from
 * another record, or filled from a live CellSignalInfo entry. From there it is saved and restored
 * through toJsonObject and fromJson, turned into a geolocation request body by toRequestJson, and
 * rendered as text by toText. writeLog and toCsvLine write lists of records to a document. The
 * output methods other than toRequestJson, and toText types 0 and 10, read location, so it must be
 * set before they are called.
 */
package app.cellinfo;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.telephony.TelephonyDisplayInfo;

import com.google.android.gms.maps.model.LatLng;
import com.melrotia.cellinfolite.R;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CellRecord {

	/**
	 * Network type index taken from CellSignalInfo.networkType; -1 after reset.
	 */
	public int radioIndex;
	public String radio;
	public String radioType;
	public String carrier;
	public int mobileCountryCode;
	public int mobileNetworkCode;
	public long cellId;
	public int locationAreaCode;
	/**
	 * For LTE and 5G(SA) this is the entry's sector id; for other radio types it is the plain cid.
	 */
	public long lcid;
	public int age;
	/**
	 * Holds the PCI when the source entry has one (not -1), otherwise the PSC; -1 means unset, and
	 * the CSV writers then leave the unit column empty.
	 */
	public int psc;
	/**
	 * eNB id for LTE, RNC id for every other radio type.
	 */
	public long enbrnc;
	public long elapsed;
	public int signalStrength;
	public int timingAdvance;
	
	public LatLng location; //cellLocation_Lat, cellLocation_Lng
	public int accuracy;

	/**
	 * Milliseconds, judging by toCsvLine dividing it by 1000 to get seconds; -1 when unset.
	 */
	public long timestamp;
	public String timeHuman;

	public boolean waitingResponse;
	/**
	 * Each constructor overwrites this; reset never touches it.
	 */
	public boolean valid = false;

	public TelephonyDisplayInfo displayInfo;

	/**
	 * reset(true) clears the located part as well, so a new empty record has a null location,
	 * accuracy -1, timestamp -1 and an empty timeHuman.
	 */
	public CellRecord(boolean validRecord) {
		super();
		reset(true);
		valid = validRecord;
	}

	/**
	 * Field-by-field copy. location is shared by reference, which is harmless because LatLng is
	 * immutable.
	 */
	public CellRecord(boolean validRecord, CellRecord item) {
		super();

		valid = validRecord;
		
		radioIndex = item.radioIndex;
		radio = item.radio;
		radioType = item.radioType;
		carrier = item.carrier;
		mobileCountryCode = item.mobileCountryCode;
		mobileNetworkCode = item.mobileNetworkCode;
		locationAreaCode = item.locationAreaCode;
		cellId = item.cellId;
		lcid = item.lcid;
		age = item.age;
		psc = item.psc;
		enbrnc = item.enbrnc;
		elapsed = item.elapsed;
		signalStrength = item.signalStrength;
		timingAdvance = item.timingAdvance;
		location = item.location;
		accuracy = item.accuracy;
		timestamp = item.timestamp;
		timeHuman =  item.timeHuman;
		waitingResponse =  item.waitingResponse;
	}

	public CellRecord(boolean validRecord, CellSignalInfo entry) {
		super();
		
		valid = validRecord;

		radioIndex = entry.networkType;
		radio = entry.displayName;
		radioType = entry.technology;
		carrier = entry.operatorName;
		mobileCountryCode = entry.mcc;
		mobileNetworkCode = entry.mnc;
		locationAreaCode = entry.summaryArea;
		cellId = entry.summaryCell;
		// Example: radioType "LTE" stores entry.sectorId, while "UMTS" stores entry.cid.
		lcid = (radioType.equals("LTE") || radioType.equals("5G(SA)")) ? entry.sectorId : entry.cid;
		age = 1;
		psc = entry.pci != -1 ? entry.pci : entry.psc;
		enbrnc = (radioType.equals("LTE")) ? entry.enbId : entry.rncId;
		elapsed = entry.lastSeen;

		signalStrength = -50;
		timingAdvance = -0;

		location = null;
		accuracy = -1;

		timestamp = -1;
		displayInfo = entry.displayInfo;
		timeHuman =  "";
		waitingResponse = false;
	}

	/**
	 * Sets every identity and signal field to -1 or null. With destroy false, location, accuracy,
	 * timestamp and timeHuman survive, so only the cell identity is wiped.
	 */
	public void reset(boolean destroy) {
		radioIndex = -1;
		radio = null;
		radioType = null;
		carrier = null;
		mobileCountryCode = -1;
		mobileNetworkCode = -1;
		locationAreaCode = -1;
		cellId = -1;
		lcid = -1;
		age = -1;
		psc = -1;
		enbrnc = -1;
		elapsed = -1;

		signalStrength = -1;
		timingAdvance = -1;
		if (destroy) {
			location = null;
			accuracy = -1;
			timestamp = -1;
			timeHuman = "";
		}
		waitingResponse = false;
	}

	/**
	 * Reads the keys written by toJsonObject with the same type. Type 0 also restores age,
	 * signalStrength, timingAdvance, accuracy, date and waitingResponse; other types set timestamp
	 * to -1, because their "date" is a formatted string. The first missing key or failed cast ends
	 * the parse and prints the stack trace, and fields already read keep their new values.
	 */
	public void fromJson(JSONObject jsonEntry, int type) {
		try {
			// carrier has its own try, so an absent carrier only nulls this field instead of
			// stopping the whole parse.
			try {
				carrier = (String) jsonEntry.get("carrier");
			} catch (Exception e) {
				carrier = null;
			}
			
			radioType = (String) jsonEntry.get("radioType");
			radioIndex = (Integer) jsonEntry.get("radio_i");
			radio = (String) jsonEntry.get("radio");

			mobileCountryCode = (Integer) jsonEntry.get("mobileCountryCode");
			mobileNetworkCode = (Integer) jsonEntry.get("mobileNetworkCode");

			locationAreaCode = (Integer) jsonEntry.get("locationAreaCode");
			// Read through Number because org.json may return an Integer or a Long depending on
			// the magnitude of the stored value.
			cellId = ((Number) jsonEntry.get("cellId")).longValue();
			lcid = ((Number) jsonEntry.get("lcid")).longValue();
			if (type == 0) age = (Integer) jsonEntry.get("age");
			psc = (Integer) jsonEntry.get("psc");

			enbrnc = (Integer) jsonEntry.get("enbrnc");

			if (type == 0) signalStrength = (Integer) jsonEntry.get("signalStrength");
			if (type == 0) timingAdvance = (Integer) jsonEntry.get("timingAdvance");

			location = new LatLng((Double)jsonEntry.get("cellLocation_Lat"), (Double)jsonEntry.get("cellLocation_Lng"));
			if (type == 0) accuracy = (Integer) jsonEntry.get("accuracy");
			if (type == 0)
				timestamp = (Long) jsonEntry.get("date");
			else 
				timestamp = -1;
			timeHuman =  (String) jsonEntry.get("time_human");
			if (type == 0) waitingResponse = (Boolean) jsonEntry.get("waitingResponse");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a key from the display name, area and cell id, and adds the psc only for LTE and
	 * UMTS. Example: radio "LTE", area 1234, cell 5678, psc 42 gives "LTE: 1234-5678-42"; the same
	 * values on GSM give "LTE: 1234-5678" style keys without the psc.
	 */
	public String getCellId() {
		String key = radio + ": " + locationAreaCode + "-" + cellId;
		if (radioType != null && (radioType.equals("LTE") || radioType.equals("UMTS"))) key += "-" + String.valueOf(psc);
		return key;
	}

	/**
	 * Seven decimals under Locale.US, so the decimal separator is always a dot. Accuracy is
	 * appended after " | " through CellInfoUtils.formatDistance with the given separator.
	 */
	public String formatCoordinates(int separator, boolean withAccuracy) {
		if (withAccuracy)
			return String.format(Locale.US, "%.7f", location.latitude) + ", " + 
				String.format(Locale.US, "%.7f", location.longitude) + " | " +
				CellInfoUtils.formatDistance(accuracy, separator);
		else
			return String.format(Locale.US, "%.7f", location.latitude) + ", " + 
				String.format(Locale.US, "%.7f", location.longitude);
	}

	/**
	 * selectedIcons 1 picks the regular icon set and any other value picks the light set. Both 5G
	 * types share the 4G icon, and unknown types fall back to the blue antenna. radioType must be
	 * non-null, because a switch on a null String throws.
	 */
	public BitmapDescriptor getSignalIcon(int selectedIcons) {
		if (selectedIcons == 1) {
			switch(radioType) {
				case "GSM":
					return BitmapDescriptorFactory.fromResource(R.drawable.ic_settings_antenna_2g_24dp);
				case "5G(NSA)":
					return BitmapDescriptorFactory.fromResource(R.drawable.ic_settings_antenna_4g_24dp);
				case "UMTS":
					return BitmapDescriptorFactory.fromResource(R.drawable.ic_settings_antenna_3g_24dp);
				case "LTE":
					return BitmapDescriptorFactory.fromResource(R.drawable.ic_settings_antenna_4g_24dp);
				case "CDMA":
					return BitmapDescriptorFactory.fromResource(R.drawable.ic_settings_antenna_3g_24dp);
				case "5G(SA)":
					return BitmapDescriptorFactory.fromResource(R.drawable.ic_settings_antenna_4g_24dp);
				default:
					return BitmapDescriptorFactory.fromResource(R.drawable.ic_settings_antenna_blue_24dp);
			}
		} else {
			switch(radioType) {
				case "GSM":
					return BitmapDescriptorFactory.fromResource(R.drawable.ic_settings_antenna_2g_light_24dp);
				case "5G(NSA)":
					return BitmapDescriptorFactory.fromResource(R.drawable.ic_settings_antenna_4g_light_24dp);
				case "UMTS":
					return BitmapDescriptorFactory.fromResource(R.drawable.ic_settings_antenna_3g_light_24dp);
				case "LTE":
					return BitmapDescriptorFactory.fromResource(R.drawable.ic_settings_antenna_4g_light_24dp);
				case "CDMA":
					return BitmapDescriptorFactory.fromResource(R.drawable.ic_settings_antenna_3g_light_24dp);
				case "5G(SA)":
					return BitmapDescriptorFactory.fromResource(R.drawable.ic_settings_antenna_4g_light_24dp);
				default:
					return BitmapDescriptorFactory.fromResource(R.drawable.ic_settings_antenna_blue_light_24dp);
			}
		}
	}

	public JSONObject toRequestJson(int type) {
		String radioTypeCopy = null;
		if (radioType != null) {
			// The request names UMTS "wcdma"; every type is lowercased, so "LTE" becomes "lte".
			radioTypeCopy = (radioType.equals("UMTS") ? "WCDMA" : radioType).toLowerCase();
		}

		JSONObject result = null;

		// Type 0 builds the body by string concatenation and then parses it. carrier goes through
		// String.valueOf and then quote, so a null carrier becomes the string "null". If parsing
		// fails, null is returned.
		if (type == 0) {
			String fields[] = {
				/*0*/"{\"homeMobileCountryCode\": ", ", \"homeMobileNetworkCode\": ", ", \"radioType\": ", ", \"carrier\": ", ", \"considerIp\": ", ", \"cellTowers\": ",
				/*6*/"[{\"cellId\": ", ", \"locationAreaCode\": ", ", \"mobileCountryCode\": ", ", \"mobileNetworkCode\": ", ", \"age\": ", ", \"signalStrength\": ", ", \"timingAdvance\": ", " }]\n",
				/*14*/"}"};
				
			String jsonString = fields[0] + mobileCountryCode + fields[1] + mobileNetworkCode + fields[2] + "\""+ radioTypeCopy + "\"" + fields[3] + JSONObject.quote(String.valueOf(carrier)) + fields[4] + "\"" + "true" + "\"" + 
				fields[5] + fields[6] + cellId + fields[7] + locationAreaCode + fields[8] + mobileCountryCode + fields[9] + mobileNetworkCode + fields[13] + fields[14];
			
			try {
				result = new JSONObject(jsonString);
			} catch (Exception e) { 
				// result stays null
			}
		} else {
			// Other types build the same top-level keys through the JSON API and add an empty
			// wifiAccessPoints array.
			result = new JSONObject();
			try {
				result.accumulate("homeMobileCountryCode", mobileCountryCode);
				result.accumulate("homeMobileNetworkCode", mobileNetworkCode);
				result.accumulate("radioType", radioTypeCopy);
				result.accumulate("carrier", carrier);
				result.accumulate("considerIp", true);
				JSONArray cellTowers = new JSONArray();
				JSONObject towerObj = new JSONObject();

				towerObj.accumulate("cellId", cellId);
				towerObj.accumulate("locationAreaCode", locationAreaCode);
				towerObj.accumulate("mobileCountryCode", mobileCountryCode);
				towerObj.accumulate("mobileNetworkCode", mobileNetworkCode);

				cellTowers.put(towerObj);
				result.accumulate("cellTowers", cellTowers);
				JSONArray wifiAccessPoints = new JSONArray();
				result.accumulate("wifiAccessPoints", wifiAccessPoints);
			} catch (Exception e) {
				// the partly built request is returned as it is
			}
		}

		return result;
    }
	
    /**
     * A null item, or a record without a radio type, never matches. Otherwise all six identity
     * fields must be equal, so the same cell reported with a different psc counts as a different
     * cell.
     */
    public boolean matches(CellMeasurement item) {
		if (item == null) return false;
		return (radioType != null && radioType.equals(item.radioType) &&
				mobileCountryCode == item.mcc &&
				mobileNetworkCode == item.mnc &&
				locationAreaCode == item.lac &&
				cellId == item.cellId &&
				psc == item.psc);
    }

    /**
     * Same six-field identity test as matches, against another record.
     */
    public boolean sameCell(CellRecord item) {
		if (item == null) return false;
		return (radioType != null && radioType.equals(item.radioType) &&
				mobileCountryCode == item.mobileCountryCode &&
				mobileNetworkCode == item.mobileNetworkCode &&
				locationAreaCode == item.locationAreaCode &&
				cellId == item.cellId &&
				psc == item.psc);
	}

	/**
	 * Type 0 writes every field, with date as raw milliseconds. Other types leave out age, signal,
	 * timing advance, accuracy and waitingResponse, and write date through
	 * formatTimestamp(timestamp, 1). A null location throws a NullPointerException, which the
	 * JSONException catch does not intercept.
	 */
	public JSONObject toJsonObject(int type) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("radioType", radioType);
			jsonObject.put("radio_i", radioIndex);
			jsonObject.put("radio", radio);
			jsonObject.put("carrier", carrier);

			jsonObject.put("mobileCountryCode", mobileCountryCode);
			jsonObject.put("mobileNetworkCode", mobileNetworkCode);

			jsonObject.put("locationAreaCode", locationAreaCode);
			jsonObject.put("cellId", cellId);
			jsonObject.put("lcid", lcid);
			if (type == 0) jsonObject.put("age", age);
			jsonObject.put("psc", psc);

			jsonObject.put("enbrnc", enbrnc);

			if (type == 0) jsonObject.put("signalStrength", signalStrength);
			if (type == 0) jsonObject.put("timingAdvance", timingAdvance);

			jsonObject.put("cellLocation_Lat", location.latitude);
			jsonObject.put("cellLocation_Lng", location.longitude);
			if (type == 0) jsonObject.put("accuracy", accuracy);
			if (type == 0) 
				jsonObject.put("date", timestamp);
			else
				jsonObject.put("date", CellInfoUtils.formatTimestamp(timestamp,1));
			jsonObject.put("time_human", timeHuman);
			if (type == 0) jsonObject.put("waitingResponse", waitingResponse);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return jsonObject;
	}

	/**
	 * Type 10 returns the type 1 request JSON, type 0 returns a hand-built JSON text with
	 * "fallbacks", types 1 and 2 return pipe-separated lines, and any other type returns null.
	 */
	public String toText(int type) {
		if (type == 10) {
			JSONObject jsonObj = toRequestJson(1);
			if (jsonObj != null) return jsonObj.toString();
			return null;
		}

		String fields[] = {
			/*0*/"{\"cellTowers\": ", "[{\"radioType\": \"", "\", \"mobileCountryCode\": ", ", \"mobileNetworkCode\": ", ", \"locationAreaCode\": ", ", \"cellId\": ",
			/*6*/", \"age\": ", ", \"psc\": ", ", \"signalStrength\": ", ", \"timingAdvance\": ", " }],\n" + "    \"fallbacks\": {\n" + "        \"lacf\": false,\n" + "        \"ipf\": false\n" + "    }}"},
			radioTypeCopy;
			
		if (radioType != null) radioTypeCopy = (radioType.equals("UMTS") ? "WCDMA" : radioType).toLowerCase();
		else radioTypeCopy = null;

		if (type == 0) {
			return fields[0] + fields[1] + radioTypeCopy + fields[2] + mobileCountryCode + 
				fields[3] + mobileNetworkCode + fields[4] + locationAreaCode + fields[5] + cellId + 
				fields[6] + age + fields[7] + psc + fields[8] + signalStrength + fields[9] + timingAdvance + fields[10];
		} else if (type == 1) {
			String mnc;
			// An MNC of 100 or more is printed at width 3; smaller values are zero-padded to two
			// digits. Example: MCC 310 with MNC 26 gives "31026", and with MNC 260 gives "310260".
			if (mobileNetworkCode >= 100)  mnc = String.format(Locale.US, "%3d", mobileNetworkCode); else mnc =  String.format(Locale.US, "%02d", mobileNetworkCode);

			return radio + " | " + String.format(Locale.US, "%03d", mobileCountryCode) + mnc + " | " + 
					locationAreaCode + " | " + cellId + " | " + String.format(Locale.US, "%3d", psc) + " | " + 
					String.format(Locale.US, "%.7f", location.latitude)+", "+ String.format(Locale.US, "%.7f", location.longitude) + " | " +
					CellInfoUtils.formatTimestamp(this.timestamp, 2);
		} else if (type == 2) {
			String mnc;
			// Same MNC rule as type 1; this line differs only by adding accuracy in metres before
			// the time.
			if (mobileNetworkCode >= 100)  mnc = String.format(Locale.US, "%3d", mobileNetworkCode); else mnc =  String.format(Locale.US, "%02d", mobileNetworkCode);

			return radio + " | " + String.format(Locale.US, "%03d", mobileCountryCode) + mnc + " | " + 
					locationAreaCode + " | " + cellId + " | " + String.format(Locale.US, "%3d", psc) + " | " + 
					String.format(Locale.US, "%.7f", location.latitude)+", "+ String.format(Locale.US, "%.7f", location.longitude) + " | " + accuracy + "m | "  +
					CellInfoUtils.formatTimestamp(this.timestamp, 2);
		} else {
			return null;
		}
	}
	
	/**
	 * Unlike toText, the MCC is not padded here. Example: MCC 262 with MNC 1 gives "26201".
	 */
	public String toShortId() {
		String mnc = (mobileNetworkCode < 100 ? 
				String.format(Locale.US, "%02d", mobileNetworkCode): 
				String.format(Locale.US, "%3d", mobileNetworkCode));
		return "" + mobileCountryCode + mnc;
	}

	/**
	 * Writes the located cells to the document in the log format type, in the order of the
	 * measurement formats (CellMeasurement.exportToUri): 1 CMWF, 2 CLF and 3 OpenCellID as CSV
	 * lines, 4 MLS as the "CellLocations" JSON, every other type as readable text lines
	 * (toText(2)). Cells without a location are left out. Lines end in CRLF; any exception
	 * returns false.
	 */
	public static boolean writeLog(Context context, int type, Uri oid, ArrayList<CellRecord> items) {
		try {
			// Opened in "w" mode on the content URI, so the document's previous content is not
			// kept.
			ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(oid, "w");
			BufferedWriter buff = new BufferedWriter(new OutputStreamWriter(
					new BufferedOutputStream(new FileOutputStream(pfd.getFileDescriptor()))));

			// Unlocated records are dropped before any layout is chosen, because every writer
			// below reads location.
			ArrayList<CellRecord> located = new ArrayList<>();
			for (CellRecord item : items)
				if (item.location != null) located.add(item);

			if (type == 4) {
				JSONObject json = CellInfoUtils.cellsToJson(located, 1);
				// Indented by four spaces. If cellsToJson returns null, the document is left empty
				// and the method still returns true.
				if (json != null) buff.write(json.toString(4));
			} else if (type == 1 || type == 2 || type == 3) {
				if (type == 1) buff.write("radiotype,radio,mcc,mnc,area,cellid,unit,lat,lon,acc,time\r\n");
				else if (type == 2) buff.write("//mcc+mnc;cellid;lac;rnc;lat;lon;ratio;data;rfu\r\n");
				else buff.write("radio,mcc,net,area,cell,unit,lon,lat,range,samples,changeable,created,updated,averageSignal\r\n");
				for (CellRecord item : located) {
					buff.write(item.toCsvLine(type));
					buff.write("\r\n");
				}
			} else {
				for (CellRecord item : located) {
					buff.write(item.toText(2));
					buff.write("\r\n");
				}
			}

			// The writer is flushed and closed before the descriptor so that buffered text reaches
			// the file.
			buff.flush();
			buff.close();
			pfd.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * One CSV line of writeLog for the CMWF (1), CLF (2) and OpenCellID (3) layouts; location must
	 * be set. Locale.US keeps the decimal separator a dot.
	 */
	String toCsvLine(int type) {
		String lat = String.format(Locale.US, "%.7f", location.latitude);
		String lon = String.format(Locale.US, "%.7f", location.longitude);
		// CLF fields are separated by semicolons. Example: cell id 1,310,730 = 20 * 65536 + 10
		// gives RNC 20 on UMTS; other radio types write 0.
		if (type == 2) {
			// as CellMeasurement's CLF line: the UMTS RNC is the cell id past its low 16 bits
			return toShortId() + ";" + cellId + ";" + locationAreaCode + ";"
					+ ("UMTS".equals(radioType) ? String.valueOf((cellId & -65536L) >> 16) : "0")
					+ ";" + lat + ";" + lon + ";;;";
		} else if (type == 3) {
			// Example: a timestamp of 5,500 gives 5, and the same value fills both the created and
			// updated columns. Longitude comes before latitude in this layout.
			long seconds = timestamp / 1000;
			return radioType + "," + mobileCountryCode + "," + mobileNetworkCode + ","
					+ locationAreaCode + "," + cellId + "," + (psc == -1 ? "" : String.valueOf(psc)) + ","
					+ lon + "," + lat + "," + accuracy + ",1,1," + seconds + "," + seconds + ",";
		}
		// The CMWF line leaves the unit column empty for GSM or when psc is -1, and writes the raw
		// millisecond timestamp.
		return radioType + "," + radio + "," + mobileCountryCode + "," + mobileNetworkCode + ","
				+ locationAreaCode + "," + cellId + "," + ("GSM".equals(radioType) || psc == -1 ? "" : String.valueOf(psc)) + ","
				+ lat + "," + lon + "," + accuracy + "," + timestamp;
	}
}
