/*
 * Mutable, process-wide holder of Wi-Fi scan, connection and sampling fields, reached through
 * getInstance. The first instance built, whether by getInstance or by the public constructor, is
 * stored in the static field; any later construction throws.
 */
package app.location.model;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;

import java.util.ArrayList;
import java.util.List;

import app.cellinfo.WifiNetworkInfo;

/**
 * Singleton holding the current scan state.
 */
public class ScanState {
    private static ScanState instance = null;

    public boolean locationEnabled = false;
    public boolean active = false;
    public int scanMode = 2;

    public WifiInfo connectionInfo;
    public List<ScanResult> scanResults = null;
    public boolean connected;
    public int sampleRate = 5;
    public int updateRate = 2;
    private boolean enabled = true;
    /**
     * Null means no isActive result is cached. A Boolean is used rather than a boolean so that
     * this state can be told apart from true and false.
     */
    private Boolean cachedEnabled = null;
    public boolean wifiEnabled;
    public boolean band5GhzSupported;
    public int scanInterval;
    public int radioState;
    public List<WifiNetworkInfo> pendingSamples = new ArrayList<>();


    public ScanState() throws Exception {
        if (instance == null) {
            instance = this;
        } else {
            // Because a second construction throws, other code must go through getInstance rather
            // than new.
            throw new Exception("This is a singleton.  Only one instance should be created.");
        }
    }

    public static ScanState getInstance() {
        if (instance == null) {
            try {
                instance = new ScanState();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return instance;
    }

    /**
     * Caches enabled && connected on first call. Later changes to either are not seen until
     * clearCache() runs.
     */
    public boolean isActive() {
        if (cachedEnabled != null) {
            return cachedEnabled;
        }
        else {
            cachedEnabled = enabled && connected;
            return cachedEnabled;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void clearCache() {
        cachedEnabled = null;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
