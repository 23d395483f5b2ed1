package app.cellinfo;

/**
 * The connected Wi-Fi network as the widget shows it: the network, its label and gauge label,
 * the longest SSID shown in full and the label colour resource. Posted on the EventBus by
 * WifiConnectedWorker.
 */
public class ServingCellData {
    public WifiNetworkInfo wifi;
    public String label;
    public String gaugeLabel;
    public int ssidMaxLength;
    public int colorRes;

    public ServingCellData(WifiNetworkInfo wifi, String label, String gaugeLabel, int ssidMaxLength, int colorRes) {
        this.wifi = wifi;
        this.label = label;
        this.gaugeLabel = gaugeLabel;
        this.ssidMaxLength = ssidMaxLength;
        this.colorRes = colorRes;
    }
}
