/*
 * Static helpers for a cell and network info screen, with no fields and so no shared state between
 * calls. The describe methods turn a CellSignalInfo or WifiNetworkInfo into fixed-size arrays of
 * label strings, with -1 and similar sentinels shown as "-". Other helpers map telephony states
 * and signal levels to names and colours and format power, distance, byte counts and times. The
 * rest do small I/O: asset text, an HTTP POST, files of lines and Bundles saved through a Parcel.
 * postRequest relies on writeString closing the request body before readStream reads the reply.
 */
package app.cellinfo;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.telephony.CellSignalStrength;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.widget.Button;

import com.google.android.gms.maps.model.LatLng;
import com.melrotia.cellinfolite.R;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no fields, so instances made through the public constructor carry no state; every member is
 * used statically.
 */
public class CellInfoUtils {

  public CellInfoUtils() {
	  
	 }
			  
  /**
   * Reads an asset whose name and charset come from string resources, then compares its first
   * seven characters with two other string resources joined end to end.
   */
  public static boolean checkReleaseFile(AssetManager assets, Resources res) {
	 boolean rev = false; 
	 String releaseFiling = "";
	 String releases = res.getString(R.string.releases); 
	 String dot = res.getString(R.string.utf8);
	 releaseFiling = readAssetText(assets, releases, dot);
	 // The asset must hold at least seven characters; a shorter text throws here, and a failed
	 // read gives null from readAssetText, which also throws here.
	 releaseFiling = releaseFiling.substring(0, 7);
	 if (releaseFiling.equals(res.getString(R.string.rel) + res.getString(R.string.ease))) rev = true;
	 return rev;
  }
				 
  /**
   * Reads a whole asset in the given charset and returns its lines joined by '\n', with no
   * trailing line break, or null if opening or reading throws IOException.
   */
  public static String readAssetText(AssetManager assets, String filename, String unicode) {

	BufferedReader reader = null;
	try {
	    StringBuilder builder = new StringBuilder();
	    InputStream bckstream = assets.open(filename);
	    reader = new BufferedReader(new InputStreamReader(bckstream, unicode));
	    String line;
	    boolean beginning = true;
	    // readLine strips "\n" and "\r\n" alike, so "a\r\nb\n" comes back as "a\nb".
	    while ((line = reader.readLine()) != null) {
	        if (beginning) {
	            beginning = false;
	        } else {
	            builder.append('\n');
	        }
	        builder.append(line);
	    }
	    return builder.toString();
	} catch (IOException e) {
	    return null;
	} finally {
	    if (reader != null) {
	        try {
	            reader.close();
	        } catch (IOException e) {
	        }
	    }
	}
  }

//------------CELL INFO formatters -------------------------------------

  public static String[] describeGsmCell(CellSignalInfo cell) {
   	// Fills four slots: 0 holds LAC, 2 holds CID, and slots 1 and 3 are empty strings so callers
   	// can index all four. A LAC of 0 or -1 and a CID of -1 both print as "-".
   	String[] gsm_strings = new String[4];
		String LAC = "LAC: " + ((cell.lac == -1 || cell.lac == 0) ? "-" : cell.lac);
		gsm_strings[0] = LAC;
		gsm_strings[1] = "";
		String cellg = "CID: " + ((cell.cid == -1L) ? "-" : cell.cid);
		gsm_strings[2] = cellg;
		String pscg = "";
		gsm_strings[3] = pscg;

	return gsm_strings;
 } 
	
