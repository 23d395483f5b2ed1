// Stand-in for Play services' fused location client (the real one asks Play services, which this
// host lacks, so no fix would arrive). This one reads the device's own LocationManager: the last
// known fix of its providers, and the fixes they report while updates are requested, which it
// hands to the caller's LocationCallback or LocationListener on the caller's looper.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
            LocationManager.FUSED_PROVIDER};

    private final Context context;
    private final Map<Object, android.location.LocationListener> registrations = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private LocationManager manager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest last-known fix among the device's providers, or null (a SecurityException fails the task). */
    public Task<Location> getLastLocation() {
        try {
            LocationManager lm = manager();
            Location best = null;
            List<String> all = lm.getAllProviders();
            for (String provider : PROVIDERS) {
                if (!all.contains(provider))
                    continue;
                Location fix = lm.getLastKnownLocation(provider);
                if (fix != null && (best == null || fix.getElapsedRealtimeNanos() > best.getElapsedRealtimeNanos()
                        || (fix.getElapsedRealtimeNanos() == best.getElapsedRealtimeNanos() && fix.getTime() > best.getTime())))
                    best = fix;
            }
            return Tasks.forResult(best);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        return register(request, callback, new Deliver() {
            public void deliver(Location fix) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(fix)));
            }
        }, looper);
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationListener listener, Looper looper) {
        return register(request, listener, new Deliver() {
            public void deliver(Location fix) {
                listener.onLocationChanged(fix);
            }
        }, looper);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        unregister(callback);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationListener listener) {
        unregister(listener);
        return Tasks.forResult(null);
    }

    private interface Deliver {
        void deliver(Location fix);
    }

    /**
     * Listens to GPS (and, below high accuracy, also network) fixes. Every fix is handed on (no
     * minimum time): the host feeds a route's fixes faster than real time, and the caller filters.
     */
    private synchronized Task<Void> register(LocationRequest request, Object key, final Deliver deliver, Looper looper) {
        unregister(key);
        try {
            LocationManager lm = manager();
            android.location.LocationListener listener = new android.location.LocationListener() {
                private int delivered;

                @Override
                public void onLocationChanged(Location fix) {
                    if (delivered < request.getNumUpdates()) {
                        delivered++;
                        deliver.deliver(fix);
                    }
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
            };
            List<String> all = lm.getAllProviders();
            Looper target = looper != null ? looper : Looper.getMainLooper();
            for (String provider : PROVIDERS) {
                if (!all.contains(provider))
                    continue;
                if (LocationManager.NETWORK_PROVIDER.equals(provider) && request.getPriority() == Priority.PRIORITY_HIGH_ACCURACY
                        && all.contains(LocationManager.GPS_PROVIDER))
                    continue;
                lm.requestLocationUpdates(provider, 0L, request.getSmallestDisplacement(), listener, target);
            }
            registrations.put(key, listener);
            return Tasks.forResult(null);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    private synchronized void unregister(Object key) {
        android.location.LocationListener listener = registrations.remove(key);
        if (listener != null)
            manager().removeUpdates(listener);
    }
}
