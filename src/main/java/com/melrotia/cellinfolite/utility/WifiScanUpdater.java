/*
 * Refreshes Wi-Fi state in ScanState and rebuilds the network list on each update cycle.
 * updateScanResults requests a scan and reads the connection, radio state and scan results. It
 * then lists the connected network first, followed by the other networks up to
 * ScanState.updateRate, and also asks settings.wifiInfoUtility to build a parallel list in
 * pendingSamples. Many fields are set first from a direct WifiManager call and then again from
 * wifiInfoUtility, so the later assignment is the value that stays. updateWifiState refreshes scan
 * availability, 5 GHz support and radio state without touching the network list.
 */
package com.melrotia.cellinfolite.utility;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.melrotia.cellinfolite.app.Global1;

import app.cellinfo.WifiNetworkInfo;
import app.chart.AnalyticsTracker;
import app.location.model.ScanState;
import app.location.model.SignalMonitor;

/**
 * Refreshes ScanState from a WifiManager and rebuilds SignalMonitor.wifiNetworks as a list of Wi-Fi
 * entries.
 */
public class WifiScanUpdater {

    SignalMonitor settings;
    ScanState wifiState;

    public WifiScanUpdater(){
        settings = SignalMonitor.getInstance();
        wifiState = ScanState.getInstance();
    }

