package util;

import android.content.Context;

import com.melrotia.cellinfolite.R;

import java.text.DecimalFormat;

/**
 * Speed-test figures for display: the SDK measures bytes per second, the screen shows megabits
 * per second with one decimal, the same conversion as the speed gauge.
 */
public class BandwidthFormatter {

    public static String format(Context context, float bytesPerSecond) {
        double megabits = bytesPerSecond / 1024.0 / 1024.0 * 8.0;
        return new DecimalFormat("#.#").format(megabits) + " " + context.getString(R.string.ndt_mb);
    }
}
