package com.pelmelix.sdk.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

/**
 * The device's active data network, as the SDK's collectors and speed test use it.
 */
public class NetworkUtils {

    /**
     * The ConnectivityManager.TYPE_* of the active network, or -1 when there is none.
     */
    public static int getActiveDataNetworkType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected() ? networkInfo.getType() : -1;
    }

    /**
     * The active network, or null when there is none.
     */
    public static Network getActiveDataNetwork(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager == null ? null : connectivityManager.getActiveNetwork();
    }
}
