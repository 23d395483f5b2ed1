package util;

import android.util.Log;

/** Debug log of a labelled width and height. */
public class DebugLog {
    private static final String TAG = "DebugLog";

    public static void d(String label, int width, int height) {
        Log.d(TAG, label + " " + width + "," + height);
    }
}
