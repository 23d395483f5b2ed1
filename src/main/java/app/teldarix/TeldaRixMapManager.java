/*
 * Shows the nearby cell sites with the strongest recorded signal on a Google map around the
 * device. Network snapshots from onNetworkInfoChanged and fixes from onLocationChanged trigger
 * fetchTeldaRixSites. That method queries the service on a shared background thread for up to four
 * rounded grid points and hands the parsed sites to the main looper. There filterBestSites keeps
 * the strongest sites within searchRadius of the current location, up to maxSiteCount, and
 * refreshMarkers draws a marker for each kept site. Drawing happens only between start2 and stop
 * and needs a map from the constructor or setMapController; searchRadius and maxSiteCount are
 * static, so every instance shares them.
 */
package app.teldarix;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.TileOverlay;

import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.melrotia.cellinfolite.R;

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

import com.google.android.gms.maps.GoogleMap;

public class TeldaRixMapManager {
    private static final String TAG = "a";
    private static OkHttpClient okHttpClient;
    /**
     * Everything the last fetch returned; replaced as a whole on the main looper.
     */
    private ArrayList<TeldaRixSite> sites;

    /**
     * Sites within range, strongest first as filterBestSites builds it, never more than
     * maxSiteCount; refreshMarkers draws only these.
     */
    private ArrayList<TeldaRixSite> filteredSites;

    /**
     * Lets a single site's marker be found and removed; kept in step with markers.
     */
    private HashMap<TeldaRixSite, Marker> markerBySite;

    private GoogleMap mapController;

    private NetworkTypeInfo networkInfo;

    private Location currentLocation;

    /**
     * Where the last fetch started from; onLocationChanged measures movement from here.
     */
    private Location lastQueryLocation;

    /**
     * Range reported by the first response of a fetch; reset to null when a fetch starts.
     */
    private Integer searchRange;

    /**
     * Location from the first response of a fetch, null while a fetch runs or when the response
     * had none; onLocationChanged refetches while it is null.
     */
    private Location serverLocation;

    private TeldaRixSite currentSite;

    private ArrayList<Marker> markers;

    private TileOverlay heatmapOverlay;

    private Circle circleOverlay;

    /**
     * Gates all map drawing; set by start2 and cleared by stop.
     */
    private boolean started;

    /**
     * Shared by all instances and created on first use by getBackgroundHandler.
     */
    private static Handler backgroundHandler;

    private static HandlerThread handlerThread;

    /**
     * In metres; the filter distance, the drawn circle's radius, and a third of it (1000 / 3 = 333
     * in integer division) is the movement that triggers a refetch.
     */
    private static int searchRadius = 1000;

    private static int maxSiteCount = 20;

    /**
     * Synchronized so that concurrent first calls create exactly one thread; later calls return
     * the same handler.
     */
    protected static synchronized Handler getBackgroundHandler() {
        if (handlerThread == null) {
            handlerThread = new HandlerThread("AppUsageHelperThread", Process.THREAD_PRIORITY_FOREGROUND);
            handlerThread.start();

            Looper handlerThreadLooper = handlerThread.getLooper();
            backgroundHandler = new Handler(handlerThreadLooper);
        }
        return backgroundHandler;
    }

    private Context appContext;

    /**
     * Only the application context is kept, so the manager does not hold on to the caller's
     * context. The fetch here does nothing until both network info and a location have arrived.
     * The map may still be null (the map tab makes the manager before its map is ready); it is
     * handed over, with the marker-click listener, by setMapController.
     */
    public TeldaRixMapManager(GoogleMap mapController, Context appContext) {

        this.appContext = appContext.getApplicationContext();

        sites = new ArrayList<TeldaRixSite>();
        markers = new ArrayList<Marker>();
        markerBySite = new HashMap<TeldaRixSite, Marker>();
        filteredSites = new ArrayList<TeldaRixSite>();
        started = false;
        fetchTeldaRixSites();
        if (mapController != null)
            setMapController(mapController);
    }

