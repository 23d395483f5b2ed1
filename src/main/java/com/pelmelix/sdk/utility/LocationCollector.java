package com.pelmelix.sdk.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;

import app.stats.db.AppSession;
import app.stats.db.LocationStore;

import com.pelmelix.sdk.network.NetworkUtils;
import com.pelmelix.sdk.vo.LocationEx;
import com.pelmelix.sdk.vo.MobileNetworkSignalInfo;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Collects, scores and caches device locations.
 */
public class LocationCollector {

    static String TAG = "LocationCollector";

    private static final M2SdkLogger logger = M2SdkLogger.getLogger();

    /**
     * Accepted locations in arrival order. isNewLocation compares each candidate with the last
     * element.
     */
    private ArrayList<LocationEx> locations = new ArrayList<>();

    /**
     * Scored locations, appended in scoring order. removeLocationsBefore relies on the oldest
     * being at the head.
     */
    protected LinkedList<LocationEx> cachedLocations = new LinkedList<>();

    private LocationCollector() {
        // Allocated but never stored
        new ArrayDeque<LocationEx>(10);
    }

    /**
     * Initializes and returns an instance of the LocationCollector. If an instance already exists it is returned
     *
     * @return The applications LocationCollector object
     */
    public static LocationCollector getInstance() {
        return LocationCollector.SingletonHolder.INSTANCE;
    }

