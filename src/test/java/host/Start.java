package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrength;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellIdentityNrBuilder;
import org.robolectric.shadows.CellIdentityWcdmaBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoNrBuilder;
import org.robolectric.shadows.CellInfoWcdmaBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.CellSignalStrengthNrBuilder;
import org.robolectric.shadows.CellSignalStrengthWcdmaBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.SignalStrengthBuilder;
import org.robolectric.shadows.WifiScanResultBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part: the manifest's Application starts as AppHost (content providers and the device
 * state of -Dstate first, see README), then this starts the launcher activity or the component
 * given as -Dcomponent. It prints what the screen shows and writes a PNG.
 * Run it with: mvn -q test -Dtest=Start [-Dcomponent=.activity.X] [-Dstate=device.json]
 * [-Daction=ACTION] [-Dextra=NAME,NAME] [-Dclick=id,id] [-Dwait=3] [-Dpng=target/screen.png]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = AppHost.class)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String state = System.getProperty("state", "");
        JSONObject device = state.isEmpty() ? new JSONObject() : new JSONObject(new String(Files.readAllBytes(Paths.get(state))));
        String name = System.getProperty("component", "");
        Intent intent = name.isEmpty() ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent().setClassName(app, name.startsWith(".") ? app.getPackageName() + name : name);
        if (!System.getProperty("action", "").isEmpty()) intent.setAction(System.getProperty("action"));
        for (String extra : System.getProperty("extra", "").split(",")) if (!extra.isEmpty()) intent.putExtra(extra, true);
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        System.out.println("== starting " + type.getName());
        Activity activity = null;
        if (Activity.class.isAssignableFrom(type)) {
            activity = Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup().get();
        } else if (Service.class.isAssignableFrom(type)) {
            Robolectric.buildService(type.asSubclass(Service.class), intent).create().startCommand(0, 1);
        } else if (BroadcastReceiver.class.isAssignableFrom(type)) {
            ((BroadcastReceiver) type.getDeclaredConstructor().newInstance()).onReceive(app, intent);
        }
        // Android hands a listener the current signal when it registers; Robolectric doesn't, so the
        // modem reports it again once the app listens.
        com.pelmelix.sdk.SdkHost.reportSignal(app, device);
        JSONArray fixes = device.optJSONArray("locations");
        for (int i = 0; fixes != null && i < fixes.length(); i++) {
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location(fixes.getJSONObject(i)));
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        }
        // The wait is real time as well, for the app's background threads (workers, tasks).
        for (int tenth = 0; tenth < 10 * Integer.parseInt(System.getProperty("wait", "3")); tenth++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        for (String id : System.getProperty("click", "").split(",")) {
            if (id.isEmpty() || activity == null) continue;
            int viewId = app.getResources().getIdentifier(id, "id", app.getPackageName());
            View view = viewId == 0 ? null : activity.findViewById(viewId);
            System.out.println("== click " + id + (view == null || !view.isShown() ? ": not on screen" : !view.isEnabled() ? ": disabled" : ""));
            if (view != null && view.isShown() && view.isEnabled()) view.performClick();
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        }
        if (activity != null) {
            System.out.println("== screen of " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
            View root = activity.getWindow().getDecorView();
            print(root);
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            String png = System.getProperty("png", "target/screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== png " + png);
        }
        for (android.app.Notification shown : shadowOf(app.getSystemService(android.app.NotificationManager.class)).getAllNotifications()) {
            System.out.println("== notification: " + shown.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)
                    + " / " + shown.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
        }
    }

    private static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String mark = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") : "";
            System.out.println(mark + ((TextView) view).getText() + (view.isEnabled() ? "" : " (disabled)"));
        } else if (view instanceof CompoundButton) {
            System.out.println(((CompoundButton) view).isChecked() ? "[x]" : "[ ]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }

    /** The first view of the type in the tree under view, depth first. */
    public static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Feeds the app's stored settings, the Android ID, SIMs with their cells, Wi-Fi scan results, location fixes, battery and permissions. */
    public static void feed(Application app, JSONObject device) throws Exception {
        // Every device has an Android ID (Robolectric starts with none).
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID,
                device.optString("androidId", "3f9a1c52e07b4d86"));
        JSONObject preferences = device.optJSONObject("preferences");
        android.content.SharedPreferences.Editor editor = androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).edit();
        for (java.util.Iterator<String> keys = preferences == null ? null : preferences.keys(); keys != null && keys.hasNext(); ) {
            String key = keys.next();
            Object value = preferences.get(key);
            if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
            else editor.putString(key, String.valueOf(value));
        }
        editor.commit();
        JSONArray permissions = device.optJSONArray("permissions");
        for (int i = 0; permissions != null && i < permissions.length(); i++) {
            shadowOf(app).grantPermissions(permissions.getString(i));
        }
        TelephonyManager main = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Android hands the default manager for the default subscription id, SIM or not.
        shadowOf(main).setTelephonyManagerForSubscriptionId(SubscriptionManager.DEFAULT_SUBSCRIPTION_ID, main);
        JSONArray sims = device.optJSONArray("sims");
        List<SubscriptionInfo> infos = new ArrayList<>();
        for (int i = 0; sims != null && i < sims.length(); i++) {
            JSONObject sim = sims.getJSONObject(i);
            int subId = sim.optInt("subId", i + 1);
            String mcc = sim.optString("mcc"), mnc = sim.optString("mnc"), operator = sim.optString("operator");
            infos.add(SubscriptionInfoBuilder.newBuilder().setId(subId).setSimSlotIndex(i).setCarrierName(operator)
                    .setDisplayName(operator).setMcc(mcc).setMnc(mnc).setCountryIso(sim.optString("country")).buildSubscriptionInfo());
            TelephonyManager tm = ReflectionHelpers.callConstructor(TelephonyManager.class,
                    ClassParameter.from(Context.class, app), ClassParameter.from(int.class, subId));
            for (TelephonyManager each : i == 0 ? new TelephonyManager[]{tm, main} : new TelephonyManager[]{tm}) {
                List<CellInfo> cells = new ArrayList<>();
                List<CellSignalStrength> serving = new ArrayList<>();
                // The service state names the serving cell, registered on the SIM's network.
                android.telephony.ServiceState service = new android.telephony.ServiceState();
                JSONArray list = sim.optJSONArray("cells");
                for (int c = 0; list != null && c < list.length(); c++) {
                    CellInfo cell = cell(list.getJSONObject(c), mcc, mnc);
                    cells.add(cell);
                    if (!cell.isRegistered()) continue;
                    serving.add(cell.getCellSignalStrength());
                    service.setState(android.telephony.ServiceState.STATE_IN_SERVICE);
                    service.setOperatorName(operator, operator, mcc + mnc);
                    service.addNetworkRegistrationInfo(new android.telephony.NetworkRegistrationInfo.Builder()
                            .setDomain(android.telephony.NetworkRegistrationInfo.DOMAIN_CS_PS)
                            .setTransportType(android.telephony.AccessNetworkConstants.TRANSPORT_TYPE_WWAN)
                            .setRegistrationState(android.telephony.NetworkRegistrationInfo.REGISTRATION_STATE_HOME)
                            .setAccessNetworkTechnology(sim.optInt("networkType", TelephonyManager.NETWORK_TYPE_UNKNOWN))
                            .setCellIdentity(cell.getCellIdentity()).build());
                }
                org.robolectric.shadows.ShadowTelephonyManager shadow = shadowOf(each);
                shadow.setSimState(TelephonyManager.SIM_STATE_READY);
                shadow.setSimOperator(mcc + mnc);
                shadow.setSimOperatorName(operator);
                shadow.setNetworkOperator(mcc + mnc);
                shadow.setNetworkOperatorName(operator);
                shadow.setSimCountryIso(sim.optString("country"));
                shadow.setNetworkCountryIso(sim.optString("country"));
                shadow.setDataNetworkType(sim.optInt("networkType", TelephonyManager.NETWORK_TYPE_UNKNOWN));
                shadow.setVoiceNetworkType(sim.optInt("networkType", TelephonyManager.NETWORK_TYPE_UNKNOWN));
                shadow.setNetworkType(sim.optInt("networkType", TelephonyManager.NETWORK_TYPE_UNKNOWN));
                shadow.setServiceState(service);
                shadow.setAllCellInfo(cells);
                shadow.setCallbackCellInfos(cells);
                shadow.setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(serving).build());
            }
            shadowOf(main).setTelephonyManagerForSubscriptionId(subId, tm);
        }
        if (sims != null) {
            shadowOf(main).setPhoneCount(Math.max(1, sims.length()));
            shadowOf(main).setActiveModemCount(Math.max(1, sims.length()));
            shadowOf((SubscriptionManager) app.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE)).setActiveSubscriptionInfoList(infos);
            if (!infos.isEmpty()) {
                // A device with SIMs has the telephony feature (Robolectric's package manager has none).
                shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_TELEPHONY, true);
                org.robolectric.shadows.ShadowSubscriptionManager.setDefaultSubscriptionId(infos.get(0).getSubscriptionId());
                org.robolectric.shadows.ShadowSubscriptionManager.setDefaultDataSubscriptionId(infos.get(0).getSubscriptionId());
                org.robolectric.shadows.ShadowSubscriptionManager.setDefaultVoiceSubscriptionId(infos.get(0).getSubscriptionId());
            }
        }
        // The active data connection: mobile on the data SIM, or Wi-Fi when a network of the scan is "connected".
        int data = sims == null || sims.length() == 0 ? -1 : sims.getJSONObject(0).optInt("networkType");
        android.net.NetworkInfo active = data < 0 ? null : org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                android.net.ConnectivityManager.TYPE_MOBILE, data, true, android.net.NetworkInfo.State.CONNECTED);
        if (active != null) active.setSubtype(data, TelephonyManager.getNetworkTypeName(data));
        JSONArray wifi = device.optJSONArray("wifi");
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // A phone's last scan is an empty list when it saw no network (Robolectric's is null).
        List<ScanResult> results = new ArrayList<>();
        shadowOf(wm).setScanResults(results);
        if (wifi != null) {
            for (int i = 0; i < wifi.length(); i++) {
                JSONObject ap = wifi.getJSONObject(i);
                results.add(new WifiScanResultBuilder().setWifiSsid(android.net.wifi.WifiSsid.fromBytes(ap.optString("ssid").getBytes())).setBssid(ap.optString("bssid"))
                        .setRssi(ap.optInt("level")).setFrequency(ap.optInt("frequency", 2412))
                        .setCapabilities(ap.optString("capabilities", "[ESS]")).setTimeSinceSeen(Duration.ZERO).build());
                if (ap.optBoolean("connected")) active = org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                        android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED);
            }
            wm.setWifiEnabled(true);
        }
        shadowOf((android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(active);
        JSONArray fixes = device.optJSONArray("locations");
        if (fixes != null && fixes.length() > 0) {
            LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            Location first = location(fixes.getJSONObject(0));
            shadowOf(lm).setProviderEnabled(first.getProvider(), true);
            shadowOf(lm).setLastKnownLocation(first.getProvider(), first);
        }
        JSONObject battery = device.optJSONObject("battery");
        if (battery != null) {
            app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_LEVEL, battery.optInt("level", 100))
                    .putExtra(BatteryManager.EXTRA_SCALE, 100)
                    .putExtra(BatteryManager.EXTRA_PLUGGED, battery.optInt("plugged", 0))
                    .putExtra(BatteryManager.EXTRA_STATUS, battery.optInt("status", BatteryManager.BATTERY_STATUS_DISCHARGING)));
        }
    }

    private static Location location(JSONObject fix) {
        Location location = new Location(fix.optString("provider", LocationManager.GPS_PROVIDER));
        location.setLatitude(fix.optDouble("lat"));
        location.setLongitude(fix.optDouble("lng"));
        location.setAccuracy((float) fix.optDouble("accuracy", 10));
        location.setTime(fix.optLong("time", System.currentTimeMillis()));
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private static CellInfo cell(JSONObject c, String mcc, String mnc) {
        boolean registered = c.optBoolean("registered");
        switch (c.optString("type", "LTE").toUpperCase()) {
            case "GSM":
                return CellInfoGsmBuilder.newBuilder().setRegistered(registered)
                        .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setMcc(mcc).setMnc(mnc)
                                .setLac(c.optInt("lac")).setCid(c.optInt("cid")).setArfcn(c.optInt("arfcn")).setBsic(c.optInt("bsic")).build())
                        .setCellSignalStrength(CellSignalStrengthGsmBuilder.newBuilder()
                                .setRssi(c.optInt("rssi", -80)).setBer(c.optInt("ber", 0)).setTimingAdvance(c.optInt("ta", 0)).build())
                        .build();
            case "WCDMA":
                return CellInfoWcdmaBuilder.newBuilder().setRegistered(registered)
                        .setCellIdentity(CellIdentityWcdmaBuilder.newBuilder().setMcc(mcc).setMnc(mnc)
                                .setLac(c.optInt("lac")).setCid(c.optInt("cid")).setPsc(c.optInt("psc")).setUarfcn(c.optInt("uarfcn")).build())
                        .setCellSignalStrength(CellSignalStrengthWcdmaBuilder.newBuilder()
                                .setRssi(c.optInt("rssi", -80)).setRscp(c.optInt("rscp", -90)).setEcno(c.optInt("ecno", -10)).build())
                        .build();
            case "NR":
                return CellInfoNrBuilder.newBuilder().setRegistered(registered)
                        .setCellIdentity(CellIdentityNrBuilder.newBuilder().setMcc(mcc).setMnc(mnc)
                                .setNci(c.optLong("nci")).setPci(c.optInt("pci")).setTac(c.optInt("tac")).setNrarfcn(c.optInt("nrarfcn")).build())
                        .setCellSignalStrength(CellSignalStrengthNrBuilder.newBuilder()
                                .setSsRsrp(c.optInt("ssRsrp", -100)).setSsRsrq(c.optInt("ssRsrq", -11)).setSsSinr(c.optInt("ssSinr", 10)).build())
                        .build();
            default:
                return CellInfoLteBuilder.newBuilder().setRegistered(registered)
                        .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc(mcc).setMnc(mnc)
                                .setCi(c.optInt("ci")).setPci(c.optInt("pci")).setTac(c.optInt("tac")).setEarfcn(c.optInt("earfcn")).build())
                        .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder()
                                .setRssi(c.optInt("rssi", -65)).setRsrp(c.optInt("rsrp", -95)).setRsrq(c.optInt("rsrq", -10))
                                .setRssnr(c.optInt("rssnr", 10)).setTimingAdvance(c.optInt("ta", 1)).build())
                        .build();
        }
    }
}