    /**
     * Returns the response body, or null when the call fails or has no body. One client for the
     * process, with a 2 MB disk cache (2 * 1024 * 1024 = 2,097,152 bytes) in the app cache
     * directory.
     */
    private String fetchJson(String url) {
        // Locking on the class keeps two background calls from each building a client and cache on
        // the same directory.
        synchronized (TeldaRixMapManager.class) {
            if (okHttpClient == null) {
                OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
                clientBuilder.cache(new Cache(appContext.getCacheDir(), 2 * (1024 * 1024)));
                okHttpClient = clientBuilder.build();
            }
        }

        // Built fresh for each request: the signing certificate's SHA digest, the package name, a
        // key string from resources and the current time in milliseconds, joined by '|' and then
        // Base64-encoded without line breaks.
        String teldaRixKey = getAppSignatureHash(appContext, "SHA") + "|com.melrotia.cellinfolite|" + appContext.getResources().getString(R.string.best_signal_key) + "|" + Calendar.getInstance().getTimeInMillis();

        Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer " + android.util.Base64.encodeToString(teldaRixKey.getBytes(),Base64.NO_WRAP))
                .build();

        try {
            // execute blocks until the response arrives, which is why this is only called from the
            // background handler; any exception is logged and gives null.
            Response response = okHttpClient.newCall(request).execute();
            if (response.body() != null) {
                return response.body().string();
            }
        } catch(Exception ex) {
            Log.w(TAG, "Error retrieving best signal readings - " + ex.getMessage());
        }

        return null;
    }

    /**
     * Hex digest of the first signing certificate of the fixed package, as colon-separated byte
     * pairs. Returns null when there is no signature, the package or algorithm is not found, or
     * anything else throws.
     */
    static String getAppSignatureHash(Context context, String type)
    {
        try
        {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo("com.melrotia.cellinfolite", PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures.length > 0)
            {
                Signature signature = signatures[0];
                MessageDigest digest = MessageDigest.getInstance(type);
                digest.update(signature.toByteArray());
                byte[] digestBytes = digest.digest();

                StringBuilder hexString = new StringBuilder();
                for (int i = 0; i < digestBytes.length; i++)
                {
                    if (i != 0) {
                        hexString.append(":");
                    }
                    // & 0xFF maps a negative byte to 0..255 before conversion, and single digits
                    // get a leading 0; e.g. bytes 10 and -1 give "0a:ff".
                    String hex = Integer.toHexString(digestBytes[i] & 0xFF);
                    if (hex.length() == 1) {
                        hexString.append("0");
                    }
                    hexString.append(hex);
                }
                return hexString.toString();
            }
            return null;
        } catch (PackageManager.NameNotFoundException localNameNotFoundException) {
            Log.e("name not found", localNameNotFoundException.toString());
        } catch (NoSuchAlgorithmException localNoSuchAlgorithmException) {
            Log.e("no such an algorithm", localNoSuchAlgorithmException.toString());
        } catch (Exception localException){
            Log.e("exception", localException.toString());
        }
        return null;
    }

    /**
     * A site without a marker is ignored; otherwise the marker leaves the map and both
     * collections.
     */
    private void removeMarker(TeldaRixSite site) {
        Marker marker = markerBySite.get(site);
        if (marker != null) {
            marker.remove();
            markerBySite.remove(site);
            markers.remove(marker);
        }
    }

