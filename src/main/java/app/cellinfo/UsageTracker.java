/*
 * Counts app launches and decides whether something should be shown, keeping its state in a
 * private SharedPreferences file. The constructor records the install time once, increments and
 * saves the launch count, and loads all four stored values into static fields, so shouldShow on
 * any instance reads what the latest constructor loaded. setOptIn stores the user's choice, which
 * turns shouldShow off; resetLaunchCount restarts the count and stamps the current time, which
 * shouldShow then waits a full window past.
 */
package app.cellinfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import java.util.Date;

public class UsageTracker {
    public boolean enabled = true;
    public static long installTime = -1;
    public static boolean optedIn = false;
    public static long launchCount = 0;
    public static long lastPromptTime = -1;
    /**
     * 1,728,000,000 ms is 20 days; both time conditions in shouldShow use it.
     */
    public long windowMillis = 1728000000L;
    public long maxLaunches = 50;

    public UsageTracker(Context context, PackageInfo packageInfo) {
        SharedPreferences sharedPrefs = context.getSharedPreferences("tistikamou", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPrefs.edit();
        // Epoch zero, the default for any missing timestamp.
        long date = new Date(0).getTime();
        // The install time is written only on a run that has a PackageInfo; without one this
        // instance is disabled and nothing is stored, so the check repeats on the next launch.
        if (!sharedPrefs.contains("myua")) {
            if (packageInfo != null) {
                installTime = new Date(packageInfo.firstInstallTime).getTime();
                edit.putLong("myua", installTime);
            } else {
                this.enabled = false;
                installTime = date;
            }
        }
        // Read, increment, write: the first launch stores 1. Reading "myua" back right after apply
        // works because apply updates the in-memory preferences at once.
        launchCount = sharedPrefs.getLong("myub", 0L) + 1L;
        edit.putLong("myub", launchCount);
        edit.apply();
        installTime = sharedPrefs.getLong("myua", date);
        optedIn = sharedPrefs.getBoolean("myuc", false);
        // With no stored time this is 0, so the last-prompt condition in shouldShow holds until
        // resetLaunchCount stores one.
        lastPromptTime = sharedPrefs.getLong("myud", date);
    }

    /**
     * Removing the count makes the next constructor start again at 1. The static fields keep their
     * old values until the next constructor runs.
     */
    public void resetLaunchCount(Context context) {
        SharedPreferences sharedPrefs = context.getSharedPreferences("tistikamou", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPrefs.edit();
        edit.remove("myub");
        edit.putLong("myud", System.currentTimeMillis());
        edit.apply();
    }

    public void setOptIn(Context context, boolean v) {
        SharedPreferences sharedPrefs = context.getSharedPreferences("tistikamou", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPrefs.edit();
        edit.putBoolean("myuc", v);
        edit.apply();
        // Updates the static copy too, so shouldShow reflects the choice without a restart.
        optedIn = v;
    }

    public boolean shouldShow() {
        if (!this.enabled || optedIn) {
            return false;
        }
        long now = System.currentTimeMillis();
        // True when launches reach maxLaunches, or when the install time and the last prompt time
        // are both at least windowMillis old. Example: launch 10, installed 25 days ago and never
        // prompted gives true; the same with a prompt 5 days ago gives false.
        return !(launchCount < maxLaunches) || (!((now - installTime) < windowMillis) && (!((now - lastPromptTime) < windowMillis)));
    }
}