    public void updateScanResults(Context context, WifiManager wifiManager){
        // A missing manager empties the list and leaves every ScanState field as it was.
        if(wifiManager == null) {
            settings.wifiNetworks.clear();
            return;
        }

        PermissionChecker permissionChecker = PermissionChecker.getInstance();
        // Checked against Global1.instance rather than the context argument. The answer is cached
        // in PermissionChecker until that cache is reset.
        if (permissionChecker.getFineLocationPermission(Global1.instance)) {
            // Scans only on cycles where pending is a multiple of scanInterval, e.g. every 10th
            // cycle with the default of 10. A scanInterval of 0 throws ArithmeticException.
            if (settings.pending % wifiState.scanInterval == 0){
                // With Wi-Fi off, a scan is requested only when the system allows scanning while
                // Wi-Fi is disabled.
                if (wifiState.wifiEnabled) {
                    try{
                        wifiState.active = wifiManager.startScan();
                    } catch (Exception e){
                        wifiState.active = false;
                    }
                } else {
                    try {
                        wifiState.locationEnabled = wifiManager.isScanAlwaysAvailable();
                    } catch (Exception e) {
                        wifiState.locationEnabled = false;
                    }
                    if (wifiState.locationEnabled) {
                        try{
                            wifiState.active = wifiManager.startScan();
                        } catch (Exception e){
                            wifiState.active = false;
                        }
                    }
                }
            }
        }

        // These wifiInfoUtility results replace the locationEnabled and active values set just
        // above.
        wifiState.locationEnabled = settings.wifiInfoUtility.isScanAlwaysAvailable(wifiManager);
        wifiState.active = settings.wifiInfoUtility.startWifiScan(wifiManager,
                wifiState.wifiEnabled,
                wifiState.locationEnabled,
                settings.pending,
                wifiState.scanInterval,
                permissionChecker.getFineLocationPermission(Global1.instance));

        wifiState.clearCache();
        // When scanning is disabled, this returns before the clear below, so wifiNetworks keeps
        // the previous cycle's entries.
        if(!wifiState.isEnabled()) return;

        WifiInfoUtility currentWifiInfo = new WifiInfoUtility();
        WifiNetworkInfo wifiInfo;

        wifiState.connected = currentWifiInfo.isWifiConnected(settings.getConnectivityManager(context));
        // If a connectivity manager exists, its answer replaces the one from WifiInfoUtility; a
        // failure counts as not connected.
        if (settings.getConnectivityManager(context) != null) {
            try {
                wifiState.connected = WifiNetworkInfo.isWifiConnected(settings.getConnectivityManager(context));
            } catch (Exception e) {
                wifiState.connected = false;
            }
        }
        // -1 means no scan result matched the connected network.
        int currentNetIndex = -1;
        try {
            wifiState.radioState = wifiManager.getWifiState();
        } catch (Exception e) {
            // -1 matches no WifiManager state, so wifiEnabled becomes false.
            wifiState.radioState = -1;
        }
        wifiState.wifiEnabled = (wifiState.radioState == WifiManager.WIFI_STATE_ENABLED);

        wifiState.radioState = settings.wifiInfoUtility.getWifiState(wifiManager);
        wifiState.wifiEnabled = settings.wifiInfoUtility.isWifiEnabled(wifiState.radioState);
        wifiState.connectionInfo = settings.wifiInfoUtility.getConnectionInfo(wifiManager);
        // connectionInfo ends as the direct WifiManager value, replacing the one from the utility.
        wifiState.connectionInfo = wifiManager.getConnectionInfo();
        // Emptied here so the rebuild below starts from an empty list.
        settings.wifiNetworks.clear();

        if (permissionChecker.getFineLocationPermission(Global1.instance)) {
            if (wifiState.wifiEnabled) {
                try {
                    wifiState.scanResults = wifiManager.getScanResults();
                } catch (SecurityException e) {
                    if (wifiState.scanResults != null) {
                        wifiState.scanResults.clear();
                    }
                }
            } else if (wifiState.locationEnabled) {
                try {
                    wifiState.scanResults = wifiManager.getScanResults();
                }catch(SecurityException e){
                    if (wifiState.scanResults != null) {
                        wifiState.scanResults.clear();
                    }
                }
            } else {
                if (wifiState.scanResults != null) {
                    wifiState.scanResults.clear();
                }
            }
        }

        // The utility's list replaces whatever the permission-gated reads above stored.
        wifiState.scanResults = settings.wifiInfoUtility.getScanResults(wifiManager, wifiState.wifiEnabled, wifiState.locationEnabled);
        ScanResult currentScanResult = null;


        if (wifiState.scanResults != null) {
            int listy = wifiState.scanResults.size();
            if (listy > 0 && wifiState.connected) {
                // WifiInfo.getSSID returns quoted names, so the quotes are stripped before
                // comparing: "Home" with quotes becomes Home, which matches ScanResult.SSID.
                String currentSsid = wifiState.connectionInfo.getSSID();
                if(currentSsid != null) {
                    currentSsid  = currentSsid.replace("\"","");
                    for (int currentIndex = 0; currentIndex < listy; currentIndex++){
                        if(currentSsid.equals(wifiState.scanResults.get(currentIndex).SSID)){
                            currentNetIndex = currentIndex;
                            break;
                        }
                    }
                } else {
                    // A null SSID falls back to the first scan result.
                    currentNetIndex = 0;
                }
                if (currentNetIndex >= 0) {
                    currentScanResult = wifiState.scanResults.get(currentNetIndex);
                }
            } else {
                // -2000 is below any reported level, so the first result always beats it.
                int benchmarkSignal = -2000;
                int scanIndex = -1;
                //look for highest level
                for (int index = 0; index < listy; index++) {
                    if (wifiState.scanResults.get(index).level > benchmarkSignal) {
                        benchmarkSignal = wifiState.scanResults.get(index).level;
                        scanIndex = index;
                    }
                }
                // Moves the strongest result to the front in place: levels -70, -50, -80 become
                // -50, -70, -80. Index 0 needs no move, and -1 means the list was empty.
                if(scanIndex > 0){
                    ScanResult currentWifiScan = wifiState.scanResults.get(scanIndex);
                    wifiState.scanResults.remove(scanIndex);
                    wifiState.scanResults.add(0, currentWifiScan);
                }
            }

            if ( wifiState.connected) {
                // The connected network is listed first; currentScanResult is null when no SSID
                // matched.
                wifiInfo = new WifiNetworkInfo(wifiState.connectionInfo, currentScanResult, wifiState.wifiEnabled, wifiState.connected, wifiState.sampleRate);
                settings.wifiNetworks.add(wifiInfo);
                if(listy > 0 && currentNetIndex >= 0) {
                    // Removes the connected network's entry from scanResults so it is not listed
                    // again below.
                    wifiState.scanResults.remove(currentNetIndex);
                    listy = wifiState.scanResults.size();
                }
            }

            // Caps the remaining entries: 12 left with updateRate 8 adds 8, for 9 entries in all
            // when connected.
            int maxUpdates = wifiState.updateRate;
            if (listy > maxUpdates){
                listy = maxUpdates;
            }

            for (int index = 0; index < listy; index++) {
                wifiInfo = new WifiNetworkInfo(wifiState.scanResults.get(index), wifiState.sampleRate);
                settings.wifiNetworks.add(wifiInfo);
            }
        } else {
            // With no scan results, the list holds a single entry built from the connection info
            // alone.
            wifiInfo = new WifiNetworkInfo(wifiState.connectionInfo, null, wifiState.wifiEnabled, wifiState.connected, wifiState.sampleRate);
            settings.wifiNetworks.add(wifiInfo);
        }

        // Receives scanResults after the reordering and removal above, so it sees the trimmed
        // list.
        wifiState.pendingSamples = settings.wifiInfoUtility.buildWifiInfoList(
                wifiState.connectionInfo,
                wifiState.scanResults,
                wifiState.connected,
                wifiState.wifiEnabled,
                wifiState.sampleRate,
                wifiState.updateRate
        );
    }