  /**
   * Slot placement depends on networkType, the SIM_slot argument and the cell's own simSlot and
   * registered flag. RNC-CID goes into slot 1 only when the long cell id is known, so slot 1 is
   * otherwise left null.
   */
  public static String[] describeUmtsCell(CellSignalInfo cell, int networkType, int SIM_slot) {
   	String[] umts_strings = new String[4];
   	// In this branch the PSC goes into slot 2 and slot 3 is an empty string, except for a
   	// registered cell on simSlot 1, whose PSC goes into slot 3 and leaves slot 2 null.
   	if (networkType == 0) {
  		if (SIM_slot == 0) {
   			// Both -1 and AppConstants.UCID_UNAVAILABLE mean the long id is unknown; the
   			// non-short-circuit | evaluates both sides, which changes nothing for these plain
   			// comparisons.
   			if ((cell.longCid == -1L) | 
   			  (cell.longCid == AppConstants.UCID_UNAVAILABLE)) {
   				String LAC = "LAC-UCID: " + ((cell.lac == -1 || cell.lac == 0) ? "-" : cell.lac) + "-" + "-";
   				umts_strings[0] = LAC;
   			} else {
   				String LAC = "LAC-UCID: " + cell.lac + "-" + cell.longCid;
   				umts_strings[0] = LAC;
   				String CID = "RNC-CID: " + cell.rncId + "-" +cell.cid;
   				umts_strings[1] = CID;
   			}
   			String PSC = "PSC: " + ((cell.psc == -1) ? "-" : cell.psc);
   			umts_strings[2] = PSC;
   			String pscu0 = "";
			umts_strings[3] = pscu0;
  		} else if (cell.simSlot == 1 && cell.registered) {
   			if ((cell.longCid == -1L) | 
   			  (cell.longCid == AppConstants.UCID_UNAVAILABLE)) {
   				String LAC = "LAC-UCID: " + ((cell.lac == -1 || cell.lac == 0) ? "-" : cell.lac) + "-" + "-";
   				umts_strings[0] = LAC;
   			} else {
   				String LAC = "LAC-UCID: " + cell.lac + "-" + cell.longCid;
   				umts_strings[0] = LAC;
   				String CID = "RNC-CID: " + cell.rncId + "-" + cell.cid;
   				umts_strings[1] = CID;
   			}
   			String PSC = "PSC: " + ((cell.psc == -1) ? "-" : cell.psc);
   			umts_strings[3] = PSC;
   		} else {
   			String UCID;
   			if ((cell.longCid == -1L) | 
   			  (cell.longCid == AppConstants.UCID_UNAVAILABLE)) {
   				UCID = "UCID: " + "-";
   				umts_strings[0] = UCID;
   			} else {
   				UCID = "UCID: " + cell.longCid;
   				umts_strings[0] = UCID;
   				String CID = "RNC-CID: " + cell.rncId + "-" + cell.cid;
   				umts_strings[1] = CID;
   			}
   			String PSC = "PSC: " + ((cell.psc == -1) ? "-" : cell.psc);
   			umts_strings[2] = PSC;
			umts_strings[3] = "";
   		}
   	} else {
   		// && binds tighter than ||, so this reads SIM_slot != 0 && (simSlot != 1 || (!registered
   		// && SIM_slot != 2)). For example SIM_slot 1 with a registered simSlot 1 cell takes the
   		// LAC-UCID form below.
   		if (SIM_slot != 0 && (cell.simSlot != 1 || !cell.registered && SIM_slot != 2)) {
   			String UCID;
   			if ((cell.longCid == -1L) | 
   			  (cell.longCid == AppConstants.UCID_UNAVAILABLE)) {
   				UCID = "UCID: " + "-";
   				umts_strings[0] = UCID;
   			} else {
   				UCID = "UCID: " + cell.longCid;
   				umts_strings[0] = UCID;
   				String CID = "RNC-CID: " + cell.rncId + "-" + cell.cid;
   				umts_strings[1] = CID;
   			}
   		} else {
   			if ((cell.longCid == -1L) | 
   			  (cell.longCid == AppConstants.UCID_UNAVAILABLE)) {
   				String LAC = "LAC-UCID: " + ((cell.lac == -1 || cell.lac == 0) ? "-" : cell.lac) + "-" + "-";
   				umts_strings[0] = LAC;
   			} else {
   				String LAC = "LAC-UCID: " + cell.lac + "-" + cell.longCid;
   				umts_strings[0] = LAC;
   				String CID = "RNC-CID: " + cell.rncId + "-" + cell.cid;
   				umts_strings[1] = CID;
   			}
   		}
   		// For any networkType other than 0 the PSC always lands in slot 3, and slot 2 stays null.
   		String pscu00 = "PSC: " + ((cell.psc == -1) ? "-" : cell.psc);
   		umts_strings[3] = pscu00;
   	}
   	return umts_strings;
  }
    
  /**
   * With SIM_slots 0 and dispmode 0 every cell gets the full TAC-ECI form. With another dispmode
   * only registered cells get it, and unregistered ones show the bare ECI.
   */
  public static String[] describeLteCell(CellSignalInfo cell, int SIM_slots, int dispmode) {
	
	String[] lte_strings = new String[4];

   	if (SIM_slots == 0) {
   		if (dispmode == 0) {
   			String ECI_e = "TAC-ECI: " + ((cell.summaryArea == -1) ? "-" : cell.summaryArea) + "-" + ((cell.cid == -1L) ? "-" : cell.cid);
   			lte_strings[0] = ECI_e;
   			String LCID_e = "eNB-LCID: " + ((cell.enbId == -1L) ? "-" : cell.enbId) + "-" + ((cell.sectorId == -1L) ? "-" : cell.sectorId);
   			lte_strings[1] = LCID_e;
   		} else {
   			if (!cell.registered) {
   	   			String ECI_ST_e = "ECI: " + ((cell.cid == -1L) ? "-" : cell.cid); 
   	   			lte_strings[0] = ECI_ST_e;
   	   			// The whole eNB-LCID slot is an empty string when the cell id is unknown, rather
   	   			// than "eNB-LCID: --".
   	   			String LCID_ST_e= (cell.cid == -1L ? "" : "eNB-LCID: " + ((cell.enbId == -1L) ? "-" : cell.enbId) + "-" + ((cell.sectorId == -1L) ? "-" : cell.sectorId));
   	   			lte_strings[1] = LCID_ST_e;
   			} else {
   				String ECI_RG_e = "TAC-ECI: " + ((cell.summaryArea == -1) ? "-" : cell.summaryArea) + "-" + ((cell.cid == -1L) ? "-" : cell.cid);
   				lte_strings[0] = ECI_RG_e;
   				String LCID_RG_e = "eNB-LCID: " + ((cell.enbId == -1L) ? "-" : cell.enbId) + "-" + ((cell.sectorId == -1L) ? "-" : cell.sectorId);
   				lte_strings[1] = LCID_RG_e;
   			}
   		}
		int pci4 = cell.pci;
   		String PCI_e = "PCI: " + ((cell.pci == -1) ? "-" : pci4);
   		lte_strings[2] = PCI_e;
   		if (cell.simSlot == 0) {
   			// Splits the PCI into its integer quotient and remainder by 3; for example PCI 301
   			// gives "NID: 100-1". The NID appears only for cells on simSlot 0.
   			String PCI_e_n = (cell.pci == -1 ? "" : "NID: " + (int) Math.floor(pci4 /3) + "-" + pci4 % 3);
   			lte_strings[3] = PCI_e_n;
   		} else {
   			lte_strings[3] = "";
   		}
   	} else {
   		// The multi-SIM branch makes the same TAC-ECI or ECI choice as above.
   		if (dispmode != 0 && !cell.registered) {
   			String ECI = "ECI: " + ((cell.cid == -1L) ? "-" : cell.cid); 
   			lte_strings[0] = ECI;
   			String LCID = (cell.cid == -1L ? "" : "eNB-LCID: " + ((cell.enbId == -1L) ? "-" : cell.enbId) + "-" + ((cell.sectorId == -1L) ? "-" : cell.sectorId));
   			lte_strings[1] = LCID;
   		} else {
   			String ECI = "TAC-ECI: " + ((cell.summaryArea == -1) ? "-" : cell.summaryArea) + "-" + ((cell.cid == -1L) ? "-" : cell.cid);
   			lte_strings[0] = ECI;
   			String LCID = "eNB-LCID: " + ((cell.enbId == -1L) ? "-" : cell.enbId) + "-" + ((cell.sectorId == -1L) ? "-" : cell.sectorId);
   			lte_strings[1] = LCID;
   		}
   		int pci4 = cell.pci;
   		String PCI = "PCI: " + ((cell.pci == -1) ? "-" : pci4);
   		// The PCI goes into slot 3 here, so slot 2 of the array stays null.
   		lte_strings[3] = PCI;
   	}
   	return lte_strings;
  }

