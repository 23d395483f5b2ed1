// Stand-in for Play services' FusedLocationProviderApi (the GoogleApiClient way to the fused
// location provider); the stand-in behind LocationServices.FusedLocationApi serves it from a
// FusedLocationProviderClient made for the api client's context.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {
    Location getLastLocation(GoogleApiClient client);

    void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener);

    void removeLocationUpdates(GoogleApiClient client, LocationListener listener);
}