    /**
     * Asks once for a network fix. The listener only logs it, and nothing here stores the result.
     * With a null looper, callbacks run on the calling thread's looper.
     */
    public void requestNetworkLocation(final Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean networkLocation = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        logger.d(TAG, "forceNetworkLocationCollection - " + networkLocation);
        if (networkLocation) {
            try {
                locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        logger.d(TAG, "onLocationChanged - " + location);
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {

                    }

                    @Override
                    public void onProviderEnabled(String provider) {

                    }

                    @Override
                    public void onProviderDisabled(String provider) {

                    }
                }, null);
            } catch (SecurityException se) {
                AnalyticsCrashReporter.getInstance().recordException(se, null);
            }
        }
    }

    /**
     * Gets the best location from the last known locations of the available providers.
     *
     * @return the best location from the last known locations across the Network, GPS and Fused
     * providers
     */
    public LocationEx getBestLastKnownLocation(Context context) {

        // This requires you to have either ACCESS_COARSE_LOCATION and/or ACCESS_FINE_LOCATION
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);

        // Returns null when the location service is unavailable.
        if (locationManager == null) {
            return null;
        }

        LocationEx gpsLocation = null;
        LocationEx networkLocation = null;
        LocationEx fusedLocation = null;

        // Each provider has its own try, so one that is unknown or not permitted leaves only its
        // own value null.
        try {
            Location GPSLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (GPSLocation != null) {
                gpsLocation = new LocationEx(GPSLocation);
            }
        } catch (SecurityException | IllegalArgumentException e) {
            AnalyticsCrashReporter.getInstance().recordException(e, null);
        }

        try {
            Location NetworkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (NetworkLocation != null) {
                networkLocation = new LocationEx(NetworkLocation);
            }
        } catch (SecurityException | IllegalArgumentException e) {
            AnalyticsCrashReporter.getInstance().recordException(e, null);
        }

        try {
            Location FusedLocation = locationManager.getLastKnownLocation(
                    LocationManager.FUSED_PROVIDER);
            if (FusedLocation != null) {
                fusedLocation = new LocationEx(FusedLocation);
            }
        } catch (SecurityException | IllegalArgumentException e) {
            AnalyticsCrashReporter.getInstance().recordException(e, null);
        }

        //Compare all three providers and select the best
        LocationEx bestLocation = null;
        // GPS is weighed against network first, then the winner against fused. On a tie the second
        // argument wins, so network beats GPS and fused beats the earlier winner. The result is
        // null only when all three are null.
        bestLocation = selectBetterLocation(gpsLocation, networkLocation);
        bestLocation = selectBetterLocation(bestLocation, fusedLocation);

        return bestLocation;
    }

    /**
     * Checks whether the GPS provider is enabled.
     *
     * @return true if the GPS provider is enabled
     */
    public boolean isGpsEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);

        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Gets the best last known location across all providers and stores it if it is new
     * compared to the last stored location.
     *
     * @return the location if it is new, or null otherwise
     */
    public LocationEx getValidatedLocation(Context context) {
        // Returns null both when there is no fix and when the fix is not new enough to be added.
        LocationEx location = getBestLastKnownLocation(context);

        if (location != null) {
            //Analyze the location for use
            //e.g add it to the cache
            if (addLocation(context, location)) {
                return location;
            } else {
                return null;
            }

        }

        return null;
    }

    /**
     * Checks to see if this is a new location, a location that is either > 50 meters from the last
     * stored location, has less than half of its accuracy radius, or is more than one minute newer
     */
    protected boolean isNewLocation(LocationEx location) {
        // Locks the instance, which is the same lock held by scoreAndRecordLocation and
        // removeLocationsBefore.
        synchronized (this) {

            //Check for "equivalence" of location. A location that is a 50% improvement from
            //the head of the locations list should be considered new.

            if (locations.size() == 0) {
                // The first location is always new.
                return true;
            }

            //Compare the hash of the stored list with the hash of the most recent location
            LocationEx lastLocation = locations.get(locations.size() - 1);
            if (locations.hashCode() == lastLocation.hashCode()) {
                return false;
            }

            //Check for 50 Meters distance
            if (Math.abs(location.distanceTo(lastLocation)) > 50) {
                return true;
            }

            //Check for a 50% increase in accuracy
            if (location.getAccuracy() / lastLocation.getAccuracy() < .5f) {
                return true;
            }

            //check for a new location time
            return (location.getTime() - lastLocation.getTime()) > (60*1000); // One Minute
        }
    }

    /**
     * Adds a new location to the Locations list
     */
    protected boolean addLocation(Context context, LocationEx location) {
        // Only accepted locations are stored and counted under LOCATION_COLLECTED. A rejected
        // location leaves both the list and the stats untouched.
        if (this.isNewLocation(location)) {
            locations.add(location);

            MonitoringStats monitoringStats = MonitoringStats.getInstance(context);
            monitoringStats.recordCount(MonitoringStats.StatKey.LOCATION_COLLECTED);

            return true;
        }

        return false;
    }

    /**
     * Get the active locations being used for location calculation
     *
     * @return the active locations being used for location calculations
     */
    public ArrayList<LocationEx> getLocations() {
        // Shallow copy. Callers cannot change this list, but they share the LocationEx objects.
        return (ArrayList<LocationEx>) locations.clone();
    }

    /**
     * Saves a location to the database if the location has not already been saved.
     * A location that already has an id returns that id.
     */
    public long saveLocation(Context context, LocationEx location, int sessionUID) {
        // -1 means nothing was saved. A location whose id is not -1 returns that id without
        // being scored or stored.
        long locationUID = -1;
        if (location != null) {
            locationUID = location.id;
            if (locationUID == -1) {
                // Scoring runs before the duplicate check, so a location rejected below still
                // enters cachedLocations and affects later scores.
                scoreAndRecordLocation(context, location);

                //Check with the shared preferences that we're not saving a duplicated location
                SharedPreferences preferences = context.getSharedPreferences("locationCollectorPrefs", Context.MODE_PRIVATE);

                long lastSavedSessionLocationTime = preferences.getLong("lastCollectedLocationTime", -1);

                // Duplicates are detected by time alone. A time equal to or earlier than the last
                // saved time is dropped. The value persists in preferences across runs.
                if (lastSavedSessionLocationTime >= location.getTime()) {
                    return -1;
                }

                //The location has not been saved, add it to the database
                LocationStore locationStore = new LocationStore(AppSession.getInstance(context));

                locationUID = locationStore.insertLocation(location);

                logger.d("LocationTest", "Save Location: " + locationUID);

                // The time is recorded only after a successful insert, so a failed insert can be
                // retried with the same location.
                if (locationUID != -1) {
                    //We successfully saved the location, record the value in SharedPrefs
                    SharedPreferences.Editor editor = preferences.edit();

                    editor.putLong("lastCollectedLocationTime",
                            location.getTime());

                    // apply updates the in-memory preferences at once and writes to disk later, so
                    // an immediate second call already sees the new time.
                    editor.apply();
                }
            }
        }

        return locationUID;
    }

    /**
     * Returns true when location should replace currentBestLocation. A null currentBestLocation
     * returns true even if location is also null.
     */
    protected boolean isBetterLocation(LocationEx location, LocationEx currentBestLocation) {

        if (currentBestLocation == null) {
            // A new location is always better than no location
            return true;
        }

        if (location == null)
            return false;

        // Check whether the incoming location is newer than the current best location.
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        // The limit is 120,000 ms, or two minutes. A difference of exactly plus or minus two
        // minutes is judged on accuracy instead.
        boolean isSignificantlyNewer = timeDelta > (1000 * 120);
        boolean isSignificantlyOlder = timeDelta < (-1000 * 120);
        boolean isNewer = timeDelta > 0;

        // If it's been more than two minutes since the current location, use the new location
        // because the user has likely moved.
        if (isSignificantlyNewer) {
            return true;
        } else if (isSignificantlyOlder) {
            // If the new location is more than two minutes older, it must be worse
            return false;
        }

        // Check how far off from the current location the new location's accuracy is
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
                .getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = isSameProvider(location.getProvider(),
                currentBestLocation.getProvider());

        // Determine location quality using a combination of timeliness 
        // and accuracy
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate
                && isFromSameProvider) {
            return true;
        }
        return false;
    }

    /**
     * Returns loc1 only when it beats loc2. A tie or a null loc1 gives loc2, and two nulls give
     * null.
     */
    public LocationEx selectBetterLocation(LocationEx loc1, LocationEx loc2) {
        LocationEx bestLocation = null;

        if (isBetterLocation(loc1, loc2)) {
            bestLocation = loc1;
        } else {
            bestLocation = loc2;
        }

        return bestLocation;
    }

    /**
     * Checks whether two providers are the same
     */
    private boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same provider.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * Lower scores follow signs of movement, such as speed, GPS fixes, or drift between averaged
     * positions. Higher scores follow Wi-Fi use and staying put. The scored location is appended
     * to cachedLocations.
     */
    public synchronized LocationEx scoreAndRecordLocation(Context context, LocationEx location) {
        float score = 0f;

        ArrayList<Object> locationParamsList = new ArrayList<>(Collections.nCopies(22, -1.0));

        // Speed above 3 lowers the score by 5.5.
        if (location.hasSpeed() && location.getSpeed() > 3) {
            score += -5.5;
            locationParamsList.set(0, location.getSpeed());
            location.score = score;
        }

        // The provider match is case-insensitive. A GPS fix lowers the score by 1 here, and cached
        // GPS fixes can lower it by up to 2 more.
        if (location.getProvider().equalsIgnoreCase("gps")) {
            score += -1;
        }

        locationParamsList.set(1, location.getProvider());

        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connManager != null) {

            // Stored on the location because later calls count cached fixes by networkType.
            location.networkType = NetworkUtils.getActiveDataNetworkType(context);

            WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);

            if (wifiManager != null) {
                // On Wi-Fi only the current connection is read. Otherwise the code looks at scan
                // results and the registered cell.
                if (location.networkType == ConnectivityManager.TYPE_WIFI) {
                    // check for Wi-Fi Info
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                    String SSID = wifiInfo.getSSID();
                    int rssi = wifiInfo.getRssi();

                    location.wifiRssi = rssi;

                    // Any non-empty SSID counts as connected and adds 0.5.
                    if (SSID != null && !SSID.equalsIgnoreCase("")) {
                        location.wifiConnected = true;
                        score += 0.5;
                        locationParamsList.set(2, 1.0);
                    }

                    // The RSSI must be strictly above -80. Exactly -80 adds nothing.
                    if (rssi > -80)
                        score += 0.25;
                    locationParamsList.set(3, rssi);
                } else {
                    // Collect the visible wifi signals
                    try {
                        List<ScanResult> wifiNetworks = wifiManager.getScanResults();

                        float wifiLevelSum = 0;
                        long timestamp = 0;
                        for (ScanResult result : wifiNetworks) {
                            wifiLevelSum += result.level;

                            if (result.timestamp > timestamp)
                                timestamp = result.timestamp;
                        }

                        // An empty scan list gives 0f/0, so NaN is stored in slot 18.
                        locationParamsList.set(18, wifiLevelSum / wifiNetworks.size());
                        locationParamsList.set(19, wifiNetworks.size());
                        locationParamsList.set(20, timestamp);
                    } catch (SecurityException se) {
                        AnalyticsCrashReporter.getInstance().recordException(se, null);
                    }

                    // get Local Cellular
                    TelephonyManager telephonyManager = (TelephonyManager) context
                            .getSystemService(Context.TELEPHONY_SERVICE);

                    if (telephonyManager != null) {
                        try {
                            List<CellInfo> cellInfoList = telephonyManager.getAllCellInfo();

                            if (cellInfoList != null) {
                                MobileNetworkSignalInfo registeredSignal = null;
                                // The first registered cell of a known type is used. Unregistered
                                // cells and other types are skipped.
                                for (CellInfo cellInfo : cellInfoList) {
                                    if (!cellInfo.isRegistered())
                                        continue;
                                    if (cellInfo instanceof CellInfoGsm) {
                                        CellInfoGsm cellInfoGsm = (CellInfoGsm) cellInfo;
                                        registeredSignal = new MobileNetworkSignalInfo(cellInfoGsm);
                                        break;
                                    } else if (cellInfo instanceof CellInfoCdma) {
                                        CellInfoCdma cellInfoCdma = (CellInfoCdma) cellInfo;
                                        registeredSignal = new MobileNetworkSignalInfo(cellInfoCdma);
                                        break;
                                    } else if (cellInfo instanceof CellInfoLte) {
                                        CellInfoLte cellInfoLte = (CellInfoLte) cellInfo;
                                        registeredSignal = new MobileNetworkSignalInfo(cellInfoLte);
                                        break;
                                    } else if (cellInfo instanceof CellInfoWcdma) {
                                        CellInfoWcdma cellInfoWcdma = (CellInfoWcdma) cellInfo;
                                        registeredSignal = new MobileNetworkSignalInfo(cellInfoWcdma);
                                        break;
                                    }
                                }

                                // Slot 21 stays -1.0 unless a registered cell was found.
                                if (registeredSignal != null)
                                    locationParamsList.set(21, registeredSignal.dbm);
                            }
                        } catch (SecurityException se) {
                            AnalyticsCrashReporter.getInstance().recordException(se, null);
                        }
                    }
                }
            }
        }

        // With an empty cache, only the speed, GPS and current Wi-Fi points apply.
        if (cachedLocations.size() > 0) {
            //Remove older locations (10 minutes)
            long tenMinutesAgo = location.getTime() - 10 * 60 * 1000;
            removeLocationsBefore(tenMinutesAgo);

            // Locations from the last 5 minutes, including the new one
            int accurateCountNew = 1;
            double accurateLatSumNew = location.getLatitude();
            double accurateLonSumNew = location.getLongitude();

            // Locations from the last 60 seconds, including the new one
            int locationCount60 = 1;
            double latSum60 = location.getLatitude();
            double lonSum60 = location.getLongitude();

            // Accurate locations between two minutes and one minute old
            int locationCountOld = 0;
            double latSumOld = 0;
            double lonSumOld = 0;

            // Accurate locations older than 5 minutes
            int accurateCountOld = 0;
            double accurateLatSumOld = 0;
            double accurateLonSumOld = 0;

            float speedChange60 = 0;
            int speedChangeTotalCount60 = 0;

            float speedChange5min = 0;
            int speedChangeTotalCount5min = 0;

            int wifiSignalSum60 = 0;
            int wifiTotalCount60 = 0;
            boolean wifiColelcted60 = false;

            int wifiSignalSum5min = 0;
            int wifiTotalCount5min = 0;
            boolean wifiColelcted5min = false;

            boolean gpsCounted60 = false;
            boolean gpsCounted5min = false;

            long nonMovingWifiCount = 0;
            long nonMovingCellCount = 0;

            long movingWifiCount = 0;

            Iterator descendingIterator = cachedLocations.iterator();
            while (descendingIterator.hasNext()) {
                LocationEx current = (LocationEx) descendingIterator.next();

                // Analyze Locations within the last 5 minutes
                if (current.getTime() >= location.getTime() - 5 * 60 * 1000) {
                    accurateCountNew++;
                    accurateLatSumNew += current.getLatitude();
                    accurateLonSumNew += current.getLongitude();

                    // The GPS penalty applies at most once per window.
                    if (!gpsCounted5min && current.getProvider().equalsIgnoreCase("gps")) {
                        score += -1;
                        locationParamsList.set(4, 1);
                        gpsCounted5min = true;
                    }

                    if (current.hasSpeed()) {
                        speedChangeTotalCount5min++;
                        speedChange5min += current.getSpeed();
                    }

                    if (!wifiColelcted5min && current.wifiConnected) {
                        wifiColelcted5min = true;

                    }

                    if (current.wifiConnected) {
                        wifiTotalCount5min++;
                        wifiSignalSum5min += current.wifiRssi;
                    }
                }

                // Analyze Locations within the last 60 seconds
                if (current.getTime() >= location.getTime() - 60 * 1000) {
                    locationCount60++;
                    latSum60 += current.getLatitude();
                    lonSum60 += current.getLongitude();

                    if (!gpsCounted60 &&
                            current.getProvider().equalsIgnoreCase("gps")) {
                        score += -1;

                        locationParamsList.set(5, 1.0);

                        gpsCounted60 = true;
                    }

                    if (current.hasSpeed()) {
                        speedChangeTotalCount60++;
                        speedChange60 += current.getSpeed();
                    }

                    if (!wifiColelcted60 && current.wifiConnected)
                        wifiColelcted60 = true;

                    if (current.wifiConnected) {
                        wifiSignalSum60 += current.wifiRssi;
                        wifiTotalCount60++;
                    }
                }

                // Analyze locations between two minutes and one minute old
                if (current.getTime() >= location.getTime() - 2 * 60 * 1000 &&
                        current.getTime() < location.getTime() - 1 * 60 * 1000) {

                    // Only fixes with accuracy under 50 feed the old average. The network counts
                    // below use every fix in the window.
                    if (current.getAccuracy() < 50) {
                        locationCountOld++;
                        latSumOld += current.getLatitude();
                        lonSumOld += current.getLongitude();
                    }

                    int networkType = current.networkType;
                    if (networkType == ConnectivityManager.TYPE_WIFI) {
                        movingWifiCount++;
                    }
                    if (networkType == ConnectivityManager.TYPE_MOBILE) {
                        nonMovingCellCount += current.cellCount;
                    }
                }

                // Analyze locations older than 5 minutes
                if (current.getTime() < location.getTime() - 5 * 60 * 1000) {
                    if (current.getAccuracy() < 50) {
                        accurateCountOld++;
                        accurateLatSumOld += current.getLatitude();
                        accurateLonSumOld += current.getLongitude();
                    }

                    if (current.networkType == ConnectivityManager.TYPE_WIFI) {
                        nonMovingWifiCount++;
                    }
                }
            }

            double latAverageNew = 0;
            double lonAverageNew = 0;
            double latAverageOld = 0;
            double lonAverageOld = 0;

            // This is the mean of the reported speeds in the window. A mean above 0.1 lowers the
            // score by 0.5.
            if (speedChangeTotalCount60 != 0) {
                double sumOfSpeed = speedChange60 / speedChangeTotalCount60;
                if (sumOfSpeed > 0.1) {
                    score += -0.5;
                    locationParamsList.set(6, sumOfSpeed);
                }
            }

            if (speedChangeTotalCount5min != 0) {
                double sumOfSpeed = speedChange5min / speedChangeTotalCount5min;
                if (sumOfSpeed > 0.1) {
                    score += -0.5;
                    locationParamsList.set(7, sumOfSpeed);
                }
            }

            // The accurate 1-to-2-minute average is compared with the 60-second average. The
            // 60-second average has no accuracy filter and includes the new fix. Distances are in
            // km, so 0.02 means 20 m. Beyond that the score drops by 5.5; otherwise it rises by 1.
            if (locationCountOld != 0) {
                latAverageOld = latSumOld / locationCountOld;
                lonAverageOld = lonSumOld / locationCountOld;

                latAverageNew = latSum60 / locationCount60;
                lonAverageNew = lonSum60 / locationCount60;

                double averageDistance = haversineDistance(latAverageOld, lonAverageOld, latAverageNew, lonAverageNew);

                if (averageDistance > 0.02) {
                    score += -5.5;
                    locationParamsList.set(8, averageDistance);
                } else {
                    score += 1;
                    locationParamsList.set(8, averageDistance);
                }
            }

            if (locationCountOld != 0) {
                // This is long division truncated toward zero, so the ratio must reach 2. Example:
                // 3 cells over 2 fixes gives 1, with no penalty. 4 over 2 gives 2, which applies
                // the penalty.
                if (nonMovingCellCount / locationCountOld > 1) {
                    score += -0.5;
                    locationParamsList.set(9, 1.0);
                }

                if (movingWifiCount / locationCountOld > 1) {
                    score += 0.5;
                    locationParamsList.set(10, 1.0);
                }
            }

            // The accurate 5-to-10-minute average is compared with every fix from the last 5
            // minutes, including the new one. Slot 11 is set whichever way the 20 m test goes.
            if (accurateCountOld != 0) {
                latAverageOld = accurateLatSumOld / accurateCountOld;
                lonAverageOld = accurateLonSumOld / accurateCountOld;

                latAverageNew = accurateLatSumNew / accurateCountNew;
                lonAverageNew = accurateLonSumNew / accurateCountNew;

                double averageDistance = haversineDistance(latAverageOld, lonAverageOld, latAverageNew, lonAverageNew);

                if (averageDistance > 0.02) {
                    score += -0.5;
                } else {
                    score += 0.5;
                }
                locationParamsList.set(11, averageDistance);

                // This is integer division, as above. Example: 4 Wi-Fi fixes over 2 accurate fixes
                // gives 2, which adds 0.5.
                if (nonMovingWifiCount / accurateCountOld > 1) {
                    score += 0.5;
                    locationParamsList.set(12, 1.0);
                }
            }

            // A Wi-Fi fix from the last 60 seconds also falls in the 5-minute window, so together
            // these add 1.
            if (wifiColelcted60) {
                score += .5;
                locationParamsList.set(13, 1.0);
            }

            if (wifiColelcted5min) {
                score += .5;
                locationParamsList.set(14, 1.0);
            }

            // Integer division truncates toward zero. Example: a sum of -161 over 2 gives -80,
            // which fails. A sum of -159 over 2 gives -79, which passes. The slot stores the exact
            // mean.
            if (wifiTotalCount60 != 0 && wifiSignalSum60 / wifiTotalCount60 > -80) {
                score += .25;
                locationParamsList.set(15, (double) wifiSignalSum60 / wifiTotalCount60);
            }

            if (wifiTotalCount5min != 0 && wifiSignalSum5min / wifiTotalCount5min > -80) {
                score += .25;
                locationParamsList.set(16, (double) wifiSignalSum5min / wifiTotalCount5min);
            }
        }

        // This replaces any earlier value set on location.score above.
        location.score = score;

        cachedLocations.add(location);

        return location;
    }

    /**
     * Great-circle distance in km on a sphere of radius 6371. Example: 0.0002 degrees of latitude
     * is about 0.022 km.
     */
    private double haversineDistance(double lat1, double lon1, double lat2, double lon2) {
        double radius = 6371;
        double dLatRad = Math.toRadians(lat2 - lat1);
        double dLonRad = Math.toRadians(lon2 - lon1);

        double a = Math.sin(dLatRad / 2) * Math.sin(dLatRad / 2) +
                Math.sin(dLonRad / 2) * Math.sin(dLonRad / 2) *
                        Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2));
        double c = 2 * Math.asin(Math.sqrt(a));
        return radius * c;
    }

    /**
     * Removes fixes from the head until the first one that is not older than time. Any older fix
     * behind a newer one stays in the cache.
     */
    synchronized void removeLocationsBefore(long time) {
        Iterator<LocationEx> iterator = cachedLocations.iterator();
        while (iterator.hasNext()) {
            LocationEx location = iterator.next();
            if (location.getTime() < time) {
                iterator.remove();
            } else {
                break;
            }
        }
    }

    public int getVersion() {
        return 1;
    }

    /**
     * INSTANCE is built when getInstance first touches this class. Class initialization by the JVM
     * makes that happen exactly once, even across threads.
     */
    private static final class SingletonHolder {
        public static final LocationCollector INSTANCE = new LocationCollector();
    }
}
