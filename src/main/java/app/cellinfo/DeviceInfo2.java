/*
 * Gathers device, build and screen facts once at construction and formats them into a plain-text
 * report. The constructor reads Build values, the window and real display sizes, density and
 * screen layout, and works out the diagonal in inches. setBuildInfo, setNavigationKeys and
 * setMemoryInfo fill the remaining fields afterwards. buildReport only reads fields, so any setter
 * not called before it leaves its default: a null build flavor and id, navigation keys false and
 * memory "RAM: -".
 */
package app.cellinfo;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;

import androidx.annotation.RequiresApi;

import com.melrotia.cellinfolite.app.Global1;

import java.util.Locale;

public class DeviceInfo2 {
    private String buildFlavor;
    private String buildDisplay;
    private String appVersion;
    private String dpiBucket;
    private String buildId;
    private String screenSizeType;
    public String radioVersion;
    public String hardware;
    public String deviceModel;
    public float widthDp;
    public float heightDp;
    public SpannableString androidRelease;
    private Point screenSizePx;
    private Point realSizePx;
    private float heightPx;
    private float widthPx;
    private float density;
    private float scaledDensity;
    private int densityDpi;
    public float screenInches;
    private boolean navigationKeys;
    private String memoryInfo = "RAM: -";
    int sdkVersion;

    /**
     * Subtracts the navigation-bar and cutout insets from the window bounds, ignoring visibility
     * so that hidden bars still count. For example, bounds of 1080x2400 with top and bottom insets
     * of 80 and 130 give 1080x2190.
     */
    @RequiresApi(api = Build.VERSION_CODES.R)
    public Point currentScreenSize(Context context, Point point) {
        WindowManager windowManager = (WindowManager) context.getSystemService(context.WINDOW_SERVICE);
        WindowMetrics metrics = windowManager.getCurrentWindowMetrics();
        Insets insets = metrics.getWindowInsets().getInsetsIgnoringVisibility(
                WindowInsets.Type.navigationBars() | WindowInsets.Type.displayCutout());
        int insetsWidth = insets.right + insets.left;
        int insetsHeight = insets.top + insets.bottom;
        Rect bounds = metrics.getBounds();
        return new Point(
                bounds.width() - insetsWidth,
                bounds.height() - insetsHeight);
    }
    public DeviceInfo2(Display display, DisplayMetrics metrics, String applicationName, String applicationVersion, int screenLayout) {
        sdkVersion = Build.VERSION.SDK_INT;
        appVersion = applicationName + " (v." + applicationVersion + ")";
        deviceModel = CellInfoUtils.getDeviceName();
        hardware = CellInfoUtils.capitalize(Build.HARDWARE);
        radioVersion = Build.getRadioVersion();
        androidRelease = CellInfoUtils.getDeviceInfo();
        buildDisplay = Build.DISPLAY;

        screenSizePx = new Point();
        realSizePx = new Point();
        // Android Q and below measure through Display.getSize; R and above use WindowMetrics with
        // Global1.instance as the context.
        if (sdkVersion <= Build.VERSION_CODES.Q)
            display.getSize(screenSizePx);
        else if (sdkVersion >= Build.VERSION_CODES.R) {
            // window size without navigation bars and display cutout
            screenSizePx = currentScreenSize(Global1.instance, screenSizePx);
        }
        // The real size covers the full display, including the areas the window sizes above leave
        // out.
        display.getRealSize(realSizePx);

        heightPx = metrics.heightPixels;
        widthPx = metrics.widthPixels;
        density = metrics.density;
        densityDpi = metrics.densityDpi;
        // Only exact bucket values match, so a density such as 420 falls to "other_dpi".
        switch (densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                dpiBucket = "ldpi";
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                dpiBucket = "mdpi";
                break;
            case DisplayMetrics.DENSITY_TV:
                dpiBucket = "tvdpi";
                break;
            case DisplayMetrics.DENSITY_HIGH:
                dpiBucket = "hdpi";
                break;
            case DisplayMetrics.DENSITY_400:
                dpiBucket = "400dpi";
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                dpiBucket = "xhdpi";
                break;
            case DisplayMetrics.DENSITY_560:
                dpiBucket = "560dpi";
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                dpiBucket = "xxhdpi";
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                dpiBucket = "xxxhdpi";
                break;
            default:
                dpiBucket = "other_dpi";
                break;
        }
        scaledDensity = metrics.scaledDensity;
        // Pixels divided by density give dp, e.g. 1080 px at density 2.625 is about 411.4 dp.
        widthDp = widthPx / density;
        heightDp = heightPx / density;
        // The mask keeps only the size bits of the layout flags; an unset or unknown size reads
        // "undefined".
        switch (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                screenSizeType = "small";
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                screenSizeType = "normal";
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                screenSizeType = "large";
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                screenSizeType = "xlarge";
                break;
            default:
                screenSizeType = "undefined";
                break;
        }
        // Diagonal in inches from the real pixels over the per-axis dpi, rounded to one decimal.
        // For example, 1080 and 2400 px at 400 dpi give 2.7 and 6.0 inches, and sqrt(43.29) is
        // about 6.58, shown as 6.6.
        screenInches = Math.round(10 * Math.sqrt(Math.pow(realSizePx.x / metrics.xdpi, 2) + Math.pow(realSizePx.y / metrics.ydpi, 2))) / 10f;
    }

    public String buildReport(boolean isDebug) {
        String report = appVersion + "\n";
        if (isDebug) {
            // buildFlavor and buildId are printed as "null" unless setBuildInfo ran first.
            report += "\nBuild: " + buildFlavor + " / " + buildId + "\n";
        }
        report += "\n";
        report += "Device: " + deviceModel + " - " + hardware + "\n";
        report += "Radio: " + radioVersion + "\n";
        report += "Android: " + androidRelease + " - " + buildDisplay + "\n";
        report += memoryInfo + "\n";
        report += "Screen size type: " + screenSizeType + "\n";
        // The real-size line appears only without navigation keys. Locale.US keeps the formatted
        // numbers in ASCII digits whatever the device locale.
        if (!navigationKeys)
            report += "Screen Real Size: " + realSizePx.x + "x" + realSizePx.y + "(px), " +
                    String.format(Locale.US,"%.0f x %.0f(dp)", realSizePx.x * 1f / density, realSizePx.y * 1f / density) +
                    "\n";
        report += "Screen Size: " + screenSizePx.x + "x" + screenSizePx.y + "(px), " +
                String.format(Locale.US, "%.0f x %.0f(dp)", screenSizePx.x * 1f / density, screenSizePx.y * 1f / density) +
                "\n";
        report += "Screen Size: " + String.format(Locale.US, "%.1f\"", screenInches) + "\n";
        report += "DPI: " + densityDpi + " (" + dpiBucket + ")\n";
        report += "Density: " + density + ", Scaled density: " + scaledDensity + "\n";
        report += "Navigation keys: " + navigationKeys + "\n";
        return report;
    }

    public void setBuildInfo(Resources resources, String flavor, long buildTimestamp, String id) {
        // The timestamp is always formatted, but it becomes the flavor only when flavor is null.
        String dateValue = CellInfoUtils.formatDateTz(buildTimestamp, 3);
        if (flavor == null) {
            buildFlavor = dateValue;
        } else {
            buildFlavor = flavor;
        }
        buildId = id;
    }

    public void setNavigationKeys(boolean navkeys) {
        navigationKeys = navkeys;
    }

    public void setMemoryInfo(String memory) {
        memoryInfo = memory;
    }
}