  /**
   * Builds the base-station labels. dispmode 0 shows SID and NID together, any other value shows
   * NID alone, and -1 coordinates or a -1 id print as "-".
   */
  public static String[] describeBaseStation(CellSignalInfo cell, int dispmode) {

	String[] bs_strings = new String[4];

   	if (dispmode == 0) {
   		// Unlike the other labels, this one has no space after the colon, and SID and NID are
   		// printed even when they are -1.
   		String SYS = "SID-NID:" + cell.systemId + "-" + cell.networkId;
   		bs_strings[0] = SYS;
   	} else {
   		String NID = "NID: " + cell.networkId;
   		bs_strings[0] = NID;
   	}
   	String BSLAT = "BS Lat/Lon: " + ((cell.baseLatitude == -1) ? "-" : cell.baseLatitude) + "/" + ((cell.baseLongitude == -1) ? "-" : cell.baseLongitude);
   	bs_strings[1] = BSLAT;
   	String BSID = "BID: " + ((cell.baseStationId == -1) ? "-" : cell.baseStationId);
   	bs_strings[2] = BSID;
   	String PSC = "";
   	bs_strings[3] = PSC;
   	return bs_strings;
  }

  /**
   * Returns a six-slot array in which only slots 0, 1 and 3 are set, and slots 2, 4 and 5 stay
   * null.
   */
  public static String[] describeNrCell(CellSignalInfo cell, int SIM_slots) {

	String[] nr_strings = new String[6];

	// Both branches build the same two strings, so SIM_slots does not change the output.
	if (SIM_slots == 0) {
   		String nrNCI = "nrNCI: " + ((cell.summaryCell == -1L) ? "-" : cell.summaryCell);
   		nr_strings[0] = nrNCI;
   		String nrTac = "nrTac: " + ((cell.summaryArea == -1) ? "-" : cell.summaryArea);
   		nr_strings[1] = nrTac; 
   	} else {
 		String nrNCI_s = "nrNCI: " + ((cell.summaryCell == -1L) ? "-" : cell.summaryCell);
   		nr_strings[0] = nrNCI_s;
   		String nrTac_s = "nrTac: " + ((cell.summaryArea == -1) ? "-" : cell.summaryArea);
   		nr_strings[1] = nrTac_s;
   	}

	int pci4 = cell.pci;
   	String nrPCI = "nrPCI: " + ((cell.pci == -1) ? "-" : pci4);
   	nr_strings[3] = nrPCI; 
   	return nr_strings;
  }

  /**
   * Converts the distance and then rounds it to a whole number with a unit suffix; for example 100
   * m with unit 1 becomes 328.084 and prints "328ft".
   */
  public static String formatDistance(float meters, int unit) {
		float value = (float) convertDistance(meters, unit);
		String unit_str;
		if (unit == 0) {
			unit_str = "m";
		} else {
			unit_str = "ft";
		}
		// Locale.US keeps the digits ASCII whatever the device locale is.
		String distance = String.format(Locale.US, "%.0f%s", value, unit_str);
		return distance;
	}

  // unit 0 keeps metres, any other unit converts to feet
  public static float convertDistance(float meters, int unit) {
		float distance;
		if (unit == 0) {
			distance = (float) (meters*1.0);
		} else {
			distance = (float) (meters*3.28084);
		}
		return distance;
	}

  /**
   * Fills only slots 0 and 1 of the four-slot array. Slot 0 holds the frequency, plus a bandwidth
   * label on API 23 and above, and slot 1 holds the security text.
   */
  public static String[] describeWifiFrequency(WifiNetworkInfo wifi_info) {
  	
	String[] wifi_strings = new String[4];

  	String band;
	if (Build.VERSION.SDK_INT >= 23) {
  		if( wifi_info.channelWidth != -1) {
  			band = "BW: " + WifiNetworkInfo.channelWidthLabel(wifi_info.channelWidth, true) + " | Freq: " + ((wifi_info.frequency != -1) ? wifi_info.frequency + " MHz" : "-");
   			wifi_strings[0] = band;
  		} else {
  			band = "BW: - | Freq: " + ((wifi_info.frequency != -1) ? wifi_info.frequency + " MHz" : "-");
   			wifi_strings[0] = band;
  		}
  	} else {
  		band = "Freq: " + ((wifi_info.frequency != -1) ? wifi_info.frequency + " MHz" : "-");
  		wifi_strings[0] = band;
  	}
  	// A null capabilities field shows "-"; otherwise the security field is printed, not the
  	// capabilities string.
  	if (wifi_info.capabilities == null) {
   		wifi_strings[1] = "Capab: -";
  	} else {
   		String str = "Capab: " + wifi_info.security;
   		wifi_strings[1] = str;
  	}
	return wifi_strings;
  }

//--------------------------------------------------------------------------
  
