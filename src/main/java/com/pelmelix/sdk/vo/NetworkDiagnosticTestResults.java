package com.pelmelix.sdk.vo;

import app.stats.db.TableColumns;

/**
 * The outcome of one speed test, with the signal and Wi-Fi records taken when it ran.
 */
public class NetworkDiagnosticTestResults {
    public long id;
    public Long startTest;
    public Long endTest;
    public String serverIp;
    public LatencyTestResults latencyResults;
    public Long timeOffset;
    public Integer connectionType;
    public BandwidthTestResults uploadTestResults;
    public BandwidthTestResults downloadTestResults;
    public int transmitted;
    public Boolean cellIdChanged;
    public Double locationDiff;
    public Integer testTrigger;
    public Integer testType;
    public Integer uploadAlgorithm;
    public Integer downloadAlgorithm;
    public Integer latencyAlgorithm;

    public MobileNetworkSignalInfo mobileNetworkSignalInfo;
    public WifiScanRecord wifiNetworkInfo;

    /**
     * One CSV row laid out like the export's header: the speed-test columns without the cell,
     * signal and Wi-Fi ids, then the upload and download algorithms appended once more, then the
     * signal record's columns and the Wi-Fi record's columns. A missing record prints a null for
     * each of its columns.
     */
    public String toCsvString() {
        LatencyTestResults l = latencyResults != null ? latencyResults : new LatencyTestResults();
        BandwidthTestResults u = uploadTestResults != null ? uploadTestResults : new BandwidthTestResults();
        BandwidthTestResults d = downloadTestResults != null ? downloadTestResults : new BandwidthTestResults();
        StringBuilder b = new StringBuilder();
        b.append(id);
        b.append(",").append(startTest);
        b.append(",").append(endTest);
        b.append(",").append(MobileNetworkSignalInfo.quote(serverIp));
        b.append(",").append(l.min);
        b.append(",").append(l.max);
        b.append(",").append(l.average);
        b.append(",").append(l.mdev);
        b.append(",").append(l.jitter);
        b.append(",").append(timeOffset);
        b.append(",").append(connectionType);
        b.append(",").append(u.min);
        b.append(",").append(u.max);
        b.append(",").append(u.avg);
        b.append(",").append(u.dataUsed);
        b.append(",").append(d.min);
        b.append(",").append(d.max);
        b.append(",").append(d.avg);
        b.append(",").append(d.dataUsed);
        b.append(",").append(transmitted);
        b.append(",").append(cellIdChanged);
        b.append(",").append(locationDiff);
        b.append(",").append(testTrigger);
        b.append(",").append(testType);
        b.append(",").append(uploadAlgorithm);
        b.append(",").append(downloadAlgorithm);
        b.append(",").append(latencyAlgorithm);
        b.append(",").append(uploadAlgorithm);
        b.append(",").append(downloadAlgorithm);

        b.append(",");
        if (mobileNetworkSignalInfo != null) {
            b.append(MobileNetworkSignalInfo.toCsvString(mobileNetworkSignalInfo));
        } else {
            // The signal columns plus lteENodeB and lteLCID
            for (int i = 0; i < TableColumns.MOBILE_SIGNAL_COLUMNS.length + 2; i++) {
                b.append(i == 0 ? "null" : ",null");
            }
        }

        b.append(",").append(WifiScanRecord.toCsv(wifiNetworkInfo));
        return b.toString();
    }
}
