package com.melrotia.cellinfolite;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import app.cellinfo.CellInfoUtils;
import com.melrotia.cellinfolite.CollectTask;
import com.melrotia.cellinfolite.exit.QuitCallback;
import com.melrotia.cellinfolite.records.RecordBuilder;
import java.util.ArrayList;
import java.util.List;

public class Arxikh extends FragmentActivity
        implements androidx.core.app.ActivityCompat.OnRequestPermissionsResultCallback, SharedPreferences.OnSharedPreferenceChangeListener, CollectTask.CellUpdateListener {

    static String kodeSuffix = "kode";
    CellGroup cellPages;
    CellGroup neighborPages;
    public boolean hasTelephony;
    CellGroup lastSnapshot;
    public boolean dataSimActive;
    CellGroup lastHistorySnapshot;
    public boolean[] cellFlags;
    CellSlotInfo cellPager;
    public int[] signalLevels;
    CellSlotInfo infoStore;
    private LocationManager locationManager;
    public TelephonyManager telephonyManager;
    // maximum number of entries kept in each cell history
    int maxPages;
    // Gms Fused Location Provider
    private com.google.android.gms.location.FusedLocationProviderClient locationClient;
    CellInfo2 cellInfo;
    // Bin width
    int binWidth;
    String cellId;
    String lac;
    String cellLabel;
    String cellDetail;
    int simCount;
    int measureCount;
    int activeSlots;
    boolean firstRun;
    public List<TelephonyManager> telephonyManagers;
    ArrayList<CellGroup> cellHistoryA;
    ArrayList<CellGroup> cellHistoryB;
    int sampleIndex;
    boolean hasCdmaSlot;
    public ArrayList<String> cellIds;
    public int[] gridWidths;
    // Min value for Histogram A (sim #1)
    int boundsMinA;
    // Max value for Histogram A (sim #1)
    int boundsMaxA;
    // Min value for Histogram B (sim #2)
    int boundsMinB;
    // Max value for Histogram B (sim #2)
    int boundsMaxB;
    // # bins to show on the histogram
    int binCount;

    private class CellScanTask extends AsyncTask<Void, Void, Void> {

        // Determine bin count and width, then lower the SIM 1 minimum to match the bin width
        public void computeBinWidth() {
            // Runs only when the SIM 1 and SIM 2 bounds differ in min or max; when they match,
            // binCount, binWidth and boundsMinA keep their old values.
            if (boundsMinA != boundsMinB || boundsMaxA != boundsMaxB) {
                // start with the maximum number of bins
                binCount = 8;
                double x_bar = 1.0 * (boundsMaxA - boundsMinA) / (binCount - 1);
                // A negative width means boundsMaxA is below boundsMinA; nothing is changed in
                // that case.
                if (x_bar < 0)
                    return;
                // With integer bounds this stops at the first binCount where the width reaches
                // exactly 1, that is binCount = range + 1. A range of 3 gives 4 bins. A zero range
                // runs down to one bin, where 0/0 gives NaN and ends the loop.
                while (x_bar < 1) {
                    binCount--;
                    x_bar = 1.0 * (boundsMaxA - boundsMinA) / (binCount - 1);
                }
                // With integer bounds the loop above always leaves a width of exactly 1 or NaN, so
                // this step only fires after the NaN case. It then sets two bins of width 0.
                if (binCount < 8 && x_bar != 1) {
                    binCount++;
                    x_bar = 1.0 * (boundsMaxA - boundsMinA) / (binCount - 1);
                }
                //-- round bin width up to nearest 1
                if (x_bar > 1) {
                    // Fewer bins are tried while rounding the width up would add more than half a
                    // unit. Range 10: 8 bins give 1.43, so try 7 bins, which give 1.67. That is
                    // close enough to 2, so the width becomes 2 with 7 bins.
                    double n_hb = Math.ceil(x_bar);
                    while (n_hb - x_bar > 1 / 2.0) {
                        binCount--;
                        double next = 1.0 * (boundsMaxA - boundsMinA) / (binCount - 1);
                        // Dropping a bin overshot the rounded width, so that bin is restored and
                        // the earlier width is kept.
                        if (next > n_hb) {
                            binCount++;
                            break;
                        } else if (next == n_hb) {
                            x_bar = next;
                            break;
                        }
                        x_bar = next;
                        n_hb = Math.ceil(x_bar);
                    }
                }
                //-- sets the bin width
                binWidth = (int) Math.ceil(x_bar);
                //- round down the bounds to match bin width limits
                boundsMinA = boundsMaxA - (binCount - 1) * binWidth;
            }
        }

        /**
         * A null record also clears lac. An empty record keeps lac, and a non-empty record leaves
         * cellId untouched.
         */
        private void updateCellLabel(CellRecord record) {
            if (record != null) {
                cellDetail = "";
                String networkType = record.networkType;
                if (record.empty) {
                    cellLabel = "--";
                    cellId = null;
                    cellDetail = null;
                } else {
                    cellLabel = networkType + " - " + record.cellId;
                }
            } else {
                cellLabel = "--";
                cellId = null;
                cellDetail = null;
                lac = null;
            }
        }

        /**
         * Each SIM's current group is kept as the "last" snapshot before it is replaced, and the
         * old/new pair is wrapped in a CellSlotInfo. An empty list yields a placeholder
         * CellGroup(true) and adds nothing to history. records must not be null. records2 is only
         * read when simCount > 1; otherwise the SIM 2 fields stay as they were.
         */
        private void updateCellGroups(ArrayList<CellRecord> records, ArrayList<CellRecord> records2) {
            int sdkInt = Build.VERSION.SDK_INT;
            String netCode = cellInfo.netCode;
            RecordBuilder builder = new RecordBuilder(null);
            if (records.size() > 0) {
                lastSnapshot = cellPages;
                cellPages = new CellGroup(records, sampleIndex, builder, 50, sdkInt, netCode);
                addToHistory(records, cellHistoryA, builder, 50, sdkInt, netCode);
                cellPager = new CellSlotInfo(lastSnapshot, cellPages);
            } else {
                lastSnapshot = cellPages;
                cellPages = new CellGroup(true);
                cellPager = new CellSlotInfo(lastSnapshot, cellPages);
            }
            if (simCount > 1) {
                if (records2.size() > 0) {
                    lastHistorySnapshot = neighborPages;
                    neighborPages = new CellGroup(records2, sampleIndex, builder, 50, sdkInt, netCode);
                    addToHistory(records2, cellHistoryB, builder, 50, sdkInt, netCode);
                    infoStore = new CellSlotInfo(lastHistorySnapshot, neighborPages);
                } else {
                    lastHistorySnapshot = neighborPages;
                    neighborPages = new CellGroup(true);
                    infoStore = new CellSlotInfo(lastHistorySnapshot, neighborPages);
                }
            }
        }

        private void addToHistory(ArrayList<CellRecord> records, ArrayList<CellGroup> history, RecordBuilder builder,
                int size, int sdkInt, String netCode) {
            history.add(new CellGroup(records, sampleIndex, builder, size, sdkInt, netCode));
            trimHistory(history);
        }

        // drop the oldest entries until the history fits its maximum size
        private void trimHistory(ArrayList<CellGroup> history) {
            while (history.size() > maxPages) {
                history.remove(0);
            }
        }
    }

    private class ExitListener implements QuitCallback {

        @Override
        public void onDismissed(int cnt) {
            if (isFinishing()) {}
        }

        @Override
        public void onFinish(int qcnt) {
            // Repeated callbacks after the activity has started finishing do nothing.
            if (isFinishing()) {
                return;
            }
            // finish() does not return early, so the warning is still shown after it.
            finish();
            showSecurityWarning(qcnt);
        }

        @Override
        public void onExit(int qcnt) {
            if (isFinishing()) {
                return;
            }
            finish();
            // This ends the whole process, not just the activity.
            System.exit(0);
            gridWidths[17] = 39;
        }
    }

    public static class MessageDialog extends DialogFragment {
        static String message;
        static String title;

        /**
         * Text is kept in static fields, not fragment arguments, so every instance shows whatever
         * the latest newInstance call set.
         */
        static MessageDialog newInstance(String msg, String title_text) {
            MessageDialog f = new MessageDialog();
            message = msg;
            title = title_text;
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialogs
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(title).setMessage(message)
                    .setNegativeButton(getString(R.string.ok_button),
                                       new OkListener(this))
                    .setPositiveButton(getString(R.string.feedback),
                                       new FeedbackListener(this));
            return builder.create();
        }

        @Override
        public void show(FragmentManager manager, String tag) {
            try {
                final FragmentTransaction ft = manager.beginTransaction();
                ft.add(this, tag);
                // Allowing state loss lets the dialog be added after the activity has saved its
                // state. Any exception is dropped, and then no dialog appears.
                ft.commitAllowingStateLoss();
            } catch (Exception e) {
            }
        }
    }

    public static class QuitDialogFragment extends DialogFragment {
        static String message;
        static String title;

        static QuitDialogFragment newInstance(String title_text, String msg) {
            QuitDialogFragment f = new QuitDialogFragment();
            message = msg;
            title = title_text;
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialogs
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(title)
                    .setMessage(message)
                    .setNegativeButton(getString(R.string.quit_button),
                            new QuitListener(this));
            return builder.create();
        }
    }

    public static class PlayStoreDialog extends DialogFragment {
        static SpannableString linkText;
        static String title;

        static PlayStoreDialog newInstance(String message, String title_text) {
            PlayStoreDialog f = new PlayStoreDialog();
            f.setStyle(DialogFragment.STYLE_NORMAL, 0);
            title = title_text;
            // If building the text throws, the dialog shows empty text. If only linkifying fails,
            // it shows the plain message.
            try {
                linkText = new SpannableString(message);
                if (linkText != null) {
                    // make web addresses clickable
                    try {
                        Linkify.addLinks(linkText, Linkify.WEB_URLS);
                    } catch (Exception e4) {
                        linkText = new SpannableString(message);
                    }
                }
            } catch (Exception e3) {
                linkText = new SpannableString("");
            }
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialogs
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            TextView msg = new TextView(getActivity());
            msg.setText(linkText);
            msg.setMovementMethod(LinkMovementMethod.getInstance());
            int pad = (int) CellInfoUtils.scaleByDensity(getActivity().getResources(), 20);
            // The top padding is double the 20 dp used on the other sides.
            msg.setPadding(pad, pad * 2, pad, pad);
            ScrollView sv = new ScrollView(getActivity());
            sv.addView(msg);
            builder.setTitle(title)
                    .setView(sv)
                    .setPositiveButton(getString(R.string.playStore), new PlayStoreListener(this));
            return builder.create();
        }
    }

    /**
     * Like the other dialogs here, its content lives in static fields shared by all instances.
     */
    public static class ReminderDialog extends DialogFragment {
        static SpannableString message;
        static String title;
        static String negativeText;
        static String positiveText;
        static int request;
        static boolean showAgain;

        static ReminderDialog newInstance(String title_text, String msg, String label1, String label2, boolean show, int rq) {
            ReminderDialog f = new ReminderDialog();
            f.setStyle(DialogFragment.STYLE_NORMAL, 0);
            message = new SpannableString(msg);
            title = title_text;
            negativeText = label1;
            positiveText = label2;
            showAgain = show;
            request = rq;
            return f;
        }

        @Override
        public void dismissAllowingStateLoss() {
            // Dismisses only while attached to an activity; otherwise the call does nothing.
            if (getActivity() != null) {
                super.dismissAllowingStateLoss();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            TextView msg = new TextView(getActivity());
            msg.setText(message);
            msg.setMovementMethod(LinkMovementMethod.getInstance());
            int pad = (int) CellInfoUtils.scaleByDensity(getActivity().getResources(), 20);
            msg.setPadding(pad, pad,pad,0);
            CheckBox chk = new CheckBox(getActivity());
            chk.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
            ((LinearLayout.LayoutParams) chk.getLayoutParams()).setMargins(pad,pad,pad,pad);
            chk.setText(getString(R.string.no_show_again));
            // The checkbox means "don't show again", so it starts checked when showAgain is false.
            // ExitReminderDialog takes the flag in the opposite sense.
            chk.setChecked(!showAgain);
            chk.setOnCheckedChangeListener(new CheckedListener(this));
            LinearLayout ll = new LinearLayout(getActivity());
            ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.addView(msg,0);
            ll.addView(chk,1);
            builder.setTitle(title).setView(ll).setNegativeButton(negativeText,
                                                                  new NegativeListener(this))
                    .setPositiveButton(positiveText, new PositiveListener(this));
            return builder.create();
        }

    }

    public static class ExitReminderDialog extends DialogFragment {
        static SpannableString message;
        static String title;
        static String negativeText;
        static String positiveText;
        static int request;
        static boolean dontShowAgain;

        static ExitReminderDialog newInstance(String title_text, String msg, String label1, String label2, boolean donot, int rq) {
            ExitReminderDialog f = new ExitReminderDialog();
            f.setStyle(DialogFragment.STYLE_NORMAL, 0);
            message = new SpannableString(msg);
            title = title_text;
            negativeText = label1;
            positiveText = label2;
            dontShowAgain = donot;
            request = rq;
            return f;
        }

        @Override
        public void dismissAllowingStateLoss() {
            if (getActivity() != null) {
                super.dismissAllowingStateLoss();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialogs
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            TextView msg = new TextView(getActivity());
            msg.setText(message);
            msg.setMovementMethod(LinkMovementMethod.getInstance());
            int pad = (int) CellInfoUtils.scaleByDensity(getActivity().getResources(), 20);
            msg.setPadding(pad, pad,pad,0);
            CheckBox chk = new CheckBox(getActivity());
            chk.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
            ((LinearLayout.LayoutParams) chk.getLayoutParams()).setMargins(pad,pad,pad,pad);
            chk.setText(getString(R.string.exit_app_reminder_no_show_again));
            // Unlike ReminderDialog, the flag passed in here already means "don't show again", so
            // it is used as is.
            chk.setChecked(dontShowAgain);
            chk.setOnCheckedChangeListener(new ReminderCheckedListener(this));
            LinearLayout ll = new LinearLayout(getActivity());
            ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.addView(msg,0);
            ll.addView(chk,1);
            builder.setTitle(title)
                    .setView(ll)
                    .setNegativeButton(negativeText, new ExitNegativeListener(this))
                    .setPositiveButton(positiveText, new ExitPositiveListener(this));
            return builder.create();
        }

    }

    public static class InfoDialog extends DialogFragment {
        static SpannableString message;
        static String title;

        static InfoDialog newInstance(String msg, String title_text, boolean linkify) {
            InfoDialog f = new InfoDialog();
            f.setStyle(DialogFragment.STYLE_NORMAL, 0);
            // This also keeps the SpannableString below from being built from null.
            if (msg == null)    //어떤 값이든 표시되도록
                msg = "...";

            message = new SpannableString(msg);
            title = title_text;

            if (linkify) {
                SpannableString text = message;
                if (text != null) {
                    // make web addresses clickable
                    try {
                        // Linkify marks up the same object held in message. On failure, message is
                        // rebuilt from the raw text so no partial spans remain.
                        Linkify.addLinks(text, Linkify.WEB_URLS);
                    } catch (Exception e1) {
                        message = new SpannableString(msg);
                    }
                }
            }
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialogs
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            TextView msg = new TextView(getActivity());
            msg.setText(message);
            msg.setMovementMethod(LinkMovementMethod.getInstance());
            int pad = (int) CellInfoUtils.scaleByDensity(getActivity().getResources(), 20);
            msg.setPadding(pad, pad * 2, pad, pad);
            ScrollView sv = new ScrollView(getActivity());
            sv.addView(msg);
            builder.setTitle(title)
                    .setView(sv)
                    .setNegativeButton(getString(R.string.ok_button), new InfoOkListener(this));
            return builder.create();
        }
    }
}
