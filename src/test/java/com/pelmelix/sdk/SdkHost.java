package com.pelmelix.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.AccessNetworkConstants;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrength;
import android.telephony.NetworkRegistrationInfo;
import android.telephony.ServiceState;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.monitor.MonitorService;
import app.stats.db.AppSession;

/**
 * The host's part for the SDK's tests: what Android and the device would do around the SDK
 * (providers and services it creates, alarms it fires, telephony, Wi-Fi, location and battery it
 * reports), plus a fresh process for each test, since the SDK's singletons are static.
 */
public final class SdkHost {

    public static JSONObject device(String name) throws Exception {
        try (InputStream in = SdkHost.class.getResourceAsStream("/sdk/" + name)) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** A new process: the SDK's static state from an earlier test is dropped. */
    public static void newProcess() throws Exception {
        host.SimCells.clear();
        // The threads of an earlier test's SDK end with its process.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread() instanceof HandlerThread) {
                looper.quit();
                looper.getThread().join(5000);
            }
        }
        if (getStatic(AppSession.class, "instance") != null) {
            ((AppSession) getStatic(AppSession.class, "instance")).close();
        }
        setStatic(M2Sdk.class, "appMonitorAgent", null);
        setStatic(M2Sdk.class, "monStats", null);
        setStatic(AppMonitorAgent.class, "instance", null);
        setStatic(app.signal2.SdkController.class, "instance", null);
        setStatic(app.signal2.SdkController.class, "appContext", null);
        setStatic(app.signal2.NetworkMonitor.class, "instance", null);
        setStatic(com.pelmelix.sdk.utility.NetworkInfoMonitoringUtil.class, "instance", null);
        setStatic(com.pelmelix.sdk.utility.NetworkInfoMonitoringUtil.class, "monitorThread", null);
        setStatic(com.pelmelix.sdk.utility.NetworkInfoMonitoringUtil.class, "monitorHandler", null);
        setStatic(com.pelmelix.sdk.utility.NetworkDataUtility.class, "instance", null);
        setStatic(AppSession.class, "instance", null);
        setStatic(com.pelmelix.sdk.utility.MonitoringStats.class, "instance", null);
        setStatic(com.pelmelix.sdk.utility.MonitoringStats.class, "enabled", true);
        setStatic(com.pelmelix.sdk.model.M2SDKModel.class, "instance", null);
        setStatic(com.pelmelix.sdk.utility.AnalyticsCrashReporter.class, "instance", null);
        setStatic(app.chart.AnalyticsTracker.class, "instance", null);
        setStatic(com.pelmelix.sdk.receiver.LocationIntentHandler.class, "screenReceiver", null);
        setStatic(MonitorService.class, "running", false);
        setStatic(MonitorService.class, "incomingHandler", null);
        for (String name : new String[]{"coarseLocationGranted", "fineLocationGranted", "networkStateGranted",
                "wifiStateGranted", "locationWifiGranted", "phoneStateGranted", "usageStatsGranted", "backgroundLocationGranted"}) {
            setStatic(com.pelmelix.sdk.utility.PermissionChecker.class, name, null);
        }
        for (String name : new String[]{"txBaseline", "rxBaseline", "txDelta", "rxDelta", "txTotal", "rxTotal"}) {
            setStatic(com.pelmelix.sdk.vo.TrafficCounter.class, name, 0L);
        }
        Object collector = com.pelmelix.sdk.utility.LocationCollector.getInstance();
        ((List<?>) ReflectionHelpers.getField(collector, "locations")).clear();
        ((List<?>) ReflectionHelpers.getField(collector, "cachedLocations")).clear();
        com.google.firebase.FirebaseApp.clearInstancesForTest();
    }

    /** Android creates the manifest's content providers (Firebase's init provider) at start. */
    public static void startProcess(Application app) {
        Robolectric.setupContentProvider(com.google.firebase.provider.FirebaseInitProvider.class,
                app.getPackageName() + ".firebaseinitprovider");
    }

    /**
     * This host's /proc/mounts lists no /data mount, so the free space a device reports for it is
     * given to the SDK's storage check here.
     */
    public static void reportFreeStorage(long megabytes) {
        com.pelmelix.sdk.model.M2SDKModel model = com.pelmelix.sdk.model.M2SDKModel.getInstance();
        model.freeStorageSpace = megabytes;
        model.timeOfLastStorageCheck = SystemClock.elapsedRealtime();
    }

    /** Runs the main looper and every background looper until nothing is left to do. */
    public static void idle() throws Exception {
        for (int round = 0; round < 10; round++) {
            ShadowLooper.idleMainLooper();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    try {
                        shadowOf(looper).idle();
                    } catch (IllegalStateException ending) {
                        // the looper of an earlier app's thread that is quitting
                    }
                }
            }
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Android creates a service the app started. */
    public static void createStartedServices(Application app) {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(MonitorService.class.getName())) {
                Robolectric.buildService(MonitorService.class, started).create().startCommand(0, 1);
            }
        }
    }

    /** Android fires the app's alarms whose action is given. */
    public static int fireAlarms(Application app, String action) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        int fired = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.operation != null && action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                alarms.fireAlarm(alarm);
                fired++;
            }
        }
        return fired;
    }

    /**
     * The network reports each SIM's serving cell as registered for data (the service state
     * Android 11+ builds records from), and its display info.
     */
    public static void reportServiceState(Application app, JSONObject device, int state) throws Exception {
        TelephonyManager main = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        JSONArray sims = device.optJSONArray("sims");
        for (int i = 0; sims != null && i < sims.length(); i++) {
            TelephonyManager tm = main.createForSubscriptionId(sims.getJSONObject(i).optInt("subId", i + 1));
            ServiceState serviceState = new ServiceState();
            serviceState.setState(state);
            for (CellInfo cell : tm.getAllCellInfo()) {
                if (cell.isRegistered() && state == ServiceState.STATE_IN_SERVICE) {
                    serviceState.addNetworkRegistrationInfo(new NetworkRegistrationInfo.Builder()
                            .setDomain(NetworkRegistrationInfo.DOMAIN_PS)
                            .setTransportType(AccessNetworkConstants.TRANSPORT_TYPE_WWAN)
                            .setRegistrationState(NetworkRegistrationInfo.REGISTRATION_STATE_HOME)
                            .setAccessNetworkTechnology(tm.getDataNetworkType())
                            .setAvailableServices(Collections.singletonList(NetworkRegistrationInfo.SERVICE_TYPE_DATA))
                            .setCellIdentity(cell.getCellIdentity())
                            .build());
                }
            }
            ShadowTelephonyManager shadow = shadowOf(tm);
            shadow.setTelephonyDisplayInfo(ShadowTelephonyManager.createTelephonyDisplayInfo(tm.getDataNetworkType(), TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NONE));
            shadow.setServiceState(serviceState);
        }
    }

    /**
     * Each SIM's modem reports its cells and the serving cells' signal again (to the listeners
     * registered on the subscription's TelephonyManager, which Start.feed set up).
     */
    public static void reportSignal(Application app, JSONObject device) throws Exception {
        TelephonyManager main = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        JSONArray sims = device.optJSONArray("sims");
        for (int i = 0; sims != null && i < sims.length(); i++) {
            TelephonyManager tm = main.createForSubscriptionId(sims.getJSONObject(i).optInt("subId", i + 1));
            List<CellSignalStrength> serving = new ArrayList<>();
            for (CellInfo cell : tm.getAllCellInfo()) {
                if (cell.isRegistered()) serving.add(cell.getCellSignalStrength());
            }
            shadowOf(tm).setAllCellInfo(tm.getAllCellInfo());
            shadowOf(tm).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(serving).build());
        }
    }

    /** The phone joins the first Wi-Fi network of the scan and the Wi-Fi RSSI changes. */
    static void connectWifi(Application app, JSONObject device) throws Exception {
        JSONObject ap = device.getJSONArray("wifi").getJSONObject(0);
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ReflectionHelpers.callConstructor(WifiInfo.class);
        ReflectionHelpers.callInstanceMethod(info, "setSSID",
                ReflectionHelpers.ClassParameter.from(android.net.wifi.WifiSsid.class, android.net.wifi.WifiSsid.fromBytes(ap.getString("ssid").getBytes())));
        ReflectionHelpers.callInstanceMethod(info, "setBSSID", ReflectionHelpers.ClassParameter.from(String.class, ap.getString("bssid")));
        ReflectionHelpers.callInstanceMethod(info, "setRssi", ReflectionHelpers.ClassParameter.from(int.class, ap.getInt("level")));
        ReflectionHelpers.callInstanceMethod(info, "setLinkSpeed", ReflectionHelpers.ClassParameter.from(int.class, 144));
        shadowOf(wifiManager).setConnectionInfo(info);
        ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivityManager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        app.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, ap.getInt("level")));
    }

    /** The device's location providers report a fix. */
    public static void reportLocation(Application app, double lat, double lng, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        shadowOf(locationManager).simulateLocation(location);
    }

    /** The battery broadcast Android sends when the level changes. */
    static void reportBattery(Application app, int level, int plugged) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(android.os.BatteryManager.EXTRA_LEVEL, level)
                .putExtra(android.os.BatteryManager.EXTRA_SCALE, 100)
                .putExtra(android.os.BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(android.os.BatteryManager.EXTRA_STATUS, android.os.BatteryManager.BATTERY_STATUS_DISCHARGING));
    }

    static long rows(String table) {
        Cursor c = AppSession.getInstance().getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + table, null);
        c.moveToFirst();
        long n = c.getLong(0);
        c.close();
        return n;
    }

    private static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
