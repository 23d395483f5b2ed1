/*
 * Reads Wi-Fi state through ConnectivityManager, WifiManager, WifiInfo and ScanResult and turns it
 * into WifiNetworkInfo entries. buildWifiInfoList is the main path: it finds the connected network
 * in the scan results, puts a connected entry first and appends scan entries up to a limit, each
 * built field by field through the small null-tolerant getters below. The helpers keep no state
 * besides a constant frequency table, and Android version checks pick which API fields are read.
 */
package com.melrotia.cellinfolite.utility;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.melrotia.cellinfolite.app.Global1;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import app.cellinfo.CellInfoUtils;
import app.cellinfo.WifiNetworkInfo;

/**
 * Stateless helpers that turn WifiManager, WifiInfo and ScanResult data into WifiNetworkInfo
 * entries. -1 and -1000 mark values that could not be read.
 */
public class WifiInfoUtility {

    /**
     * Index n holds the 2.4 GHz centre frequency of channel n, with 0 at index 0, so index 1 is
     * 2412 and index 14 is 2484.
     */
    public final static ArrayList<Integer> channelFrequencies = new ArrayList<>(Arrays.asList(
            0, 2412, 2417, 2422, 2427, 2432, 2437, 2442, 2447, 2452, 2457, 2462, 2467, 2472, 2484
    ));