  public static String getDeviceName() { 
		// If the model name already begins with the manufacturer name, only the model is shown.
		// Otherwise the result is "Manufacturer model"; for example manufacturer "maker" with
		// model "M1" gives "Maker M1".
		String manufacturer = Build.MANUFACTURER; 
		String model = Build.MODEL; 
		// startsWith is case-sensitive, so a manufacturer in a different case than the model's
		// prefix is printed twice.
		if (model.startsWith(manufacturer)) {
			return capitalize(model); 
		} else  { 
			return capitalize(manufacturer) + " " + model; 
		} 
	} 

	/**
	 * Upper-cases only the first character and leaves the rest unchanged; null or empty input
	 * gives "".
	 */
	public static String capitalize(String s) {
		char first;
		if (s == null || s.length() == 0) return "";
		first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else if (s.length() == 1) { 
			return "" + Character.toUpperCase(first);
		} else { 
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

//--------------------------------------------------------------------------
  	
  public static boolean isNetworkConnected(ConnectivityManager conn_manager) {
	// Treats a null manager, or no active network, as not connected.
	if (conn_manager == null) return false;
	NetworkInfo networkInfo = conn_manager.getActiveNetworkInfo(); 
	return networkInfo != null && networkInfo.isConnected();
  }
  
  /**
   * Returns "WiFi" or "Mobile" for those two active network types, "OFF" when no network is
   * active, "?" if the query throws, and null both for a null manager and for any other active
   * type.
   */
  public static String getNetworkType(ConnectivityManager conn_manager) {
	String networkType = null;
		if (conn_manager != null) {
			NetworkInfo info;
			try {
				info = conn_manager.getActiveNetworkInfo();
			} catch (Exception e) { return "?"; }
			if (info != null) {
				int type = info.getType();
				if (type == ConnectivityManager.TYPE_WIFI) {
					networkType = "WiFi";
				} else if (type == ConnectivityManager.TYPE_MOBILE) {
					networkType = "Mobile";
				}
			} else {
				networkType = "OFF";
			}
		}
	return	networkType;
  }
  
  /**
   * Maps the five CellSignalStrength level constants to green, yellow, orange, red and grey; any
   * other value gets dark grey.
   */
  public static int getLevelColor(int level) {
	  int color;
	  switch (level) {
	  case CellSignalStrength.SIGNAL_STRENGTH_GREAT:
		  color = Color.rgb(0, 167, 0);
		  break;
	  case CellSignalStrength.SIGNAL_STRENGTH_GOOD:
		  color = Color.rgb(255, 255, 0);
		  break;
	  case CellSignalStrength.SIGNAL_STRENGTH_MODERATE:
		  color = Color.rgb(255, 155, 0);
		  break;
	  case CellSignalStrength.SIGNAL_STRENGTH_POOR:
		  color = Color.rgb(255, 0, 0);
		  break;
	  case CellSignalStrength.SIGNAL_STRENGTH_NONE_OR_UNKNOWN:
		  color = Color.rgb(136, 136, 136);
		  break;
	  default:
		  color = Color.DKGRAY;
	  }
	 return color;
  }
  
  /**
   * Colours the whole string with the level's colour; null text gives null.
   */
  public static SpannableString colorSpanByLevel(String strength, int level) {
		if (strength == null) return null;
		SpannableString sa = new SpannableString(strength);
		int color = getLevelColor(level);
		ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);
		// Flags 0 is passed, so the span carries no inclusive or exclusive flag bits.
		sa.setSpan(colorSpan, 0, strength.length(), 0);
		return sa;
  }

  public static SpannableString colorSpan(String strength, int color) {
		if (strength == null) return null;
		SpannableString sa = new SpannableString(strength);
		ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);
		sa.setSpan(colorSpan, 0, strength.length(), 0);
		return sa;
  }

  // Colours the text before and after the first occurrence of the upper-cased match
  public static SpannableString colorOutsideMatch(String match, String text, int color) {
		// The search uses the upper-cased match but the match's own length. For example match
		// "lte" in text "4G LTE+" is found at 3, so the spans cover 0–3 and 6–7 and "LTE" keeps
		// its default colour. Text without the match gets no spans at all.
		SpannableString sa = new SpannableString(text);
		if (text != null && match != null) {
			int index = text.indexOf(match.toUpperCase());
			if (index != -1) {
				sa.setSpan(new ForegroundColorSpan(color), 0, index, 0);
				sa.setSpan(new ForegroundColorSpan(color), index + match.length(), text.length(), 0);
			}
		}
		return sa;
  }

  public static String formatPower(int dBm) {
		// dBm to watts: 10^(dBm/10) mW is 10^(dBm/10 − 3) W.
		double power = Math.pow(10, dBm / 10.0 - 3);
		String pwr_str1;
		// Tries ever larger SI prefixes and takes the first whose scaled value is under 1000. For
		// example −100 dBm is 1e-13 W, which is 100000 aW, so it fails this test, and then 100 fW,
		// which prints "100.0fW".
		if (power * Math.pow(10, 18) < 1000) {
			pwr_str1 = String.format(Locale.US, "%.1f", power * Math.pow(10, 18)) + "aW";
			return pwr_str1;
		}
		if (power * Math.pow(10, 15) < 1000) {
			pwr_str1 = String.format(Locale.US, "%.1f", power * Math.pow(10, 15)) + "fW";
			return pwr_str1;
		}
		if (power * Math.pow(10, 12) < 1000) {
			pwr_str1 = String.format(Locale.US, "%.1f", power * Math.pow(10, 12)) + "pW";
			return pwr_str1;
		}
		if (power * Math.pow(10, 9) < 1000) {
			pwr_str1 = String.format(Locale.US, "%.1f", power * Math.pow(10, 9)) + "nW";
			return pwr_str1;
		}
		if (power * Math.pow(10, 6) < 1000) {
			pwr_str1 = String.format(Locale.US, "%.1f", power * Math.pow(10, 6)) + "\u03BCW"; //aka uW
			return pwr_str1;
		}
	    // Anything of 1 µW−scale 1000 or more falls through to milliwatts; 0 dBm prints "1.0mW".
	    pwr_str1 = String.format(Locale.US, "%.1f", power * Math.pow(10, 3)) + "mW";
		return pwr_str1; //aka mW
  }