    /**
     * Posts to the main looper because map objects are changed there, and only while started. The
     * old circle and heatmap are removed first so that repeated calls do not stack circles; a new
     * circle is drawn only once both a location and network info are known.
     */
    private void updateOverlays() {
        if (started) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (circleOverlay != null) {
                        circleOverlay.remove();
                    }
                    if (heatmapOverlay != null) {
                        heatmapOverlay.remove();
                    }


                    if (currentSite != null) {
                        removeMarker(currentSite);
                    }

                    if (currentLocation != null && networkInfo != null) {
                        circleOverlay = mapController.addCircle(new CircleOptions()
                                .center(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()))
                                .radius(searchRadius)
                                .fillColor(0x113333ff)
                                .strokeWidth(0));
                    }
                }
            });
        }
    }

    /**
     * Rebuilds filteredSites from sites. Sites farther than searchRadius metres from
     * currentLocation are skipped, and each remaining site goes in ahead of the first kept site
     * with lower maxStrength, so the list runs strongest first. Without a location, distanceTo
     * throws and the catch leaves the list empty, because it was cleared first.
     */
    private void filterBestSites() {
        Log.d(TAG, "filterTeldaRixSites - " + sites.size());
        filteredSites.clear();

        try {
            for (int i=0; i < sites.size(); i++) {
                TeldaRixSite site = sites.get(i);

                Location siteLoc = new Location("temp");
                siteLoc.setLatitude(site.lat);
                siteLoc.setLongitude(site.lon);

                double siteStrength = site.maxStrength;

                // See if it should be included in final results
                if (currentLocation.distanceTo(siteLoc) > searchRadius) {
                    continue;
                }

                // The list never exceeds maxSiteCount, so this is simply its size, capped for
                // safety.
                int endCount = (filteredSites.size() < maxSiteCount) ? filteredSites.size() : maxSiteCount;

                // See if it is to be selected for top sites
                int j = 0;
                boolean found = false;
                while (j < endCount) {
                    TeldaRixSite site2 = filteredSites.get(j);

                    // See if this site has greater strength
                    if (site2.maxStrength < siteStrength) {
                        // Inserting at j keeps strongest-first order; e.g. kept strengths [-60,
                        // -75] and a new -70 site give [-60, -70, -75].
                        filteredSites.add(j, site);
                        found = true;
                        break;
                    }

                    j++;
                }

                if (found) {
                    // Make sure we only keep top N sites
                    if (filteredSites.size() > maxSiteCount) {
                        filteredSites.remove(maxSiteCount);
                    }
                    continue;
                }

                // A site weaker than every kept entry is appended only while there is room.
                // TeldaRixSite does not override equals, so contains matches the same object
                // only.
                if (filteredSites.size() < maxSiteCount && !filteredSites.contains(site)) {

                    Log.d(TAG, "Add for Start Site: " + site.cellId);
                    filteredSites.add(site);

                    if (filteredSites.size() == maxSiteCount) {
                        // Sorted once the list fills; negating the difference puts higher strength
                        // first, e.g. -60 against -75 gives -(15) = -15, so -60 comes before.
                        Collections.sort(filteredSites, new Comparator<TeldaRixSite>() {
                            @Override
                            public int compare(TeldaRixSite site1, TeldaRixSite site2) {
                                return (int) -(site1.maxStrength - site2.maxStrength);
                            }
                        });
                        Log.d(TAG, "sorted filteredTeldaRixSites");
                    }
                }
            }
        } catch (Exception ex) {
            Log.w(TAG, "Error: " + ex.getMessage());
        }
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * started is set before updateAll, which does nothing otherwise.
     */
    public void start2() {
        started = true;
        updateAll();
    }

    /**
     * Clears every drawn object and the marker maps but keeps sites and filteredSites, so a later
     * start2 redraws without a new fetch.
     */
    public void stop() {
        if (started) {
            started = false;

            if (heatmapOverlay != null) {
                heatmapOverlay.remove();
                heatmapOverlay = null;
            }

            if (circleOverlay != null) {
                circleOverlay.remove();
                circleOverlay = null;
            }

            if (markers.size() > 0) {
                for (Marker marker : markers) {
                    marker.remove();
                }

                markers.clear();
                markerBySite.clear();
            }
        }
    }

    public void onNetworkInfoChanged(NetworkTypeInfo networkInfo) {
        // A fetch is needed for the first snapshot or when the voice network type differs from the
        // previous one; other changes, such as new mcc/mnc, only redraw the overlays.
        boolean changed = this.networkInfo == null ? networkInfo != null : networkInfo.getVoiceNetworkType() != this.networkInfo.getVoiceNetworkType();
        this.networkInfo = networkInfo;

        updateOverlays();

        if (changed) {
            fetchTeldaRixSites();
        }
    }

    public void onLocationChanged(final Location location) {
        if (location == null) {
            return;
        }

        currentLocation = location;
        updateAll();

        boolean makeQuery = false;

        // Refresh server if we move X meters
        if (serverLocation == null || (lastQueryLocation != null
                && currentLocation.distanceTo(lastQueryLocation) > searchRadius / 3)) {
            makeQuery = true;
        }

        if (makeQuery) {
            fetchTeldaRixSites();
        }
    }

    /**
     * Snaps the location to the 0.1-degree grid and adds neighbour grid points when the real
     * position lies at least half the search radius, in degrees, from the snapped point. This
     * gives one, two or four query points. E.g. with radius 1000 the threshold is 0.005; latitude
     * 51.537 snaps to 51.5 (off by 0.037), so 51.6 is added; longitude -0.004 snaps to 0.0 (off by
     * 0.004), so no longitude neighbour is added, and the result has two points.
     */
    ArrayList<Location> computeQueryLocations(Location cellLocation) {

        ArrayList<Location> locations = new ArrayList<Location>();
        Location adjustedLocation = new Location("none");
        adjustedLocation.setLatitude(roundToTenth(cellLocation.getLatitude()));
        adjustedLocation.setLongitude(roundToTenth(cellLocation.getLongitude()));
        locations.add(adjustedLocation);

        // Half the search radius in degrees, taking about 100 km per degree
        double halfDegreeRadius = searchRadius / 100000.0 / 2.0;

        // See if requires an extra call for north / south results
        Location extra1 = new Location(adjustedLocation);
        Location extra2 = new Location(adjustedLocation);

        // The results should include the current site, along with additional sites 1/2 the radius to the
        // nearest 1/10th boundaries

        if (Math.abs(cellLocation.getLatitude() - adjustedLocation.getLatitude()) >= halfDegreeRadius) {
            // Steps 0.1 degree towards the real position and re-rounds to drop floating-point
            // drift, e.g. 51.5 + 0.1 gives exactly 51.6.
            extra1.setLatitude(Math.round((adjustedLocation.getLatitude()
                    + ((cellLocation.getLatitude() - adjustedLocation.getLatitude()) > 0 ? 0.1 : -0.1)) * 10) / 10.0);
            locations.add(extra1);
        }

        if (Math.abs(cellLocation.getLongitude() - adjustedLocation.getLongitude()) >= halfDegreeRadius) {
            extra2.setLongitude(Math.round(10 * (adjustedLocation.getLongitude()
                    + ((cellLocation.getLongitude() - adjustedLocation.getLongitude()) > 0 ? 0.1 : -0.1))) / 10.0);
            locations.add(extra2);
        }

        // Three entries means both neighbours were added, so the diagonal corner point is queried
        // as well.
        if (locations.size() == 3) {
            Location extra3 = new Location(adjustedLocation);
            extra3.setLatitude(extra1.getLatitude());
            extra3.setLongitude(extra2.getLongitude());
            locations.add(extra3);
        }
        return locations;
    }

    private double roundToTenth(double val) {
        // Rounds to one decimal, e.g. 51.537 gives 515.37, which rounds to 515 and becomes 51.5.
        return Math.round(val * 10) / 10.0;
    }

    /**
     * Posts to the main looper, removes every marker, then draws one for each site in sites that
     * filteredSites also holds. Any exception is logged, which may leave the map partly redrawn.
     */
    private void refreshMarkers() {
        if (started && sites != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        for (Marker marker : markers) {
                            marker.remove();
                        }
                        markers.clear();
                        markerBySite.clear();

                        for (int i = 0; i < sites.size(); i++) {
                            TeldaRixSite site = sites.get(i);
                            if (filteredSites.contains(site)) {
                                addDefaultMarker(site);
                            }
                        }

                    } catch (Exception ex) {
                        Log.e(TAG, "Error loading updating markers: " + ex.getMessage());
                    }

                }
            });
        }
    }

    private void addDefaultMarker(TeldaRixSite site) {
        addMarker(site, 1.0f);
     }

    /**
     * The icon follows maxStrength: above -55 best, above -70 very good, above -80 good, else ok.
     * E.g. -72 gets the good icon and exactly -55 gets very good. The snippet shows the raw value
     * with "dB" appended.
     */
    private void addMarker(TeldaRixSite site, float alpha) {
        double strength = site.maxStrength;
        double latitude = site.lat;
        double longitude = site.lon;

        int iconId;
        if (strength > -55) {
            iconId = R.drawable.signal_site_best;
        } else if (strength > -70) {
            iconId = R.drawable.signal_site_very_good;
        }  else if (strength > -80) {
            iconId = R.drawable.signal_site_good;
        } else {
            iconId = R.drawable.signal_site_ok;
        }

        String snippet = site.maxStrength + "dB";
        Marker marker = mapController.addMarker(new MarkerOptions()
                .position(new LatLng(latitude, longitude))
                .icon(BitmapDescriptorFactory.fromResource(iconId))
                .anchor(0.5f, 0.5f)
                .alpha(alpha)
                .title(site.carrierName)
                .snippet(snippet));

        markerBySite.put(site, marker);
        markers.add(marker);
    }

    /**
     * Does nothing until network info and a location are both known. Runs on the shared background
     * thread and replaces the previous results on the main looper once the requests finish.
     */
    void fetchTeldaRixSites() {
        Log.d(TAG, "refreshTeldaRixSiteLocations");

        if (networkInfo != null && currentLocation != null) {

            getBackgroundHandler().post(new Runnable() {
                @Override
                public void run() {
                    final ArrayList<TeldaRixSite> fetchedSites = new ArrayList<TeldaRixSite>();
                    try {
                        // Reset so onLocationChanged keeps asking for fetches until a response
                        // carrying a location arrives; fetches queue on the single background
                        // thread.
                        serverLocation = null;
                        searchRange = null;

                        ArrayList<Location> locations = computeQueryLocations(currentLocation);

                        // If using LTE, change param to 4G
                        String networkType = networkInfo.getNetworkType() == 13 || networkInfo.getVoiceNetworkType() == 13 ? "4G" : "2G3G";

                        Log.d(TAG, "Current Location = " + currentLocation);
                        int pass = 0;
                        for (Location location : locations) {
                            Log.d(TAG, "- Request Location = " + location);

                            String sitesUrl = appContext.getString(R.string.best_signal_url) + "?" +
                                    "latitude=" + location.getLatitude() +
                                    "&longitude=" + location.getLongitude() +
                                    "&mcc=" + networkInfo.mcc +
                                    "&mnc=" + networkInfo.mnc +
                                    "&networkType=" + networkType;

                            String result = fetchJson(sitesUrl);

                            // A null body, malformed JSON or a missing "range" or "sites" key
                            // throws and ends the loop; sites from earlier passes are still
                            // delivered.
                            JSONObject obj = new JSONObject(result);
                            // Use the service range and location from the first request
                            if (pass == 0) {
                                searchRange = obj.getInt("range");

                                if (obj.has("location")) {
                                    serverLocation = new Location("none");
                                    serverLocation.setLatitude(obj.getJSONObject("location").getDouble("lat"));
                                    serverLocation.setLongitude(obj.getJSONObject("location").getDouble("lon"));
                                }
                            }

                            JSONArray jList = obj.getJSONArray("sites");

                            for (int i = 0; i < jList.length(); i++) {
                                TeldaRixSite site = new TeldaRixSite(jList.getJSONObject(i));
                                fetchedSites.add(site);
                            }

                            pass++;
                        }

                    } catch (Exception ex) {
                        Log.w(TAG, "Error trying to retrieve best signal sites: " + ex.getMessage());
                        ex.printStackTrace();
                    }

                    // Recorded even when the requests failed, so the movement test in
                    // onLocationChanged restarts from this point.
                    lastQueryLocation = currentLocation;
                    // Results are swapped in on the main looper, where refreshMarkers also reads
                    // the lists. filterBestSites runs even while the manager is stopped, but
                    // refreshMarkers draws only when it is started.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            sites.clear();
                            sites.addAll(fetchedSites);
                            filterBestSites();
                            refreshMarkers();
                        }
                    });
                }
            });
        }
    }

    /**
     * Static, so every manager sees the new value at its next filter, overlay or fetch.
     */
    public static void setSearchRadius(int val, Context context) {
        TeldaRixMapManager.searchRadius = val;
    }

    public static void setMaxSiteCount(int val, Context context) {
        TeldaRixMapManager.maxSiteCount = val;
    }

    /**
     * Does nothing until start2; otherwise it re-filters the current sites now and posts the
     * marker and overlay redraws.
     */
    public void updateAll() {
        if (started) {
            filterBestSites();
            refreshMarkers();
            updateOverlays();
        }
    }

    /**
     * Each new map gets the marker-click listener.
     */
    public void setMapController(GoogleMap mapController) {
        this.mapController = mapController;
        mapController.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Returning true consumes the click, so the map skips its default of moving the
                // camera; the info window is shown here instead.
                marker.showInfoWindow();
                return true;
            }
        });
    }

    /**
     * The location the overlay last worked from, else the newest last-known fix of the device's
     * GPS and network providers; null without one or without location permission.
     */
    public Location getLastLocation(Context context) {
        if (currentLocation != null)
            return currentLocation;
        Location best = null;
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                // getLastKnownLocation throws SecurityException without permission; the catch then
                // returns whatever was found before the failure, so the result is null if the
                // first provider fails.
                Location fix = lm.getLastKnownLocation(provider);
                if (fix != null && (best == null || fix.getTime() > best.getTime()))
                    best = fix;
            }
        } catch (Exception ex) {
            Log.w(TAG, "No last location: " + ex.getMessage());
        }
        return best;
    }
}
