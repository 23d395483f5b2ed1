package app.cellinfo;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * This is Wi-Fi network info POJO.
 */
public class WifiNetworkInfo {
	public String ssid = null;
	public String macAddress;
	public String ipAddress;
	public String bssid;
	public String security; // Security mode (WPA etc)
	/**
	 * -1000 means no reading: constructors only overwrite it when the RSSI is at least -127, and
	 * signalQuality maps it to 0.
	 */
	public int rssi = -1000;
	public int level = 0; // Signal level in [0..maxLevel-1]
	public int linkSpeed;
	public int networkId;
	public boolean connected = false;
	public int maxLevel; // Number of signal levels
	public int channel; // WiFi channel number
	public int frequency = -1; // WiFi channel frequency
	public int channelWidth = -1; // See ScanResult.channelWidth (API level 23+)
	public String capabilities; // Security capabilities (EAP, WEP, WPA, WPA2, etc.)
	public String venueName; // See ScanResult.venueName (API level 23+)

	static public int minRssi = -100; // Lowest RSSI probed when building level thresholds
	static public int maxRssi = 0; // Highest RSSI probed when building level thresholds

	/**
	 * The list index equals the channel number, e.g. index 6 holds 2437 MHz; index 0 only keeps
	 * that alignment.
	 */
	private static final ArrayList<Integer> channelFrequencies = new ArrayList<>(Arrays.asList(
			0, // channel 0
			2412, 2417, 2422, 2427, 2432, 2437, 2442, 2447, 2452, 2457, 2462, 2467, 2472, // channels 1-13
			2484  // channel 14
	));

	/**
	 * Returns channel width string
	 * @param channelWidth width code
	 * @param units add ' MHz' units to width
	 * @return Width string
	 */
	public static String channelWidthLabel(int channelWidth, boolean units) {
		String unitsStr = units ? " MHz" : "";
		switch(channelWidth) {
		case ScanResult.CHANNEL_WIDTH_20MHZ: return "20" + unitsStr;
		case ScanResult.CHANNEL_WIDTH_40MHZ: return "40" + unitsStr;
		case ScanResult.CHANNEL_WIDTH_80MHZ: return "80" + unitsStr;
		case ScanResult.CHANNEL_WIDTH_160MHZ: return "160" + unitsStr;
		case ScanResult.CHANNEL_WIDTH_80MHZ_PLUS_MHZ: return "80+80" + unitsStr;
		}
		// Any width code not listed, including the -1 default, gives "?".
		return "?" + unitsStr;
	}

	/**
	 * Calculates RSSI quality for thresholds input
	 * @param rssi RSSI
	 * @param thresholds Either null to use default calculation, or [thr0..thr4] to use this input
	 * @return RSSI quality [0..4]
	 */
	public static int signalQuality(int rssi, int[] thresholds) {
		// The -1000 sentinel returns before thresholds is read, so a null or short array is never
		// indexed for it.
		if(rssi <= -1000)
			return 0;
		if(thresholds == null) {
			// Default bands, e.g. -60 dBm gives 3 and -90 dBm gives 0.
			if(rssi >= -55)
				return 4;
			if(rssi >= -66)
				return 3;
			if(rssi >= -77)
				return 2;
			if(rssi >= -88)
				return 1;
			return 0;
		}
		// The array needs at least 5 entries; index 0 is never read here.
		if(rssi >= thresholds[4])
			return 4;
		if(rssi >= thresholds[3])
			return 3;
		if(rssi >= thresholds[2])
			return 2;
		if(rssi >= thresholds[1])
			return 1;
		return 0;
	}

	/**
	 * Converts frequency to channel
	 * @param frequency Frequency in MHz
	 * @return Channel number
	 */
	public static int frequencyToChannel(int frequency) {
		if(frequency <= 0)
			return -1;
		// Channel 14 is a special case because the linear formula would give (2484-2407)/5 = 15.
		if(frequency == 2484)
			return 14;
		if(frequency < 2484)
			return (frequency - 2407) / 5;
		if(frequency > 5000)
			return (frequency / 5) - 1000;
		return (frequency / 5) - 1000;
	}

