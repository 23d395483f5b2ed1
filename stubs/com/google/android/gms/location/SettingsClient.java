// Stand-in for Play services' SettingsClient: checks the request against the device's own
// location providers (LocationManager) instead of asking Play services.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {
    /** LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE */
    static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;

    private final Context context;

    SettingsClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Succeeds when a provider the requests can use is on: GPS for high accuracy, otherwise GPS or
     * network; fails with SETTINGS_CHANGE_UNAVAILABLE (nothing here can switch one on) when none is.
     */
    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = lm != null && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean needGps = false;
        for (LocationRequest r : request.getLocationRequests())
            if (r.getPriority() == Priority.PRIORITY_HIGH_ACCURACY)
                needGps = true;
        boolean satisfied = needGps ? gps : (gps || network || request.getLocationRequests().isEmpty());
        if (satisfied)
            return Tasks.forResult(new LocationSettingsResponse(gps, network));
        return Tasks.forException(new ApiException(new Status(SETTINGS_CHANGE_UNAVAILABLE)));
    }
}