    public void updateWifiState(Context context, WifiManager wifiManager){
        if(wifiManager != null) {
            // With the Wi-Fi state permission, the call is unguarded. Without it, an exception is
            // logged and locationEnabled keeps its previous value.
            if(PermissionChecker.getInstance().getWifiStatePermission(context)) {
                wifiState.locationEnabled = wifiManager.isScanAlwaysAvailable();
            } else {
                try {
                    wifiState.locationEnabled = wifiManager.isScanAlwaysAvailable();
                } catch(Exception e) {
                    AnalyticsTracker.getInstance(Global1.instance).logException(e, null);
                }
            }
            // Defaults to false, so a failed probe reports no 5 GHz support.
            wifiState.band5GhzSupported = false;
            try {
                wifiState.band5GhzSupported = wifiManager.is5GHzBandSupported();
            } catch(Exception e){
                AnalyticsTracker.getInstance(Global1.instance).logException(e, null);
            }
        }

        // These calls run even with a null manager and replace the values probed above.
        wifiState.locationEnabled = settings.wifiInfoUtility.isScanAlwaysAvailable(wifiManager);
        wifiState.band5GhzSupported = settings.wifiInfoUtility.is5GHzBandSupported(wifiManager);

        if(wifiManager != null) {
            try {
                // This direct scan request is not gated by permission or cycle count. The utility
                // call below then replaces active.
                wifiState.active = wifiManager.startScan();
            } catch (Exception e) {
                wifiState.active = false;
            }

            try {
                wifiState.radioState = wifiManager.getWifiState();
            } catch (Exception e) {
                wifiState.radioState = -1;
            }
            wifiState.wifiEnabled = (wifiState.radioState == WifiManager.WIFI_STATE_ENABLED);

            wifiState.active = settings.wifiInfoUtility.startWifiScan(wifiManager,
                    wifiState.wifiEnabled,
                    wifiState.locationEnabled,
                    settings.pending,
                    wifiState.scanInterval,
                    PermissionChecker.getInstance().getFineLocationPermission(context));

            wifiState.radioState = settings.wifiInfoUtility.getWifiState(wifiManager);
            wifiState.wifiEnabled = settings.wifiInfoUtility.isWifiEnabled(wifiState.radioState);
        }
    }

}
