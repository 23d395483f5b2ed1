/*
 * Fetches nearby cell sites for the device's carrier from a web service and shows the strongest as
 * markers on a Google map, with a circle for the search range. Locations arrive through
 * onLocationChanged and readings through setSignalInfo. refreshSites queries one to four rounded
 * grid points on a shared background thread, filterBestSites keeps the strongest sites in range,
 * and redrawMarkers and updateCircle post map changes to the main thread. The sites and bestSites
 * lists cross threads under the instance lock. Nothing is drawn until start is called.
 */
package app.obnotro;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.TileOverlay;

import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelmelix.sdk.vo.MobileNetworkSignalInfo;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import com.melrotia.cellinfolite.R;

import com.google.android.gms.maps.GoogleMap;

public class TeldaRixFinder {
    private static final String TAG = "a";

    /**
     * Cached preference values shared by all instances; -1 means not yet read, so the getters load
     * them on first use.
     */
    private static int rangeFilter = -1;
    private static int locationCounts = -1;

    /**
     * One background thread and handler, created lazily in getHandler and shared by every instance
     * for network work.
     */
    private static HandlerThread handlerThread;
    private static Handler handler;
    /**
     * Single OkHttp client shared across instances, built on the first fetchUrl call.
     */
    private static OkHttpClient httpClient;

    private Context appContext;
    /**
     * Every site from the latest refresh. It is filled on the handler thread and read on the main
     * thread, so each access is under the instance lock.
     */
    private ArrayList<SignalSite> sites;
    /**
     * At most getMaxSites entries, ordered strongest first once the list has filled; only these
     * sites get markers.
     */
    private ArrayList<SignalSite> bestSites;
    private GoogleMap map;
    private int maxSites;
    /**
     * markers and markerBySite track the same map markers; addMarker and removeMarker update both
     * so they stay in step.
     */
    private ArrayList<Marker> markers;
    private HashMap<SignalSite, Marker> markerBySite;
    /**
     * Location of the last refresh; onLocationChanged measures movement from it to decide when to
     * fetch again.
     */
    private Location lastLocation;
    private Location currentLocation;
    private Circle circle;
    private SignalSite currentSite;
    /**
     * Range and centre taken from the first response of a refresh. Both are reset to null when a
     * refresh starts, and a null serverLocation makes the next location change fetch again.
     */
    private Integer searchRange;
    private Location serverLocation;
    private TileOverlay refreshTask;
    private MobileNetworkSignalInfo signalInfo;
    // Whether the filter has been started
    private boolean started;

    /**
     * Keeps the application context so the finder does not hold an activity. The refreshSites call
     * at the end returns at once, because signalInfo and currentLocation are still null; fetching
     * starts from onLocationChanged once both are set.
     */
    public TeldaRixFinder(GoogleMap map, Context context, int maxSites) {
        this.map = map;
        this.appContext = context.getApplicationContext();
        this.maxSites = maxSites;
        this.sites = new ArrayList<>();
        markers = new ArrayList<>();
        markerBySite = new HashMap<>();
        bestSites = new ArrayList<>();
        started = false;
        refreshSites();
    }