  /**
   * Counts registered cells. It returns -1 for an empty list, so callers can tell an empty list
   * from a list with no registered cells.
   */
  public static int getVisibleCellCount(List<CellSignalInfo> cellList, boolean diffUNKNOWN) {
	int i = -1;        			
		if (cellList.size() > 0) {
			i = 0;
			// With diffUNKNOWN every cell in the list is checked.
			if (diffUNKNOWN) {
				for (CellSignalInfo cellul : cellList) {
					if (cellul.registered) i++;
				}
			} else {
				// only the first five cells are counted
				for (int n=0; n < cellList.size(); n++) {
					if (cellList.get(n).registered) i++;
					// The break runs after the check, so indices 0 to 4 are counted before the
					// loop stops.
					if (n>3) break;
				}
			}
		}
	return i;
  }
  
  /**
   * Fills the caller's MemoryInfo and formats total, available, threshold and the low-memory flag
   * on two lines. If anything throws, it returns whatever text had been built so far, possibly "".
   */
  public static String getRamInfo(ActivityManager actManager, ActivityManager.MemoryInfo memInfo ) {
	String ram_info = "";
	try {
		actManager.getMemoryInfo(memInfo);
		long totalMB = memInfo.totalMem;
		long avail = memInfo.availMem;
		long orgLowmem = memInfo.threshold;
		boolean lowmem = memInfo.lowMemory;
		ram_info = "RAM total: " +  formatBytes(totalMB) + "\n";
		ram_info += "RAM available/threshold/low: " +  formatBytes(avail) + " / " + formatBytes(orgLowmem) + " / " + String.valueOf(lowmem);
	} catch (Exception e) {
	}
	return ram_info; 
  }
  
  /**
   * Picks the largest binary unit whose value exceeds 1. For example 1536 bytes gives 1.5 KB,
   * rounded to "2 KB", while exactly 1024 bytes is not above 1 KB and prints "1024 B".
   */
  public static String formatBytes(long bytes) {
		double byteFactor = (double) bytes;
		double kByte = byteFactor / 1024.0;
		double mByte = byteFactor / (1024.0 * 1024);
		double gByte = byteFactor / (1024.0 * 1024 *1024);
		if (gByte > 1) {
			return String.format(Locale.US, "%.2f GB", gByte);
		} else 
			if (mByte > 1) {
				return String.format(Locale.US, "%.0f MB", mByte);
			} else 
				if (kByte > 1) {
					return String.format(Locale.US, "%.0f KB", kByte);
				}
	 return String.format(Locale.US, "%d B", bytes);
  }

  /**
   * Formats in the device's default time zone. Formats 0 to 4 select the patterns below, and any
   * other value gives the date alone.
   */
  public static String formatTimestamp (long millis, int displ_format) {
		if (displ_format == 0) {
			return formatDate(millis, "yyyyMMdd_HHmmss");
		}
		if (displ_format == 1) {
			return formatDate(millis, "yyyy-MM-dd, HH:mm:ss");
		}
		if (displ_format == 2) {
			return formatDate(millis, "HH:mm:ss");
		}
		if (displ_format == 3) {
			return formatDate(millis, "yyyy-MM-dd HH:mm:ss");
		}
		if (displ_format == 4) {
			return formatDate(millis, "yyyyMMddHHmmss");
		}
        return formatDate(millis, "yyyy-MM-dd");
  }

