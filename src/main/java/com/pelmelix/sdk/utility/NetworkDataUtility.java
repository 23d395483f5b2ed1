/*
 * Collects Wi-Fi connection samples and turns absolute byte counters into per-network-type deltas,
 * all through one lazily created instance. recordWifiInfo reads the connected Wi-Fi link, matches
 * it against scan results, attaches a location and the non-mobile byte change since its previous
 * call, and queues the record until flushWifiSamples hands the queue to a session.
 * accumulateTraffic measures each reading against baselines kept as static fields of
 * TrafficCounter and files the delta under the current network type. getTrafficSnapshot takes a
 * fresh reading and then drains the type 0 deltas.
 */
package com.pelmelix.sdk.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.SparseArray;

import app.signal2.SdkController;
import app.stats.db.AppSession;

import com.pelmelix.sdk.vo.LocationEx;
import com.pelmelix.sdk.vo.TrafficCounter;
import com.pelmelix.sdk.vo.TrafficDelta;
import com.pelmelix.sdk.vo.WifiScanRecord;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NetworkDataUtility {

    private static NetworkDataUtility instance;
    static M2SdkLogger logger = M2SdkLogger.getLogger();
    public TrafficCounter totals;
    WeakReference<Context> contextRef;
    LocationEx lastLocation;
    /**
     * Records wait here until flushWifiSamples moves them into a session; copy-on-write lets the
     * flush loop iterate while new records arrive.
     */
    CopyOnWriteArrayList<WifiScanRecord> wifiInfoSamples =  new CopyOnWriteArrayList<>();
    private long lastRxBytes;
    private long lastTxBytes;
    /**
     * False means the next Wi-Fi sample has no previous reading, so its dataRx and dataTx are left
     * unset; resetTotals sets it back to false.
     */
    private boolean hasLastReading = false;
    /**
     * A negative delta, which means a counter dropped. It is held here so that a later positive
     * delta can absorb it.
     */
    private static TrafficDelta pendingSample;
    private LocationCollector locationProvider = null;

    /**
     * Static lists of accepted deltas keyed by network type. drainSamplesForType sums a list and
     * then empties it.
     */
    private static SparseArray<ArrayList<TrafficDelta>> samplesByType = new SparseArray<>();

    public NetworkDataUtility(Context appContext) throws Exception {
        lastLocation = null;

        // The check only reads the static field, and the constructor never sets it; getInstance is
        // the call that stores the first instance.
        if (instance == null) {
            contextRef = new WeakReference<>(appContext.getApplicationContext());
            locationProvider = LocationCollector.getInstance();
            totals = new TrafficCounter();
        } else {
            throw new Exception("This is a singleton.  Only one instance should be created.");
        }

    }

    /**
     * If the first construction throws, the error is logged and reported and null is returned.
     */
    public synchronized static NetworkDataUtility getInstance(Context appContext) {
        try {
            if (instance == null) {
                NetworkDataUtility.instance = new NetworkDataUtility(appContext);
            }
        }
        catch( Exception e ) {
            logger.e("NetworkDataUtility","Error - " + e.getMessage());
            e.printStackTrace();
            AnalyticsCrashReporter.getInstance().recordException(e, null);
        }
        return NetworkDataUtility.instance;
    }

    public void resetTotals() {
        totals.reset();
        hasLastReading = false;
    }

    public void recordWifiInfo() {
        ConnectivityManager connManager = ((ConnectivityManager) SdkController.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo mWifi = connManager == null ? null : connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (mWifi == null) return;
        if ( !mWifi.isConnected() ) return;

        WifiManager wifiMan = (WifiManager) SdkController.getAppContext().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMan == null ? null : wifiMan.getConnectionInfo();

        if (wifiInfo == null || TextUtils.isEmpty(wifiInfo.getSSID())) {
            return;
        }
        WifiScanRecord wifiScanRecord = new WifiScanRecord();

        // getIpAddress packs the address little-endian, so writing it back in that order gives
        // network byte order, e.g. 0x0100A8C0 becomes bytes C0 A8 00 01, which is 192.168.0.1.
        ByteBuffer byteBuffer = ByteBuffer.allocate(Integer.BYTES);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putInt(wifiInfo.getIpAddress());
        try {
            InetAddress address = InetAddress.getByAddress(byteBuffer.array());
            wifiScanRecord.ipAddress = address.getHostAddress();
        }
        catch( Exception e ) {
            // If the conversion fails, the raw int is stored as a decimal string.
            wifiScanRecord.ipAddress = String.valueOf(wifiInfo.getIpAddress());
            AnalyticsCrashReporter.getInstance().recordException(e, null);
        }
        wifiScanRecord.connectionSpeed = wifiInfo.getLinkSpeed();
        wifiScanRecord.wifiSignalStrength = wifiInfo.getRssi();

        List<ScanResult> scanResultList = wifiMan.getScanResults();
        String connectingSSID = wifiInfo.getSSID();
        String bssid = wifiInfo.getBSSID();

        //connected network
        for (ScanResult result : scanResultList) {

            String scanSSID = result.SSID;
            String scanBSSID = result.BSSID;

            // contains rather than equals lets a quoted connection SSID such as "\"home\"" match
            // the bare scan name home, and the BSSID check pins the exact access point. If several
            // results match, the last one wins.
            if (connectingSSID.contains(scanSSID) && scanBSSID.equals(bssid)) {
                wifiScanRecord.ssid = result.SSID;
                wifiScanRecord.connectedWifiBandFrequency = result.frequency;
            }

        }

        LocationEx location = locationProvider.getBestLastKnownLocation(contextRef.get());
        lastLocation =
                locationProvider.selectBetterLocation(location, lastLocation);
        // The fields are copied from the fresh location, and only when both it and the kept better
        // location exist.
        if ( lastLocation != null && location != null ) {
            wifiScanRecord.locationTimeStamp = location.getTime();
            wifiScanRecord.latitude = location.getLatitude();
            wifiScanRecord.longitude = location.getLongitude();
            wifiScanRecord.accuracy = location.getAccuracy();
            wifiScanRecord.locationProvider = location.getProvider();
        }
        wifiScanRecord.timeStamp = System.currentTimeMillis();

        long mobRx = TrafficStats.getMobileRxBytes();
        long mobTx = TrafficStats.getMobileTxBytes();

        // Subtracting the mobile counters leaves non-mobile traffic. For example, total rx 5000
        // minus mobile 1200 gives 3800, and with a previous reading of 3000 dataRx is 800.
        long curRxBytes = TrafficStats.getTotalRxBytes() - mobRx;
        long curTxBytes = TrafficStats.getTotalTxBytes() - mobTx;

        if ( hasLastReading ) {
            wifiScanRecord.dataRx = curRxBytes - lastRxBytes;
            wifiScanRecord.dataTx = curTxBytes - lastTxBytes;
        }

        // The baseline moves on every call, so each record covers only the time since the previous
        // sample.
        lastRxBytes = curRxBytes;
        lastTxBytes = curTxBytes;
        hasLastReading = true;

        wifiInfoSamples.add(wifiScanRecord);
    }

    /**
     * The type is held in a static field, so it tags every later delta and decides whether that
     * delta adds to txTotal and rxTotal, which only happens for type 0.
     */
    public void setNetworkType( int networkType) {
        TrafficCounter.sampleIndex = networkType;
    }

    /**
     * Each delta is measured against the static baselines. A zero baseline only sets the
     * baselines, when both inputs are positive. Negative inputs clear the baselines. A negative
     * delta is parked as pendingSample and the baselines are reset. In each of these cases nothing
     * is recorded, and the sample returned is still measured against the old baseline.
     */
    public synchronized TrafficDelta accumulateTraffic(long absTx, long absRx) {
        TrafficDelta sample = new TrafficDelta(TrafficCounter.sampleIndex,
                absTx - TrafficCounter.txBaseline, absRx - TrafficCounter.rxBaseline);

        if ( TrafficCounter.rxBaseline == 0L || TrafficCounter.txBaseline == 0L) {
            if ( absRx > 0L && absTx > 0L) {
                TrafficCounter.txBaseline = absTx;
                TrafficCounter.rxBaseline = absRx;
            }

            return sample;
        }

        if ( absRx < 0L || absTx < 0L ) {
            TrafficCounter.txBaseline = 0L;
            TrafficCounter.rxBaseline = 0L;

            return sample;
        }

        if ( sample.txDelta < 0L || sample.rxDelta < 0L)
        {
            pendingSample = sample;
            TrafficCounter.txBaseline = absTx;
            TrafficCounter.rxBaseline = absRx;

            return sample;
        }

        // The parked negative delta is merged only when both new deltas are larger than its
        // magnitude, e.g. pending tx -300 and new tx 500 gives a recorded 200.
        if (pendingSample != null
                && sample.txDelta > Math.abs(pendingSample.txDelta)
                && sample.rxDelta > Math.abs(pendingSample.rxDelta)) {
            sample.txDelta += pendingSample.txDelta;
            sample.rxDelta += pendingSample.rxDelta;
            pendingSample = null;
        }

        TrafficCounter.txDelta += sample.txDelta;
        TrafficCounter.rxDelta += sample.rxDelta;

        if ( TrafficCounter.sampleIndex == 0) {
            TrafficCounter.txTotal += sample.txDelta;
            TrafficCounter.rxTotal += sample.rxDelta;
        }

        ArrayList<TrafficDelta> samples = null;
        try{
            samples = samplesByType.get(sample.networkType);
        }
        catch(Exception e){
            samples = null;
        }
        if ( samples == null ) {
            samples = new ArrayList<TrafficDelta>();
            samplesByType.put(sample.networkType, samples);
        }
        samples.add(sample);

        TrafficCounter.txBaseline = absTx;
        TrafficCounter.rxBaseline = absRx;

        return sample;
    }

    /**
     * Only type 0 is drained here, so deltas filed under other network types stay in their lists.
     */
    public TrafficDelta getTrafficSnapshot() {
        TrafficStatsReader tStats = TrafficStatsReader.getInstance();
        accumulateTraffic(tStats.getTotalTxBytes(), tStats.getTotalRxBytes());

        return drainSamplesForType(0);
    }

    /**
     * Sums and empties the list for one type, e.g. deltas (tx 100, rx 40) and (tx 50, rx 10) give
     * (150, 50). An unknown type gives a zero delta.
     */
    private synchronized TrafficDelta drainSamplesForType(int type) {
        ArrayList<TrafficDelta> samples = null;
        try {
            samples = samplesByType.get(type);
        }
        catch( Exception e )
        {
            samples = null;
        }
        TrafficDelta aggrSample = new TrafficDelta(type, 0, 0);

        if ( samples == null ) return aggrSample;

        for ( int idx = 0; idx < samples.size(); idx++ ) {
            aggrSample.txDelta += samples.get(idx).txDelta;
            aggrSample.rxDelta += samples.get(idx).rxDelta;
        }
        samples.clear();

        return aggrSample;
    }

    /**
     * With a null session, the queued records are kept for a later flush.
     */
    public synchronized void flushWifiSamples(AppSession currentSession) {
        if ( currentSession != null ) {

            for ( WifiScanRecord record: wifiInfoSamples){
                currentSession.addWifiScanRecord(record);
            }
            wifiInfoSamples.clear();

        }
    }



}
