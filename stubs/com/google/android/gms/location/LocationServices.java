// Stand-in for Play services' LocationServices: hands out the fused client and settings client
// stand-ins, which read the device's own LocationManager.
package com.google.android.gms.location;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Map;
import java.util.WeakHashMap;

public final class LocationServices {
    /** The api a GoogleApiClient is built with; its clients are never built here (no Play services). */
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("LocationServices.API",
            new Api.AbstractClientBuilder<Api.Client, Api.ApiOptions.NoOptions>() {
            }, new Api.ClientKey<Api.Client>());

    private static final Map<Context, FusedLocationProviderClient> API_CLIENTS = new WeakHashMap<>();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        private FusedLocationProviderClient clientFor(GoogleApiClient apiClient) {
            Context context = apiClient.getContext();
            synchronized (API_CLIENTS) {
                FusedLocationProviderClient client = API_CLIENTS.get(context);
                if (client == null) {
                    client = new FusedLocationProviderClient(context);
                    API_CLIENTS.put(context, client);
                }
                return client;
            }
        }

        @Override
        public Location getLastLocation(GoogleApiClient apiClient) {
            return clientFor(apiClient).getLastLocation().getResult();
        }

        @Override
        public void requestLocationUpdates(GoogleApiClient apiClient, LocationRequest request, LocationListener listener) {
            clientFor(apiClient).requestLocationUpdates(request, listener, Looper.myLooper());
        }

        @Override
        public void removeLocationUpdates(GoogleApiClient apiClient, LocationListener listener) {
            clientFor(apiClient).removeLocationUpdates(listener);
        }
    };

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(context);
    }

    public static SettingsClient getSettingsClient(Activity activity) {
        return new SettingsClient(activity);
    }
}
