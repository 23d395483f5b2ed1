/*
 * Keeps the last sync URL in private SharedPreferences, so a caller can check whether a URL
 * matches the one saved earlier.
 */
package com.pelmelix.sdk.utility;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

/**
 * Stores the last destination URL used for syncing data
 */
public class SyncUrlStore {

    public static boolean isSyncUrl(Context context, String url) {
        SharedPreferences sharedPreferences =
                context.getSharedPreferences("com.pelmelix.m2appinsight.sdk.utility.SyncHelper",
                        Context.MODE_PRIVATE);
        String storedUrl = sharedPreferences.getString("deviceSyncUrl", "");
        // The match is exact and case-sensitive, and a null url throws NullPointerException.
        return url.compareTo(storedUrl) == 0;
    }

    public static void saveSyncUrl(Context context, String url) {
        SharedPreferences sharedPreferences =
                context.getSharedPreferences("com.pelmelix.m2appinsight.sdk.utility.SyncHelper",
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("deviceSyncUrl", url);
        // The save time in milliseconds is stored next to the URL, but nothing here reads it.
        // commit writes synchronously before it returns.
        editor.putLong("deviceSyncDate", new Date().getTime());
        editor.commit();
    }
}
