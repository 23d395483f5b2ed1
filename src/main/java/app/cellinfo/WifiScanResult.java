/*
 * Holds one Wi-Fi access point from a scan, with frequency and channelIndex at -1, rssi at -1000
 * and ssid null until set, and renders it on one line through toString.
 */
package app.cellinfo;

public class WifiScanResult {

    public String bssid;

    public boolean connected = false;
    public String ssid = null;
    public String capabilities;
    public int frequency = -1;
    public int channel;
    public int band;

    public int channelIndex = -1;
    public int channelWidth;

    public int rssi = -1000;
    public int level = 0;
    public int maxLevel;
    public String security;

    public String vendor;
    public String hostname;
    public String note;


    @Override
    public String toString() {
        // The level range is shown as 0 to maxLevel - 1, so a maxLevel of 5 prints [0-4].
        return "SSID: " + ssid + ", connected: " + connected + ", RSSI: " + rssi + " dBm, Level: " + level
                + " [" + 0 + "-" + (maxLevel - 1) + "], Channel: " + channel + ", Frequency: " + frequency + " MHz, "
                + "Capabilities: " + capabilities + " (" + security + ")";
    }
}