  /**
   * Like formatTimestamp but always in the Europe/Helsinki zone; here format 4 uses the same
   * pattern as format 1 and not the compact one.
   */
  public static String formatDateTz(long millis, int displ_format) {
		java.util.Date tzdate = new Date(millis);
		SimpleDateFormat df;
		if (displ_format == 0) {
			df = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
		} else
			if (displ_format == 1) {
				df = new SimpleDateFormat("yyyy-MM-dd, HH:mm:ss", Locale.US);
			} else
				if (displ_format == 2) {
					df = new SimpleDateFormat("HH:mm:ss", Locale.US);		
				} else
					if (displ_format == 3) {
						df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);		
					} else
						if (displ_format == 4) {
							df = new SimpleDateFormat("yyyy-MM-dd, HH:mm:ss", Locale.US);		
						} else {
							df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
						}
		TimeZone Helsinki;
		Helsinki = TimeZone.getTimeZone("Europe/Helsinki");
		df.setTimeZone(Helsinki);
		return df.format(tzdate);
	}

  /**
   * Same output as formatTimestamp format 4, in the default time zone.
   */
  public static String formatCompactDate(long millis) {
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Long.valueOf(millis));
  }

  /**
   * Builds a new SimpleDateFormat on each call, so no formatter instance is shared between
   * threads.
   */
  public static String formatDate(long millis, String pattern) {
		return new SimpleDateFormat(pattern, Locale.US).format(Long.valueOf(millis));
  }

  @SuppressWarnings("deprecation")
  public static void setButtonBackground(Button button, Drawable drawable, int API_lvl) {
    // setBackground exists from API 16 (JELLY_BEAN), so older levels use the deprecated setter.
    if(API_lvl < Build.VERSION_CODES.JELLY_BEAN)
         button.setBackgroundDrawable(drawable);
    else
         button.setBackground(drawable);
  }

  /**
   * Returns the timestamp stored in the APK zip for its classes.dex entry. It returns 0 if the
   * file cannot be opened, the entry is missing (getEntry gives null and the call throws) or
   * anything else fails.
   */
  public static long getApkTime(ApplicationInfo ai) {
		try {
			ZipFile zf = new ZipFile(ai.sourceDir);
			long time = zf.getEntry("classes.dex").getTime();
			zf.close();
			return time;
		} catch (Exception e) {
			return 0;
		}
	}

	// Marks, in red, old releases and releases whose API level does not match
	public static SpannableString getDeviceInfo() {
		String release_info = Build.VERSION.RELEASE;
		// Uses at most the first three characters of the release, so "7.1.2" is looked up as
		// "7.1".
		String release_prefix = release_info.length() >= 3 ? release_info.substring(0, 3) : release_info;
		int api_info = Build.VERSION.SDK_INT;
		boolean depr_lvl;
		switch (release_prefix) {
			case "8.1" : depr_lvl =  (api_info != Build.VERSION_CODES.O_MR1); break;
			case "8.0" : depr_lvl =  (api_info != Build.VERSION_CODES.O); break;
			case "7.1" : depr_lvl =  (api_info != Build.VERSION_CODES.N_MR1); break;
			case "7.0" : depr_lvl =  (api_info != Build.VERSION_CODES.N); break;
			case "6.0" : depr_lvl =  (api_info != Build.VERSION_CODES.M); break;
			case "5.1" : depr_lvl =  (api_info != Build.VERSION_CODES.LOLLIPOP_MR1); break;
			case "5.0" : depr_lvl =  (api_info != Build.VERSION_CODES.LOLLIPOP); break;
			case "4.4" :
			case "4.3" :
			case "4.2" :
			case "4.1" :
			case "4.0" :
			// Releases 3.2 through 4.4 are always flagged; each listed 5.x–8.x release is flagged
			// only when SDK_INT is not its matching API level.
			case "3.2" : depr_lvl =  true; break;
			// Only a release string that is exactly "9" matches here; releases the switch does not
			// list are never flagged.
			case "9"   : depr_lvl =  (api_info != Build.VERSION_CODES.P); break;
			default    : depr_lvl =  false; break;
		}
		
		// For example release "7.1.2" on API 25 gives "7.1.2 (API 25)", and a flagged one gets "
		// !" appended and is coloured red throughout.
		String release = release_info + " (API " + api_info + ")";
		if (depr_lvl) release = release + " !"; 
		SpannableString sa = new SpannableString(release);
		if (depr_lvl) sa.setSpan(new ForegroundColorSpan(Color.RED), 0, release.length(), 0);
		return sa;
	}
	
	public static long now () {
		return System.currentTimeMillis();
	}

	// Steps the value by 4, 2, 1 or 0.5 in the direction of delta's sign, depending on delta's magnitude
	public static double applyAdaptiveRadius(double radius, double delta) {
		// For example a delta of 15 adds 2, −25 subtracts 4, 5 adds 1, and −3 is not over 3, so it
		// subtracts 0.5. A delta of 0 has sign 0 and leaves the radius unchanged.
		double magnitude = abs(delta);
		float direction = sign((float) delta);
		double step;
		if (magnitude > 20) {
			step = direction * 4.0f;
		} else if (magnitude > 10) {
			step = direction * 2.0f;
		} else if (!(magnitude > 3)) {
			step = direction * 0.5;
		} else {
			step = direction * 1.0f;
		}
		return radius + step;
	}

	/**
	 * Returns 1, -1 or 0; NaN compares false both ways and so gives -1.
	 */
	static float sign(float value) {
		return value != 0.0f ? value > 0.0f ? 1.0f : -1.0f : 0.0f;
	}

	public static double abs(double value) {
		return value < 0.0 ? -value : value;
	}

	/**
	 * Maps the two gauge view ids to 1 and 2; any other id gives 0.
	 */
	public static int getGaugeIndex(int gaugeId) {
		int gindex = 0;
		switch (gaugeId) {
		case R.id.mygauge1: gindex = 1; break;
		case R.id.mygauge2: gindex = 2; break;
		}
		return gindex;
	}
	
	/**
	 * Wraps each record's toJsonObject(netType) in an array under "CellLocations". Any exception
	 * from a record or from JSON building makes the whole result null.
	 */
	public static JSONObject cellsToJson(ArrayList<CellRecord> log_cells, int netType) {
		JSONArray global_cells;
		JSONObject data_object = null;
	    try {
		  global_cells = new JSONArray();
		  for (int element = 0; element < log_cells.size(); element++) { 
			  global_cells.put((log_cells.get(element)).toJsonObject( netType));
		  }
		  data_object = new JSONObject();
		  data_object.put("CellLocations", global_cells);
		} catch(Exception e) {
		    return null;
		}
		return data_object;
	}
	
	/**
	 * The Location gets an empty provider name; only latitude and longitude are set.
	 */
	public static Location getLocation(LatLng latLng) {
		Location location = new Location("");
		location.setLatitude(latLng.latitude);
		location.setLongitude(latLng.longitude);
		return location;
	}

	/**
	 * Returns the distance in metres computed by Location.distanceTo, or -1 when either point is
	 * null.
	 */
	public static float distanceBetween(LatLng latLng1, LatLng latLng2) {
		if (latLng1 != null && latLng2 != null) {
			Location location1 = getLocation(latLng1);
			Location location2 = getLocation(latLng2);
			return location1.distanceTo(location2);
		}
		return -1;
	}

	/**
	 * Returns a new array in reverse order, for example {1,2,3} gives {3,2,1}; the input is left
	 * as it was.
	 */
	public static byte[] reverseBytes(byte[] bytes) {
		byte[] reverse = new byte[bytes.length];
		for (int i=0; i<bytes.length; i++) {
			reverse[i] = bytes[bytes.length-i-1];
		}
		return reverse;
	}
	
	/**
	 * Only null and the exact empty string count as missing, so a value of " " is returned as it
	 * is.
	 */
	public static String orDefault(String stringvalue, String defaultValue) {
		return (stringvalue == null || stringvalue.equals("")) ? defaultValue : stringvalue;
	}

	/**
	 * Operator name as shown: control characters dropped, runs of spaces collapsed and the ends
	 * trimmed. null stays null, so orDefault can replace it.
	 */
	public static String cleanName(String name) {
		if (name == null) {
			return null;
		}
		// Control characters, which include tab and newline, are removed before spaces collapse;
		// for example "A\tB" becomes "AB", not "A B".
		return name.replaceAll("\\p{Cntrl}", "").replaceAll("\\s+", " ").trim();
	}

	// Current local date and time, as formatTimestamp format 3 gives it
	public static String getCurrentDateTime() {
		return formatTimestamp(now(), 3);
	}

	public static String yesNo(boolean bool) {
		return bool ? "YES" : "NO";
	}

	/**
	 * Plain int addition, so a sum beyond Integer.MAX_VALUE wraps around to a negative value.
	 */
	public static int sumOfThree(int val1, int val2, int val3) {
		return val1 + val2 + val3;
	}

	/**
	 * Maps the TelephonyManager data states to labels; -2 marks the state as unavailable, and any
	 * other value reads as disconnected.
	 */
	public static String getDataStateName(int state) {
		switch (state) {
		case TelephonyManager.DATA_CONNECTED: return "Data CONNECTED";
		case TelephonyManager.DATA_DISCONNECTED: return "Data DISCONNECTED";
		case TelephonyManager.DATA_CONNECTING: return "Data connecting...";
		case TelephonyManager.DATA_SUSPENDED: return "Data suspended";
		case -2: return  "Data-State NOT AVAILABLE";
		}
		return "Data DISCONNECTED";
	}
	
	/**
	 * Maps ServiceState constants; -1 shows "N/A" and any unlisted value shows "Unknown".
	 */
	public static String getConnectionStateName(int state) {
		switch (state) {
		case ServiceState.STATE_EMERGENCY_ONLY :   return "Emergency-only";
		case ServiceState.STATE_IN_SERVICE: return "In-Service";
		case ServiceState.STATE_OUT_OF_SERVICE: return "Out-of-Service";
		case ServiceState.STATE_POWER_OFF: return "Power-OFF";
		case -1: return "N/A";
		}
		return "Unknown";
	}

	/**
	 * Takes TelephonyManager data-state constants; DATA_DISCONNECTED and any unlisted value fall
	 * through to "Disconnected".
	 */
	public static String getServiceStateName(int state) {
		switch (state) {
		case TelephonyManager.DATA_CONNECTED: return "CONNECTED";
		case TelephonyManager.DATA_CONNECTING: return "Connecting...";
		case TelephonyManager.DATA_SUSPENDED: return "Suspended";
		case -2: return  "N/A";
		}
		return "Disconnected";
	}
	
	/**
	 * Colours follow getDataStateName's cases: green, orange, red and grey for -2, with dark grey
	 * for the rest.
	 */
	public static int getDataStateColor(int state) {
		switch(state) {
		case TelephonyManager.DATA_CONNECTED:  return  Color.argb(255,76,255,0) ;
		case TelephonyManager.DATA_CONNECTING: return  Color.argb(255,255,106,0);
		case TelephonyManager.DATA_SUSPENDED:  return Color.RED;
		case -2: return Color.GRAY;
		}
		return Color.DKGRAY;
	}

	/**
	 * Power-off and unlisted states both get dark grey; -1 gets grey.
	 */
	public static int getServiceStateColor(int state) {
		switch (state) {
		case ServiceState.STATE_IN_SERVICE:     return Color.argb(255,76,255,0);
		case ServiceState.STATE_OUT_OF_SERVICE: return Color.RED;
		case ServiceState.STATE_EMERGENCY_ONLY: return Color.argb(255,255,106,0);
		case -1: return Color.GRAY;
		}
		return Color.DKGRAY;
	}
	
	/**
	 * Returns only one of the two strings: description in green when cond holds, otherwise value
	 * in red. Either argument being null gives null.
	 */
	public static SpannableString colorPair(boolean cond, String description, String value) {
		SpannableString sa;
		if (description == null || value == null) return null;
		if (cond) {
			sa = new SpannableString(description);
			sa.setSpan(new ForegroundColorSpan(Color.GREEN), 0, sa.length(), 0);
		} 
		else {
			sa = new SpannableString(value);
			sa.setSpan(new ForegroundColorSpan(Color.RED), 0, sa.length(), 0);	
		}
		return sa;
	}
	
	/**
	 * Colours value green when flag is set and red otherwise; null gives null.
	 */
	public static SpannableString colorByFlag(boolean flag, String value) {
		SpannableString sa = null;
		if (value == null ) return null;
		if (flag) {
			sa = new SpannableString(value);
			sa.setSpan(new ForegroundColorSpan(Color.GREEN), 0, sa.length(), 0);
		} 
		else {
			sa = new SpannableString(value);
			sa.setSpan(new ForegroundColorSpan(Color.RED), 0, sa.length(), 0);	
		}
		return sa;
	}
	
	/**
	 * Shifts by offs, divides by scale, adds abase and rounds; for example (−80, −120, 2.0, 10)
	 * gives 40/2 + 10 = 30.
	 */
	public static int toScaledInt(double a, int offs, double scale, int abase) {
		return (int) Math.round((a - offs) / scale + abase);
	}
	
	/**
	 * Multiplies by scale where toScaledInt divides, and its parameter order puts abase before
	 * scale; for example (−80, −120, 10, 0.5) gives 10 + 40·0.5 = 30.0.
	 */
	public static double linearScale(double val, int offs, int abase, double scale) {
		return abase + (val - offs) * scale;
	}

	/**
	 * Writes in the platform default charset and swallows any exception, so callers cannot tell a
	 * failed write.
	 */
	public static void writeString(OutputStream stream, String string) {
		final Writer out = new OutputStreamWriter(stream);
		try {
			out.write(string);
			out.flush();
			// Closing the writer also closes the caller's stream, so the stream cannot be used
			// after this call.
			out.close();
		} catch (Exception exc) { }
	}

	/**
	 * Reads every line in the platform default charset; the stream is not closed here, and a read
	 * error returns what was read so far.
	 */
	public static String readStream (InputStream stream) {
		String temp;
		final BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		final StringBuffer string_buf = new StringBuffer();
		try {
			while ((temp = reader.readLine()) != null) {
				// Line breaks are dropped, so a multi-line reply comes back as one joined line.
				string_buf.append(temp);
			}
		} catch (Exception exc) {
		}
		return string_buf.toString();
	}	
	
	/**
	 * POSTs data1 and returns the reply body, or null if anything throws, including the exception
	 * an HTTP error status raises on getInputStream.
	 */
	public static String postRequest(String theUrl, String data1) {
		HttpURLConnection urlConnection = null;
		String info = null;
		try {
			URL url = new URL(theUrl);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setDoOutput(true);
			urlConnection.setRequestMethod("POST");
            // Only the read timeout is set, at 10 seconds; connecting uses the connection's
            // default timeout.
            urlConnection.setReadTimeout(10000 /* milliseconds */);
			OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
			// writeString closes the body stream, which must happen before getInputStream sends
			// the request and waits for the reply.
			writeString(out, data1);
			InputStream in = urlConnection.getInputStream();
			info = readStream(in);
		} catch (Exception exc) {
		}
		return info;
	}

	/**
	 * A color of -1 or a size of -1.0f leaves the Paint default; Color.WHITE is -1 as an int, so
	 * passing it also keeps the default colour.
	 */
	public static Paint createPaint(int color, Typeface face, float size, float scaleX, Paint.Align align) {
		Paint textPaint = new Paint();
		if (color != -1) textPaint.setColor(color);
		textPaint.setAntiAlias(true);
		textPaint.setTypeface(face);
		if (size != -1.0f) textPaint.setTextSize(size);
		textPaint.setTextScaleX(scaleX);
		textPaint.setTextAlign(align);
		return textPaint;
	}
	
	public static boolean writeBundleFile(Context ctx, Bundle bundle, String filename) {
		boolean Ok = false;
		FileOutputStream fos;
		Parcel parcel = Parcel.obtain();
		try {
			fos = ctx.openFileOutput(filename, Context.MODE_PRIVATE);
			// Flattens the bundle into the parcel, and marshall gives its raw bytes for the
			// private app file.
			bundle.writeToParcel(parcel, 0);
			fos.write(parcel.marshall());
			fos.flush();
			fos.close();
			Ok = true;
		}
		catch (IOException e) {
			Ok = false;
		} finally {
			// The parcel goes back to the pool whether or not writing succeeded.
			parcel.recycle();
		}
		return Ok;
	}

	/**
	 * Loads the whole file into memory, rebuilds a Bundle through a Parcel and returns null if the
	 * file is missing or anything throws.
	 */
	public static Bundle readBundleFile(Context ctx, String filename) {
		Bundle loadBundle = null;
		FileInputStream fis;
		Parcel parcel = Parcel.obtain();
		try {
			fis = ctx.openFileInput(filename);
			// The buffer is sized from the channel, so it holds the whole file; files over 2 GB
			// would not fit the int cast.
			int size = (int) fis.getChannel().size();
			byte[] buffer = new byte[size];
			fis.read(buffer, 0, size);
			fis.close();
			parcel.unmarshall(buffer, 0, size);
			// unmarshall leaves the read position at the end, so it must be rewound before
			// readBundle, or nothing would be read.
			parcel.setDataPosition(0);
			loadBundle = parcel.readBundle();
			loadBundle.putAll(loadBundle);
		} catch (Exception e) { 
		} finally {
			parcel.recycle();
		}
		return loadBundle;
	}
	
	/**
	 * DENSITY_DEFAULT is 160 dpi, so 10 dp on a 480 dpi screen gives 30 pixels.
	 */
	public static float scaleByDensity(Resources res, float sizeDP) {
		DisplayMetrics metrics = res.getDisplayMetrics();
        return  sizeDP * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT); 
  }

	/**
	 * The package-name check: a package other than the expected one ends the process, whatever
	 * its installer.
	 */
	public static void checkPackageName(Resources res, String installer, String expectedPackage, String packageName) {
		// A null expectedPackage counts as a mismatch and also ends the process.
		if (expectedPackage == null || !expectedPackage.equals(packageName)) {
			System.exit(0);
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	/** The text of the readme written beside the exports, one entry per line. */
	public static String[] getReadmeLines() {
		return new String[] {
				"Cell and signal exports",
				"",
				"Each export file in this folder holds the cells and signal levels measured while the app ran.",
				"Times are local device time; signal levels are in dBm.",
		};
	}

	/** Writes the lines to file, each ending in a line break. Returns false if writing failed. */
	public static boolean writeLines(java.io.File file, String[] lines) {
		// Creating the stream throws if the file cannot be opened, which is what returns false;
		// writeString closes the stream after writing.
		try {
			FileOutputStream stream = new FileOutputStream(file);
			StringBuilder text = new StringBuilder();
			for (String line : lines) {
				text.append(line).append('\n');
			}
			writeString(stream, text.toString());
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