    /**
     * Rebuilds bestSites from sites. A site is skipped if it lies beyond the range filter from
     * currentLocation or is weaker than the current reading. A kept site is inserted before the
     * first weaker entry, and the list is trimmed back to the cap. Otherwise it is appended while
     * there is room, and the list is sorted when it first fills. An exception is logged and leaves
     * bestSites partly built.
     */
    private synchronized void filterBestSites() {
        Log.d(TAG, "filterTeldaRixSites - " + sites.size());
        this.bestSites.clear();
        SignalSite site = null;
        double strength = 0.0;
        try {
            for (int i = 0; i < this.sites.size(); i++) {
                site = this.sites.get(i);
                Location newLocation = new Location("temp");
                newLocation.setLatitude(site.lat);
                newLocation.setLongitude(site.lon);
                strength = site.maxStrength;
                // distanceTo gives metres, compared with the range filter, which defaults to 1000.
                if (currentLocation.distanceTo(newLocation) > getRangeFilter(appContext)) {
                    continue;
                }
                // Only sites at least as strong as the current reading are kept: with dbm -85, a
                // site of -90 is skipped and one of -85 is kept.
                if (signalInfo.dbm > strength) {
                    continue;
                }
                int max = this.getMaxSites(appContext);
                // Only the first max entries are compared, so an insertion never lands past the
                // cap. Example: max 3, list [-60, -75], site -70 is inserted at index 1, giving
                // [-60, -70, -75].
                int checkLength = this.bestSites.size() < max ? this.bestSites.size() : max;
                for (int x = 0; x < checkLength; x++) {
                    if (bestSites.get(x).maxStrength < strength) {
                        Log.d(TAG, "Add Site: " + site.cellId + ", " + site.maxStrength);
                        this.bestSites.add(x, site);
                        // Inserting into a full list raises its size to max + 1, so the last and
                        // weakest entry is dropped.
                        if (this.bestSites.size() > max) {
                            this.bestSites.remove(max);
                        }
                        break;
                    }
                }
                // contains compares by identity, because SignalSite does not override equals, so a
                // site inserted above is not added twice. A site weaker than every entry is
                // appended only while the list is short.
                if (this.bestSites.size() < max && !this.bestSites.contains(site)) {
                    Log.d(TAG, "Add for Start Site: " + site.cellId);
                    this.bestSites.add(site);
                    // Appended sites are not placed in order, so the list is sorted once when it
                    // first fills; after that, insertion keeps it ordered.
                    if (this.bestSites.size() == max) {
                        Collections.sort(this.bestSites, new Comparator<SignalSite>() {
                            @Override
                            public int compare(SignalSite first, SignalSite second) {
                                // The negated difference puts the larger maxStrength first.
                                return (int) -(first.maxStrength - second.maxStrength);
                            }
                        });
                        Log.d(TAG, "sorted filteredTeldaRixSites");
                    }
                }
            }
            for (int j = 0; j < this.bestSites.size(); j++) {
                Log.d(TAG, "Best Signal Sites: " + this.bestSites.get(j).cellId + ", " + this.bestSites.get(j).maxStrength);
            }

        } catch (Exception ee) {
            Log.w(TAG, "Error: " + ee.getMessage());
        }
    }

    /**
     * Reads the range in metres from default shared preferences on first use; later calls return
     * the cached static value without reading preferences again.
     */
    public static int getRangeFilter(Context context) {
        if (rangeFilter == -1) {
            loadRangeFilter(context);
        }

        return rangeFilter;
    }

    /**
     * Returns the cap on best sites, loaded once in the same way as getRangeFilter.
     */
    public static int getMaxSites(Context context) {
        if (locationCounts == -1) {
            loadMaxSites(context);
        }

        return locationCounts;
    }

    /**
     * Synchronized on the class so that two first callers cannot start two threads. getLooper
     * waits until the new thread has prepared its looper, so the Handler is always bound to a live
     * looper.
     */
    protected synchronized static Handler getHandler() {
        if (handlerThread == null) {
            handlerThread = new HandlerThread("AppUsageHelperThread", Process.THREAD_PRIORITY_FOREGROUND);
            handlerThread.start();

            Looper looper = handlerThread.getLooper();
            handler = new Handler(looper);
        }

        return handler;
    }

    /**
     * Blocks on the request, so it is called only from the handler thread; Android rejects network
     * calls on the main thread. Returns null when the call throws or response.body() is null.
     */
    private String fetchUrl(String urlString) {
        OkHttpClient client;
        // The client is built under the class lock, so concurrent first calls build only one.
        synchronized (TeldaRixFinder.class) {
            if (httpClient == null) {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                // One client for the process, with a 2 MiB disk cache in the app cache directory.
                builder.cache(new Cache(appContext.getCacheDir(), 2 * 1024 * 1024));
                httpClient = builder.build();
            }
            client = httpClient;
        }

        String timeStr = "" + Calendar.getInstance().getTimeInMillis();
        String signature = getSignatureHash(appContext, "SHA");
        // The token joins the signature hash, package name, API key string resource and current
        // milliseconds with "|".
        String signatureString = signature + "|" + appContext.getApplicationContext().getPackageName() + "|" + appContext.getResources().getString(R.string.apiKey) + "|" + timeStr;
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder = requestBuilder.url(urlString);
        // NO_WRAP keeps the Base64 text on one line, as a header value requires.
        requestBuilder = requestBuilder.addHeader("Authorization", "Bearer " + Base64.encodeToString(signatureString.getBytes(), Base64.NO_WRAP));
        Request request = requestBuilder.build();

        try {
            // execute blocks the calling thread. A non-null body is read fully into a string
            // whatever the HTTP status.
            Response response = client.newCall(request).execute();
            if (response.body() != null) {
                String returnedResponse = response.body().string();
                return returnedResponse;
            }
        } catch (Exception ex) {
            Log.w(TAG, "Error retrieving best signal readings - " + ex.getMessage());
        }

        return null;
    }

