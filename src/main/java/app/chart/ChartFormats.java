/*
 * Turns raw chart numbers, timestamps and integer codes into display strings for the chart
 * screens. formatValue renders a float as a whole number, and formatDateLabel picks a date pattern
 * by mode. The two label methods map period and mode codes to string resources, falling back to a
 * default resource for unlisted codes. The only shared state is a static DecimalFormat created on
 * first use.
 */
package app.chart;

import android.content.Context;

import com.melrotia.cellinfolite.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ChartFormats {
    /**
     * Created by the first formatValue call that needs it and reused by every later call.
     */
    static DecimalFormat format;

    public static String formatValue(float value) {
        // The -200 sentinel is shown as an empty label.
        if (value == -200.0F){
            return "";
        }

        if (format == null) {
            // The "#" pattern keeps no fraction digits, so values are rounded with DecimalFormat's
            // default half-even rule: 12.5 gives "12" and 13.5 gives "14".
            format = new DecimalFormat("#");
        }

        return format.format(value);
    }

    public static String formatDateLabel(int mode, long date) {
        Calendar dateCal = Calendar.getInstance();
        SimpleDateFormat sdf;

        // Mode 0 gives the short weekday name, mode 1 gives month/day, and every other mode gives
        // the short month plus a two-digit year.
        if (mode == 0) {
            sdf = new SimpleDateFormat("E");
        } else if (mode == 1) {
            sdf = new SimpleDateFormat("M/d");
        } else if (mode == 2) {
            sdf = new SimpleDateFormat("MMM, yy");
        } else if (mode == 3) {
            sdf = new SimpleDateFormat("MMM, yy");
        } else {
            sdf = new SimpleDateFormat("MMM, yy");
        }
        dateCal.setTimeInMillis((long) date);
        String retString = sdf.format(dateCal.getTime());

        // The year is always the last two characters ("yy"), so the apostrophe lands just
        // before the year. Modes above 3 keep the plain form.
        if (mode == 3) {
            StringBuilder yearString = new StringBuilder(retString);
            yearString.insert(retString.length() - 2, "'");
            retString = yearString.toString();

        } else if (mode == 2) {
            StringBuilder monthYearString = new StringBuilder(retString);
            monthYearString.insert(retString.length() - 2, "'");
            retString = monthYearString.toString();
        }

        return retString;
    }

    public static String getPeriodLabel(final Context context, int period) {
        String periodLabel = "";
        // Codes 0 and 3 to 6 each have their own label; anything else, including negatives, falls
        // to defaultTypeLabel.
        if (period == 3) {
            periodLabel = context.getResources().getString(R.string.type3Label);
        } else if (period == 4) {
            periodLabel = context.getResources().getString(R.string.type4Label);
        } else if (period == 5) {
            periodLabel = context.getResources().getString(R.string.type5Label);
        } else if (period == 6) {
            periodLabel = context.getResources().getString(R.string.type6Label);
        } else if (period == 0) {
            periodLabel = context.getResources().getString(R.string.type0Label);
        } else {
            periodLabel = context.getResources().getString(R.string.defaultTypeLabel);
        }

        return periodLabel;
    }

    public static String getModeLabel(final Context context, int mode) {
        String modeLabel = "";
        if (mode == 0) {
            modeLabel = context.getResources().getString(R.string.mode0Label);
        } else if (mode == 1) {
            modeLabel = context.getResources().getString(R.string.mode1Label);
        } else if (mode == 2) {
            modeLabel = context.getResources().getString(R.string.mode2Label);
        } else if (mode == 3) {
            modeLabel = context.getResources().getString(R.string.mode3Label);
        } else if (mode == -1) {
            modeLabel = context.getResources().getString(R.string.mode0Label);
        } else {
            modeLabel = context.getResources().getString(R.string.defaultModeLabel);
        }

        return modeLabel;
    }
}