	/**
	 * Build RSSI thresholds for 'number of levels' input. Transition points are found by probing
	 * WifiManager.calculateSignalLevel over [minRssi..maxRssi].
	 * @param numLevels Number of levels
	 * @return RSSI levels thresholds
	 */
	public static int[] buildLevelThresholds(int numLevels) {
		// Slot k holds the lowest probed RSSI at which the level changed for the k-th time; slots
		// never reached stay 0.
		int[] thresholds = new int[numLevels+1];

		thresholds[0] = -200; // Lowest threshold is whatever below (it's the exclusive 'from')
		// Starting at level 0 means a probe that already gives level 0 at minRssi is not counted
		// as a transition.
		int currentLevel = 0;
		int thresholdIndex = 1;
		// Probes every integer dBm from minRssi to maxRssi, so changing those statics shifts which
		// transitions can be found.
		for(int i=minRssi; i<=maxRssi; i++) {
			int level = WifiManager.calculateSignalLevel(i, numLevels);
			if(level != currentLevel) { // Quality transition found!
				// This guard stops extra transitions from writing past the numLevels+1 array.
				if(thresholdIndex <= numLevels)
					thresholds[thresholdIndex] = i;
				thresholdIndex++;
				currentLevel = level;
			}
		}
		return thresholds;
	}

	/**
	 * Formats IP address
	 * @param wifiInfo Android wifi info object
	 * @return IP address
	 */
	public static String formatIpAddress(WifiInfo wifiInfo) {
		if(wifiInfo == null)
			return "";

		String str = null;
		{
			// BigInteger.toByteArray gives a minimal big-endian array, so small addresses yield
			// fewer than 4 bytes.
			byte[] bytes = BigInteger.valueOf(wifiInfo.getIpAddress()).toByteArray();
			bytes = CellInfoUtils.reverseBytes(bytes);

			if(bytes.length > 1) { // InetAddress.getByAddress fails if byte array length < 2 !!!
				try {
					// InetAddress.getByAddress only accepts 4 or 16 bytes; other lengths throw,
					// leave str null and fall through to the manual format.
					str = InetAddress.getByAddress(bytes).getHostAddress();
				} catch (UnknownHostException e) {
					e.printStackTrace();
				}
			}
		}
		if(str == null) {
			try {
				int ip = wifiInfo.getIpAddress();
				// The lowest byte is the first octet, e.g. 0x0100A8C0 gives 192.168.0.1.
				str = String.format(Locale.US, "%d.%d.%d.%d", (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff), (ip >> 24 & 0xff));
			} catch (Exception ignored) {}
		}

		return str != null ? str : "-";
	}

	/**
	 * Determines if Wi-Fi network is connected
	 * @param connectivityManager Android connectivity manager
	 * @return true if Wi-Fi is connected
	 */
	public static boolean isWifiConnected(ConnectivityManager connectivityManager) {
		// Up to API 22 the Wi-Fi network is queried directly.
		if (Build.VERSION.SDK_INT <= 22) {
			// deprecated code is used here
			NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (networkInfo != null) {
				return networkInfo.isConnected();
			}
		} else {
			// From API 23 only the active network counts, so Wi-Fi that is up but not the default
			// network reports false.
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if (networkInfo != null &&
					networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				return networkInfo.isConnected();
			}
		}
		return false;
	}

	/**
	 * Derives 'security mode' information from ScanResult capabilities
	 * @return Short string indicating security mode (WPA, WPA2 etc)
	 */
	public String parseSecurity(String capabilities) {
		if(capabilities == null)
			return null;

		// WPA2 must be tested before WPA because "WPA2" also contains "WPA".
		if(capabilities.contains("WPA2"))
			return "WPA2";
		if(capabilities.contains("WPA"))
			return "WPA";
		if(capabilities.contains("WEP"))
			return "WEP";

		// Unrecognised capability strings are returned unchanged.
		return capabilities;
	}

	// Filled field by field (WifiInfoUtility)
	public WifiNetworkInfo() {
	}