    /**
     * Digests the first signing certificate with the named algorithm and returns it as
     * colon-separated two-digit lowercase hex, for example bytes 0x0A and 0xFF give 0a:ff. Returns
     * null when there is no signature or any step throws.
     */
    static String getSignatureHash(Context context, String type) {
        try {
            // Get the signing certificate of this package
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getApplicationContext().getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;

            if (signatures.length > 0) {

                Signature signature = signatures[0];

                MessageDigest md = MessageDigest.getInstance(type);
                md.update(signature.toByteArray());

                byte[] md_bytes = md.digest();

                StringBuilder hexString = new StringBuilder();
                for (int i = 0; i < md_bytes.length; i++) {
                    if (i != 0)
                        hexString.append(":");

                    // Masking with 0xFF turns a negative byte such as -1 into 255, so toHexString
                    // gives ff rather than ffffffff. Single digits get a leading zero.
                    String appendString = Integer.toHexString(0xFF & md_bytes[i]);
                    if (appendString.length() == 1)
                        hexString.append("0");
                    hexString.append(appendString);
                }
                return hexString.toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("name not found", e.toString());
        } catch (NoSuchAlgorithmException e) {
            Log.e("no such an algorithm", e.toString());
        } catch (Exception e) {
            Log.e("exception", e.toString());
        }

        return null;
    }

    private static void loadRangeFilter(Context context) {
        // Defaults to 1000 metres when the preference is absent.
        rangeFilter = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getInt("range_filter", 1000);
    }

    private static void loadMaxSites(Context context) {
        locationCounts = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getInt("location_counts", 20);
        // Stored values above 20 are clamped, so a preference of 50 gives 20; smaller values pass
        // through unchanged. The default is 20.
        if (locationCounts > 20) {
            locationCounts = 20;
        }
    }

    private void addDefaultMarker(SignalSite site) {
        addMarker(site, 1.0f);
    }

    /**
     * Removes the marker from the map and from both tracking collections; does nothing if the site
     * has no marker.
     */
    private void removeMarker(SignalSite site) {
        Marker marker = markerBySite.get(site);
        if (marker != null) {
            marker.remove();
            markerBySite.remove(site);
            markers.remove(marker);
        }
    }

    /**
     * Posts to the main looper so that map objects are changed there. The old circle, overlay and
     * current-site marker are removed first. A circle whose radius in metres is the range filter
     * is then drawn at the current location, but only when both the location and the signal info
     * are known.
     */
    private void updateCircle() {
        if (!started) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (circle != null) {
                    circle.remove();
                }
                if (refreshTask != null) {
                    refreshTask.remove();
                }
                if (currentSite != null) {
                    removeMarker(currentSite);
                }
                if (currentLocation != null && signalInfo != null) {
                    circle = map.addCircle(
                            new CircleOptions()
                                    .center(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()))
                                    .radius(getRangeFilter(appContext))
                                    .fillColor(0x113333ff)
                                    .strokeWidth(0.0f)
                    );
                }
            }
        });

    }

    /**
     * Runs on the main thread and locks the instance, because refreshSites may be changing sites
     * on the handler thread. Every marker is removed, then one is added for each entry of sites
     * that is also in bestSites, so markers follow the order of sites.
     */
    private void redrawMarkers() {
        if (!started || sites == null) {
            return;
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (TeldaRixFinder.this) {
                try {
                    for (Marker marker : markers) {
                        marker.remove();
                    }
                    markers.clear();
                    markerBySite.clear();
                    for (int i = 0; i < sites.size(); i++) {
                        SignalSite site = sites.get(i);

                        if (bestSites.contains(site)) {
                            addDefaultMarker(site);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error loading updating markers: " + e.getMessage());
                }
                }
            }
        });

    }

    /**
     * Picks an icon by maxStrength: above -55 excellent, above -70 good, above -80 fair, otherwise
     * poor. So -65 gives good and exactly -70 gives fair. The carrier name is the title and the
     * strength with a dB suffix is the snippet. It is reached from redrawMarkers on the main
     * thread.
     */
    private void addMarker(SignalSite site, float alpha) {
        int resource;
        double dbm = site.maxStrength;
        double lat = site.lat;
        double lng = site.lon;
        if (dbm > -55) {
            resource = R.drawable.signalExcellent;
        } else if (dbm > -70) {
            resource = R.drawable.signalGood;
        } else if (dbm > -80) {
            resource = R.drawable.signalFair;
        } else {
            resource = R.drawable.signalPoor;
        }
        String title = site.maxStrength + "dB";
        Marker marker = map.addMarker(new MarkerOptions()
                .position(new LatLng(lat, lng))
                .icon(BitmapDescriptorFactory.fromResource(resource))
                .anchor(0.5f, 0.5f)
                .alpha(alpha)
                .title(site.carrierName)
                .snippet(title));
        markerBySite.put(site, marker);
        markers.add(marker);
    }

    /**
     * Recomputes best sites from the sites already fetched, then redraws markers and circle,
     * without fetching. Ignored until start.
     */
    public void update() {
        if (!started) {
            return;
        }

        this.filterBestSites();
        this.redrawMarkers();
        this.updateCircle();
    }

    /**
     * Fetches sites for the current location on the shared handler thread. Returns without doing
     * anything until both signal info and a location have been supplied.
     */
    void refreshSites() {
        Log.d(TAG, "refreshTeldaRixSiteLocations");
        if (signalInfo == null || currentLocation == null) {
            return;
        }

        getHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (TeldaRixFinder.this) {
                        // Clearing first makes a refresh replace the previous results instead of
                        // merging with them.
                        sites.clear();
                    }
                    serverLocation = null;
                    searchRange = null;

                    ArrayList<Location> requestLocations = buildRequestLocations(appContext, currentLocation);
                    int counter = 0;
                    String networkType = "2G3G";

                    // LTE is checked before NR on both the data and voice types, so LTE on either
                    // gives 4G even if the other is NR. Any other type stays 2G3G.
                    if (signalInfo.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE || signalInfo.getVoiceNetworkType() == TelephonyManager.NETWORK_TYPE_LTE) {
                        networkType = "4G";
                    } else if (signalInfo.getNetworkType() == TelephonyManager.NETWORK_TYPE_NR || signalInfo.getVoiceNetworkType() == TelephonyManager.NETWORK_TYPE_NR) {
                        networkType = "5G";
                    }
                    Log.d(TAG, "Current Location = " + currentLocation);
                    // Sites from all responses are appended to one list, with no removal of
                    // duplicates.
                    for (Location requestLocation : requestLocations) {
                        Log.d(TAG, "- Request Location = " + requestLocation);
                        String url = "https://signal-service.example/network/teldaRix/findNearby?latitude=" + requestLocation.getLatitude() + "&longitude=" + requestLocation.getLongitude() + "&mcc=" + signalInfo.networkMcc + "&mnc=" + signalInfo.networkMnc + "&networkType=" + networkType;
                        String data = fetchUrl(url);
                        // An unparsable body throws here. The catch then ends the loop and keeps
                        // the sites already added.
                        JSONObject json = new JSONObject(data);
                        // Only the first response, for the rounded current location, sets
                        // searchRange and serverLocation. A missing range key throws and abandons
                        // the rest of the refresh.
                        if (counter == 0) {
                            searchRange = json.getInt("range");
                            if (json.has("location")) {
                                serverLocation = new Location("none");
                                serverLocation.setLatitude(json.getJSONObject("location").getDouble("lat"));
                                serverLocation.setLongitude(json.getJSONObject("location").getDouble("lon"));
                            }
                        }
                        JSONArray signalSiteList = json.getJSONArray("sites");

                        for (int i = 0; i < signalSiteList.length(); i++) {
                            SignalSite site = new SignalSite(signalSiteList.getJSONObject(i));
                            synchronized (TeldaRixFinder.this) {
                                sites.add(site);
                            }
                        }
                        counter += 1;
                    }

                } catch (Exception e) {
                    Log.w(TAG, "Error trying to retrieve best signal sites: " + e.getMessage());
                    e.printStackTrace();
                }
                // Runs after success or failure. lastLocation marks where this refresh happened,
                // and the best sites and markers are rebuilt from whatever was fetched;
                // redrawMarkers still does nothing while stopped.
                lastLocation = currentLocation;
                filterBestSites();
                redrawMarkers();
            }
        });

    }

    /**
     * Clears started and removes the overlay, circle and all markers on the calling thread instead
     * of posting them, then empties both marker collections. Fetched sites are kept, so a later
     * start redraws from them through update.
     */
    public void stop() {
        if (!started) {
            return;
        }
        started = false;

        if (refreshTask != null) {
            refreshTask.remove();
            refreshTask = null;
        }
        if (circle != null) {
            circle.remove();

            circle = null;
        }
        if (markers.size() > 0) {
            for (Marker marker : markers) {
                marker.remove();
            }
            markers.clear();
            markerBySite.clear();
        }
    }

    /**
     * Stores the location and redraws from current data. It fetches again when no server location
     * is known, or when the device has moved more than a third of the range filter since the last
     * refresh. With the default 1000 m, integer division gives 333, so a move of 340 m fetches
     * again.
     */
    public void onLocationChanged(Location location) {
        this.currentLocation = location;
        update();
        if (lastLocation != null) {
            Log.d(TAG, "distance change = " + currentLocation.distanceTo(lastLocation));
        }
        if ((serverLocation == null) || (lastLocation != null && currentLocation.distanceTo(lastLocation) > getRangeFilter(appContext) / 3)) {
            refreshSites();
        }
    }

    /**
     * Stores the reading and redraws the circle. The next update filters by its dbm, and
     * refreshSites reads its codes and network types.
     */
    public void setSignalInfo(MobileNetworkSignalInfo s) {
        this.signalInfo = s;
        updateCircle();
    }

    /**
     * Enables drawing, then filters and draws at once from any sites already fetched.
     */
    public void start() {
        started = true;

        update();
    }

    /**
     * Builds the request locations around the given location, rounded to one decimal,
     * adding the neighbouring grid points when the location lies near a grid edge.
     */
    ArrayList<Location> buildRequestLocations(Context context, Location location) {
        ArrayList<Location> requestLocations = new ArrayList<Location>();

        // Round current location latitude and longitude to 1 decimal
        Location defaultRequestLocation = new Location("none");
        defaultRequestLocation.setLatitude(roundCoordinate(location.getLatitude()));
        defaultRequestLocation.setLongitude(roundCoordinate(location.getLongitude()));
        requestLocations.add(defaultRequestLocation);

        // Get how much in degrees is the search range in latitude and longitude
        double queryRange = getRangeFilter(context) / 100000.0 / 2.0;

        // Copies of the rounded point; each neighbour changes one coordinate.
        Location latitudeChangedLocation = new Location(defaultRequestLocation);
        Location longitudeChangedLocation = new Location(defaultRequestLocation);

        // queryRange treats a degree as about 100 km and halves the range, so the default 1000 m
        // gives 0.005 degrees. A neighbour row is added unless the point lies within that distance
        // of its rounded value. For example, latitude 51.347 rounds to 51.3 and differs by 0.047,
        // so 51.4 is queried too, while 51.302 adds nothing.
        if (Math.abs(location.getLatitude() - defaultRequestLocation.getLatitude()) >= queryRange) {
            double latDiff = location.getLatitude() - defaultRequestLocation.getLatitude();
            double newLatitude = defaultRequestLocation.getLatitude() + (latDiff > 0 ? 0.1 : -0.1);

            // Rounding again removes binary floating error from adding 0.1; for example, 0.1 + 0.2
            // gives 0.30000000000000004.
            newLatitude = Math.round(newLatitude * 10) / 10.0;
            latitudeChangedLocation.setLatitude(newLatitude);
            requestLocations.add(latitudeChangedLocation);
        }

        // Longitude works the same way. For example, -0.128 rounds to -0.1, because
        // Math.round(-1.28) is -1, and the -0.028 offset adds a point at -0.2.
        if (Math.abs(location.getLongitude() - defaultRequestLocation.getLongitude()) >= queryRange) {
            double lonDiff = location.getLongitude() - defaultRequestLocation.getLongitude();
            double newLongitude = defaultRequestLocation.getLongitude() + (lonDiff > 0 ? 0.1 : -0.1);

            newLongitude = Math.round(newLongitude * 10) / 10.0;
            longitudeChangedLocation.setLongitude(newLongitude);
            requestLocations.add(longitudeChangedLocation);
        }

        // Three entries means both a latitude and a longitude neighbour were added, so the
        // diagonal point is queried too, giving at most four requests.
        if (requestLocations.size() == 3) {
            Location bothChangedLocation = new Location(defaultRequestLocation);

            bothChangedLocation.setLatitude(latitudeChangedLocation.getLatitude());
            bothChangedLocation.setLongitude(longitudeChangedLocation.getLongitude());
            requestLocations.add(bothChangedLocation);
        }

        return requestLocations;
    }

    /**
     * Math.round rounds halves toward positive infinity, so 2.25 gives 2.3 and -2.25 gives -2.2.
     */
    private double roundCoordinate(double coordinate) {
        return Math.round(coordinate * 10) / 10.0;
    }
}