    /**
     * Up to Lollipop MR1 it asks for the Wi-Fi network directly; later it accepts only an active
     * network of Wi-Fi type, so Wi-Fi connected while another network is active reports false.
     */
    public boolean isWifiConnected(ConnectivityManager manager) {
        boolean connected = false;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            //noinspection deprecation
            NetworkInfo networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (networkInfo != null) {
                connected = networkInfo.isConnected();
            }
        } else {
            NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                connected = activeNetwork.isConnected();
            }
        }
        return connected;
    }

    public boolean startWifiScan(WifiManager manager, boolean hasFineAccess, boolean hasAccess, int tick, int scanLapse, boolean updateNetworks) {
        boolean result = false;
        // scanLapse 0 means scan on every tick and also avoids a division by zero; with scanLapse
        // 3 a scan starts on ticks 0, 3, 6 and so on.
        if (updateNetworks && ((scanLapse == 0) || ((tick % scanLapse) == 0))) {
            if (hasFineAccess || hasAccess) {
                try {
                    // Any exception from startScan is swallowed and reported as false.
                    result = manager.startScan();
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

    public int getChannelWidth(ScanResult result, int frequency, boolean isConnected) {
        int channelWidth;
        // Before Android M, or when not connected, the width is -1; the frequency argument is not
        // used.
        if (isConnected && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            channelWidth = result.channelWidth;
        } else {
            channelWidth = -1;
        }
        return channelWidth;
    }

    public String getSecurityType(String securityString) {
        if (securityString == null) return null;
        String endTag;
        // WPA2 is tested before WPA because a WPA2 string also contains WPA:
        // "[WPA2-PSK-CCMP][ESS]" gives "WPA2", and a string with none of the three, such as
        // "[ESS]", is returned unchanged.
        if (securityString.contains("WPA2")) {
            endTag = "WPA2";
        } else if (securityString.contains("WPA")) {
            endTag = "WPA";
        } else if (securityString.contains("WEP")) {
            endTag = "WEP";
        } else {
            return securityString;
        }
        return endTag;
    }

    /**
     * 2.4 GHz uses (f - 2407) / 5, so 2437 gives 6, with 2484 handled as channel 14; higher bands
     * use f / 5 - 1000, so 5180 gives 36; 0 or negative gives -1.
     */
    public int getChannelFromFrequency(int frequency) {
        if (frequency <= 0) return -1;
        if (frequency == 2484) return 14;
        if (frequency < 2484) return (frequency - 2407) / 5;
        if (frequency > 5000) return (frequency / 5 - 1000);
        return frequency / 5 - 1000;
    }

    public String getSsid(WifiInfo wifiInfo) {
        String s = null;
        if (wifiInfo != null) {
            s = wifiInfo.getSSID();
        }
        // Quotes around the name are removed, so "\"Home\"" becomes Home.
        if (s != null) s = s.replace("\"", "");
        return s;
    }

    public CharSequence getVenueName(ScanResult result, boolean isConnected) {
        if (result != null && isConnected && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return result.venueName;
        } else return null;
    }

    /**
     * While connected, the connected network comes first and its scan entry is removed so it is
     * not listed twice. Otherwise the strongest scan result is moved to the front. scanResults is
     * modified in place.
     */
    public List<WifiNetworkInfo> buildWifiInfoList(WifiInfo wifiInfo, List<ScanResult> scanResults,
                                                  boolean connected, boolean wifiEnabled,
                                                  int levelSize, int maxNetworks) {
        List<WifiNetworkInfo> infoList = new ArrayList<>();
        if (scanResults != null) {
            int scanResultsSize = scanResults.size();
            ScanResult connectedResult = null;
            int connectedIndex = -1;
            if (scanResultsSize > 0) {
                if (connected) {
                    // wifiInfo is read without a null check, so it must be non-null whenever
                    // connected is true.
                    String ssid = wifiInfo.getSSID();
                    if (ssid != null) {
                        ssid = ssid.replace("\"", "");
                        for (int i = 0; i < scanResultsSize; i++) {
                            ScanResult result = scanResults.get(i);
                            if (ssid.equals(result.SSID)) {
                                connectedIndex = i;
                                break;
                            }
                        }
                    } else {
                        // With no SSID available, the first scan result is taken as the connected
                        // one.
                        connectedIndex = 0; //set to first available
                    }
                    // When no scan result matches the SSID, connectedResult stays null and the
                    // connected entry is built without scan data.
                    if (connectedIndex >= 0) connectedResult = scanResults.get(connectedIndex);
                } else {
                    //Move the 'strongest" Wifi network to the first position in the list
                    int maxLevel = -2000;
                    int maxIndex = -1;
                    for (int i = 0; i < scanResultsSize; i++) {
                        ScanResult result = scanResults.get(i);
                        if (result.level > maxLevel) {
                            maxLevel = result.level;
                            maxIndex = i;
                        }
                    }
                    // Index 0 is already first, so only a later index is moved.
                    if (maxIndex > 0) {
                        ScanResult result = scanResults.get(maxIndex);
                        scanResults.remove(maxIndex);
                        scanResults.add(0, result);
                    }
                }
            }
            if (connected) {
                infoList.add(createConnectedInfo(wifiInfo, connectedResult, wifiEnabled, connected, levelSize));
                if (scanResultsSize > 0 && connectedIndex >= 0) {
                    // The connected network's scan entry is removed so it is not listed again
                    // below.
                    scanResults.remove(connectedIndex);
                    scanResultsSize = scanResults.size();
                }
            }
            // The cap counts only scan entries, so a connected list can hold maxNetworks + 1
            // items; zero or less leaves just the connected entry.
            if (scanResultsSize > maxNetworks) scanResultsSize = maxNetworks;
            for (int i = 0; i < scanResultsSize; i++) {
                infoList.add(createScanResultInfo(scanResults.get(i), levelSize));
            }
        } else {
            // With no scan list, one connected-style entry is returned even when connected is
            // false.
            infoList.add(createConnectedInfo(wifiInfo, null, wifiEnabled, connected, levelSize));
        }
        return infoList;
    }

    public String getIpAddressString(WifiInfo wifiInfo) {
        if (wifiInfo == null) return "";
        String ipString = null;
        // The IP comes from getIpAddress as an int and goes through BigInteger.toByteArray, which
        // drops leading zero bytes, and CellInfoUtils.reverseBytes; InetAddress.getByAddress
        // accepts only 4 or 16 bytes and throws otherwise, which sends control to the fallback
        // below.
        BigInteger bigInteger = BigInteger.valueOf(wifiInfo.getIpAddress());
        byte[] bytes = CellInfoUtils.reverseBytes(bigInteger.toByteArray());
        if (bytes.length > 1) {
            try {
                InetAddress address = InetAddress.getByAddress(bytes);
                ipString = address.getHostAddress();
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }
        if (ipString == null) {
            try {
                int i = wifiInfo.getIpAddress();
                ipString = String.format(
                        Locale.US,
                        "%d.%d.%d.%d",
                        (i & 0xff),
                        (i >> 8 & 0xff),
                        (i >> 16 & 0xff),
                        (i >> 24 & 0xff));
            } catch (Exception e) {
                //Do nothing
            }
        }
        if (ipString == null) ipString = "-";
        return ipString;
    }

    /**
     * With a null result, only maxLevel and connected are set.
     */
    public WifiNetworkInfo createScanResultInfo(ScanResult result, int levelsCount) {
        WifiNetworkInfo info = new WifiNetworkInfo();

        info.maxLevel = levelsCount;
        info.connected = false;
        if (result == null) return info;

        info.ssid = getScanResultSsid(result);
        info.networkId = getScanResultNetworkId(result);
        info.frequency = getScanResultFrequency(result);
        info.channel = getChannelFromFrequency(info.frequency);
        // isConnected is passed as true, so on Android M and later the scan result's own width is
        // read.
        info.channelWidth = getChannelWidth(result, info.channel, true);
        info.linkSpeed = getScanResultLinkSpeed(result);
        info.macAddress = getScanResultNoData(result);
        info.bssid = getScanResultBssid(result);
        info.capabilities = getScanResultCapabilities(result);
        info.security = getSecurityType(info.capabilities);
        // Read with isConnected true, so the venue name is filled in on Android M and later.
        info.venueName = (String) getVenueName(result, true);
        info.rssi = getScanResultLevel(result);
        info.level = getSignalLevel(info.rssi, info.maxLevel);

        return info;
    }

    public WifiNetworkInfo createConnectedInfo(WifiInfo wifiInfo, ScanResult result, boolean wifiEnabled, boolean connected, int levelCount) {
        WifiNetworkInfo info = new WifiNetworkInfo();

        // Scan data for width and venue name is used only when the result's SSID matches the
        // connected SSID.
        boolean canUseResult = (result != null) && isConnectedToScanResult(wifiInfo, result);
        info.maxLevel = levelCount;
        info.connected = connected;
        info.ssid = getSsid(wifiInfo);
        info.ipAddress = getIpAddressString(wifiInfo);
        info.networkId = getNetworkId(wifiInfo);
        // The frequency always comes from wifiInfo, which must be non-null here.
        info.frequency = getConnectedFrequency(wifiInfo, result, canUseResult);
        info.channel = getChannelFromFrequency(info.frequency);
        info.channelWidth = getChannelWidth(result, info.channel, canUseResult);
        info.linkSpeed = getLinkSpeed(wifiInfo);

        info.macAddress = getMacAddress(wifiInfo);
        info.bssid = getConnectedBssid(wifiInfo);

        // Capabilities come from the passed result even when its SSID does not match, and are null
        // without one.
        info.capabilities = getScanResultCapabilities(result);
        info.security = getSecurityType(info.capabilities);
        CharSequence venueName = getVenueName(result, canUseResult);
        info.venueName = (String) venueName;

        info.rssi = getRssi(wifiInfo);
        info.level = getSignalLevel(info.rssi, info.maxLevel);
        return info;
    }

    public List<ScanResult> getScanResults(WifiManager manager, boolean hasFineAccess, boolean hasAccess) {
        List<ScanResult> results;
        // Without fine-location permission the result is an empty list whatever the access flags
        // say; the two access branches do the same thing.
        boolean enabled = PermissionChecker.getInstance().getFineLocationPermission(Global1.instance);
        if (enabled) {
            if (hasFineAccess) {
                try {
                    results = manager.getScanResults();
                } catch (SecurityException e) {
                    results = new ArrayList<>();
                }
            } else if (hasAccess) {
                try {
                    results = manager.getScanResults();
                } catch (SecurityException e) {
                    results = new ArrayList<>();
                }
            } else {
                results = new ArrayList<>();
            }
        } else {
            results = new ArrayList<>();
        }
        return results;
    }

    public int getWifiState(WifiManager manager) {
        try {
            return manager.getWifiState();
        } catch (Exception exc) {
            // -1 marks a failed read, which isWifiEnabled treats as not enabled.
            return -1;
        }
    }

    public boolean is5GHzBandSupported(WifiManager manager) {
        boolean result = false;
        try {
            result = manager.is5GHzBandSupported();
        } catch (Exception ignored) {
        }
        return result;
    }

    public boolean isScanAlwaysAvailable(WifiManager manager) {
        boolean result = false;
        if (manager != null) {
            try {
                result = manager.isScanAlwaysAvailable();
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    public boolean isWifiEnabled(int state) {
        return (state == WifiManager.WIFI_STATE_ENABLED);
    }

    /**
     * Compares the connected network's SSID with the scan result's SSID.
     */
    public boolean isConnectedToScanResult(WifiInfo wifiInfo, ScanResult scanResult) {
        String ssid = null;
        if (scanResult == null) return false;
        ssid = getSsid(wifiInfo);
        return (ssid != null && ssid.equals(scanResult.SSID));
    }

    public String getScanResultBssid(ScanResult scanResult) {
        if (!(scanResult == null)) return scanResult.BSSID;
        else return null;
    }

    public String getConnectedBssid(WifiInfo wifiInfo) {
        if (!(wifiInfo == null)) return wifiInfo.getBSSID();
        else return null;
    }

    public String getScanResultCapabilities(ScanResult scanResult) {
        if (!(scanResult == null)) return scanResult.capabilities;
        else return null;
    }

    public int getScanResultFrequency(ScanResult scanResult) {
        if (!(scanResult == null)) return scanResult.frequency;
        else return -1;
    }

    public int getConnectedFrequency(WifiInfo wifiInfo, ScanResult scanResult, boolean isConnected) {
        return wifiInfo.getFrequency();
    }

    public int getSignalLevel(int rssi, int maxLevel) {
        return WifiManager.calculateSignalLevel(rssi, maxLevel);
    }

    public int getScanResultLinkSpeed(ScanResult scanResult) {
        return -1;
    }

    public int getLinkSpeed(WifiInfo wifiInfo) {
        int linkSpeed = -1000;
        if (wifiInfo == null) return linkSpeed;
        int i = wifiInfo.getLinkSpeed();
        // -1 from WifiInfo is mapped to -1000, the class's unreadable marker.
        if (i != -1) {
            linkSpeed = i;
        }
        return linkSpeed;
    }

    public String getScanResultNoData(ScanResult result) {
        return "-";
    }

    public String getMacAddress(WifiInfo wifiInfo) {
        if (!(wifiInfo == null)) return wifiInfo.getMacAddress();
        else return null;
    }

    public int getScanResultNetworkId(ScanResult result) {
        return -1;
    }

    public int getNetworkId(WifiInfo wifiInfo) {
        if (wifiInfo == null) return -1;
        else return wifiInfo.getNetworkId();
    }

    public int getScanResultLevel(ScanResult result) {
        int level;
        if (result == null) level = -1000;
        else {
            level = result.level;
            // Levels below -127 dBm are treated as unreadable and set to -1000, as are null
            // results.
            if (level < -127) level = -1000;
        }
        return level;
    }

    public int getRssi(WifiInfo wifiInfo) {
        int rssi;
        if (wifiInfo == null) rssi = -1000;
        else {
            rssi = wifiInfo.getRssi();
            // Same rule as getScanResultLevel, applied to the connected network's RSSI.
            if (rssi < -127) rssi = -1000;
        }
        return rssi;
    }

    public String getScanResultSsid(ScanResult result) {
        if (result != null) return result.SSID;
        else return null;
    }

    public WifiInfo getConnectionInfo(WifiManager wifiManager) {
        if (wifiManager == null) return null;
        else return wifiManager.getConnectionInfo();
    }
}