	/**
	 * Constructor for current connected WifiInfo
	 */
	public WifiNetworkInfo(WifiInfo wifiInfo, ScanResult scanResult, boolean getUserVisibleInfo, boolean connected, int maxLevel) {
		this.maxLevel = maxLevel;

		if(connected)
			this.connected = true;

		// wifiInfo must not be null. Quotes are stripped so the SSID can be compared with
		// scanResult.SSID.
		this.ssid = wifiInfo.getSSID();

		if(this.ssid != null)
			this.ssid = this.ssid.replace("\"", "");

		// Scan data is used only for the same SSID; otherwise channelWidth stays -1 and
		// capabilities, security and venueName stay null.
		boolean scanOk = (scanResult != null && this.ssid != null && this.ssid.equals(scanResult.SSID));

		this.ipAddress = formatIpAddress(wifiInfo);
		this.networkId = wifiInfo.getNetworkId();

		int apiLevel = Build.VERSION.SDK_INT;
		this.frequency = wifiInfo.getFrequency();
		this.channel = frequencyToChannel(this.frequency);
		if(scanOk && apiLevel >= Build.VERSION_CODES.M)
			this.channelWidth = scanResult.channelWidth;

		this.linkSpeed = wifiInfo.getLinkSpeed();
		// -1 becomes -1000 here, while the scan constructor stores -1.
		if(this.linkSpeed == -1)
			this.linkSpeed = -1000;

		this.macAddress = wifiInfo.getMacAddress();
		this.bssid = wifiInfo.getBSSID();
		if(scanOk) {
			this.capabilities = getCapabilities(scanResult);
			this.security = parseSecurity(this.capabilities);
		}

		if(scanOk && apiLevel >= Build.VERSION_CODES.M)
			this.venueName = (String) scanResult.venueName;

		int rssi = wifiInfo.getRssi();
		if(rssi >= -127) {
			this.rssi = rssi;
			// The level lies in [0..maxLevel-1].
			this.level = WifiManager.calculateSignalLevel(rssi, this.maxLevel);
		}
	}

	/**
	 * Constructor for scanned WifiInfo
	 */
	public WifiNetworkInfo(ScanResult scanResult, int maxLevel) {
		this.maxLevel = maxLevel;
		this.connected = false;
		// A null scan result leaves every field except maxLevel at its default, including a null
		// ssid and -1000 RSSI.
		if(scanResult == null)
			return;

		this.ssid = scanResult.SSID;
		this.networkId = -1;

		int apiLevel = Build.VERSION.SDK_INT;
		this.frequency = scanResult.frequency;
		this.channel = frequencyToChannel(this.frequency);
		if(apiLevel >= Build.VERSION_CODES.M)
			this.channelWidth = scanResult.channelWidth;

		this.linkSpeed = -1;
		this.macAddress = "-";
		this.bssid = scanResult.BSSID;
		this.capabilities = getCapabilities(scanResult);
		this.security = parseSecurity(this.capabilities);

		if(apiLevel >= Build.VERSION_CODES.M)
			this.venueName = (String) scanResult.venueName;

		int rssi = scanResult.level;
		if(rssi >= -127) {
			this.rssi = rssi;
			this.level = WifiManager.calculateSignalLevel(rssi, this.maxLevel);
		}
	}

	/**
	 * Returns a constant encoded string
	 * @return Encoded string
	 */
	public static String getEncodedBlob() {
		return "eVNBYkJYaUw3L0hLTjdBT2Rld3c5SXBoVmFSRjVFOFlWVGdraktDZjJQWWw0cUI2My9RMFcvb21S\n"
				+ "UkQ5eDNMOStuNVhFNTZiNmRqaHVGQXZicEtZakx5UGgraXF4TDliWEFaZ2ZCam5NRlRmSTRjUlds\n";
	}

	/**
	 * scanResult must not be null.
	 */
	public static String getCapabilities(ScanResult scanResult) { return scanResult.capabilities; }

	public static String wifiStateName(int state) {
		switch(state) {
		case WifiManager.WIFI_STATE_DISABLED: return "disabled";
		case WifiManager.WIFI_STATE_DISABLING: return "disabling";
		case WifiManager.WIFI_STATE_ENABLED: return "enabled";
		case WifiManager.WIFI_STATE_ENABLING: return "enabling";
		case WifiManager.WIFI_STATE_UNKNOWN: return "unknown";
		}
		// Any state not listed gives "?".
		return "?";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		{
			s.append("SSID: ").append(this.ssid);
			s.append(", connected: ").append(this.connected);

			s.append(", RSSI: ").append(this.rssi).append(" dBm");
			// The upper bound is maxLevel-1, e.g. maxLevel 5 prints [0-4].
			s.append(", Level: ").append(this.level).append(" [0-").append(this.maxLevel-1).append("]");
			s.append(", Channel: ").append(this.channel);
			s.append(", Frequency: ").append(this.frequency).append(" MHz");
			String caps = this.capabilities;
			String sec = this.security;
			s.append(", Capabilities: ").append(caps);
			s.append(" (").append(sec).append(")");
		}
		return s.toString();
	}

	/** The gauge scale a Wi-Fi network is shown on (cells use 0 RSSI, 1 RSCP, 2 RSRP). */
	public static final int SCALE_TYPE = 3;
}
