/*
 * Prompts users on Android Q and later who hold fine location but not background location to grant
 * background access. It does this in two ways: scheduleReaskDialog posts a delayed in-app dialog,
 * and scheduleBackgroundNotification enqueues one delayed BackgroundPermissionWorkManager job that
 * carries the notification texts. Both paths and the dialog share the default SharedPreferences
 * flag SHOW_BACKGROUND_LOCATION. Ticking the dialog's checkbox clears that flag and cancels the
 * unique work named sendAndroid29UpdateNotification, so neither path fires again. In the same
 * preferences, background_notification_work_pending stops repeat enqueues, and
 * BACKGROUND_LOCATION_FIRST_TIME picks the job's delay.
 */
package app.location;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.melrotia.cellinfolite.R;
import com.pelmelix.activity.PermissionRequestActivity;
import com.pelmelix.utility.BackgroundPermissionWorkManager;

import java.util.concurrent.TimeUnit;

import app.chart.AnalyticsTracker;
import app.chart.EventKeys;

public class BackgroundLocationReminder {
    /**
     * Held only in memory. It is set by scheduleBackgroundNotification, also when work is already
     * pending (the worker runs in a later process, whose Application start sets it again), and
     * read through getPendingIntent.
     */
    private static Intent pendingIntent;

    /**
     * The Handler is created with no Looper argument, so it binds to the calling thread's Looper;
     * call this from the main thread or another thread that has a Looper. The permission and
     * opt-out checks run now, when the call is made, and the posted Runnable does not repeat them.
     */
    public static void scheduleReaskDialog(FragmentActivity activity, String appName, int color) {
        // Shows the reask dialog when fine location is granted but background location is not
        Handler handler = new Handler();

        // Obtained here and captured by the Runnable, so logging uses the application context even
        // if the activity later goes away.
        AnalyticsTracker eventLogger = AnalyticsTracker.getInstance(activity.getApplicationContext());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    activity.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    prefs.getBoolean("SHOW_BACKGROUND_LOCATION", true)) {

                // Show the dialog after a short delay
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Built with the three-argument constructor, so the fragment has the app
                        // name and accent colour it needs to render the message and tint the
                        // checkbox.
                        BackgroundLocationDialog dialog = new BackgroundLocationDialog(activity, appName, color);
                        // The 1800 ms delay can outlive the activity, so nothing is added once it
                        // is finishing.
                        if (!activity.isFinishing()) {
                            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                            ft.add(dialog, "reask");
                            // commitAllowingStateLoss lets the commit go through even if the
                            // activity saved its state during the delay; plain commit would throw
                            // IllegalStateException in that case.
                            ft.commitAllowingStateLoss();
                            // Logged only when the dialog was actually added.
                            eventLogger.logEvent(EventKeys.REASK_DIALOG_SHOWN, null);
                        }
                    }
                }, 1800);

            }
        }
    }

    /**
     * Returns early below Android Q, when the user opted out, when fine location is denied, or
     * when background location is already granted. Otherwise it stores the intent and, unless work
     * is already pending, marks it pending, logs, and enqueues the worker. For example, the first
     * call on a fresh install takes the 48-hour branch and flips BACKGROUND_LOCATION_FIRST_TIME to
     * false, so every later enqueue uses 14 days.
     */
    public static void scheduleBackgroundNotification(Context context, Intent onNoAccessActivity, String background_notification_title, String background_notification_msg,
                                                      String background_notification_channel_title, String background_notification_description) {
        // Schedule the notification 48 hours after the first time and 14 days after on later calls.

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Requires Android Q or later
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // These early returns happen before pendingIntent is assigned, so getPendingIntent
            // stays as it was.
            return;
        }

        // Has the user opted out of this?
        if (!prefs.getBoolean("SHOW_BACKGROUND_LOCATION", true)) {
            return;
        }

        // Does the app already have access?
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED ||
                context.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Has the user opted out of this?
        if (!prefs.getBoolean("SHOW_BACKGROUND_LOCATION", true)) {
            return;
        }

        // Save the intent for later retrieval
        pendingIntent = onNoAccessActivity;

        // Is there already a scheduled OneTimeWorkRequest?
        if (prefs.getBoolean("background_notification_work_pending", false)) {
            // Nothing in this class resets this flag, so while it stays true every later call ends
            // here, after the intent has been stored.
            return;
        }

        // update the prefs so that no more than 1 work request is scheduled
        prefs.edit().putBoolean("background_notification_work_pending", true).apply();

        // Log the notification
        AnalyticsTracker eventLogger = AnalyticsTracker.getInstance(context);
        eventLogger.logEvent(EventKeys.BACKGROUND_NOTIFICATION_SCHEDULED, null);

        // Set up the data to send to the OneTimeWorkRequest
        Data inputData = new Data.Builder()
                .putString("background_notification_title", background_notification_title)
                .putString("background_notification_msg", background_notification_msg)
                .putString("background_notification_channel_title", background_notification_channel_title)
                .putString("background_notification_description", background_notification_description)
                .build();

        // The default is true, so a missing key counts as the first time.
        if (prefs.getBoolean("BACKGROUND_LOCATION_FIRST_TIME", true)) {
            // First time: send the notification after 48 hours
            final OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(BackgroundPermissionWorkManager.class)
                    .setInitialDelay(48, TimeUnit.HOURS)
                    .setInputData(inputData)
                    .build();

            // Flipped before enqueueing, so the next schedule uses 14 days even if KEEP discards
            // this request.
            prefs.edit().putBoolean("BACKGROUND_LOCATION_FIRST_TIME", false).apply();

            // With KEEP, an unfinished unique work item of the same name stays, and this request
            // is dropped. The name matches the one the dialog cancels.
            WorkManager.getInstance(context).enqueueUniqueWork("sendAndroid29UpdateNotification", ExistingWorkPolicy.KEEP, workRequest);

        } else {
            // Later: send the notification after 14 days
            final OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(BackgroundPermissionWorkManager.class)
                    .setInitialDelay(14, TimeUnit.DAYS)
                    .setInputData(inputData)
                    .build();

            // Uses the same unique name as the first-time branch, so one opt-out cancel covers a
            // job from either branch.
            WorkManager.getInstance(context).enqueueUniqueWork("sendAndroid29UpdateNotification", ExistingWorkPolicy.KEEP, workRequest);
        }

    }

    /**
     * Returns null until scheduleBackgroundNotification has reached its assignment in the current
     * process.
     */
    public static Intent getPendingIntent() {
        return pendingIntent;
    }


    /**
     * Builds a non-cancelable dialog from background_location_dialog. It has three exits: the
     * no-access button, the allow-access button and the back key. Each exit applies the opt-out
     * when the checkbox is ticked, logs its outcome, and dismisses the dialog.
     */
    public static class BackgroundLocationDialog extends DialogFragment {
        Activity activity;
        String appName;
        int color;

        /**
         * The fragment framework re-creates dialog fragments through a public no-argument
         * constructor. An instance made this way keeps the fields at their defaults: null strings
         * and colour 0.
         */
        public BackgroundLocationDialog() {
            super();
        }

        public BackgroundLocationDialog(Activity activity, String appName, int color) {
            super();
            this.activity = activity;
            this.appName = appName;
            this.color = color;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final AnalyticsTracker eventLogger = AnalyticsTracker.getInstance(getActivity().getApplicationContext());

            // This one Bundle is shared by all three exit handlers. It is only sent to the tracker
            // after DO_NOT_ASK_AGAIN has been set to true.
            final Bundle bundle = new Bundle();
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), -1);
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            final View dialogView = inflater.inflate(R.layout.background_location_dialog, null);
            builder.setView(dialogView);
            // With cancelable false, tapping outside the dialog does nothing, and the back key is
            // left to the OnKeyListener below.
            builder.setCancelable(false);


            final TextView tvAppNameTitle = (TextView) dialogView.findViewById(R.id.appNameTitle);
            final TextView tvAppNameMsg = (TextView) dialogView.findViewById(R.id.appNameMessage);
            // The app name is wrapped in a font tag carrying the colour value, passed as the
            // format argument of the appNameMessage string, and the result is parsed as HTML.
            tvAppNameMsg.setText(Html.fromHtml(getResources().getString(R.string.appNameMessage, "<font color=\"" + color + "\">" + appName + "</font>")));

            final TextView tvReason1Title = (TextView) dialogView.findViewById(R.id.reason1Title);
            final TextView tvReason1Msg = (TextView) dialogView.findViewById(R.id.reason1Message);

            final TextView tvReason2Title = (TextView) dialogView.findViewById(R.id.reason2Title);
            final TextView tvReason2Msg = (TextView) dialogView.findViewById(R.id.reason2Message);

            final TextView tvNoPermissionMsg = (TextView) dialogView.findViewById(R.id.noPermissionMessage);

            // Unchecked tint for the checkbox, paired with the accent colour used when it is
            // checked.
            final int white = getActivity().getResources().getColor(android.R.color.white);

            bundle.putBoolean(EventKeys.DO_NOT_ASK_AGAIN, false);
            final CheckBox cbDontShowAgain = (CheckBox) dialogView.findViewById(R.id.dontShowAgain);
            cbDontShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        cbDontShowAgain.setButtonTintList(ColorStateList.valueOf(color));
                    } else {
                        cbDontShowAgain.setButtonTintList(ColorStateList.valueOf(white));
                    }
                }
            });


            Button btnNoAccess = (Button) dialogView.findViewById(R.id.noAccessButton);
            btnNoAccess.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing SHOW_BACKGROUND_LOCATION makes both schedule methods return early
                    // from now on. Cancelling the unique work stops a notification that is already
                    // scheduled.
                    if (cbDontShowAgain.isChecked()) {
                        prefs.edit().putBoolean("SHOW_BACKGROUND_LOCATION", false).apply();
                        // Send -- Do not ask again
                        WorkManager.getInstance(getActivity()).cancelUniqueWork("sendAndroid29UpdateNotification");
                        bundle.putBoolean(EventKeys.DO_NOT_ASK_AGAIN, true);
                        eventLogger.logEvent(EventKeys.DO_NOT_ASK_AGAIN, bundle);
                    }

                    // Send -- No access
                    eventLogger.logEvent(EventKeys.NO_ACCESS, null);
                    getDialog().dismiss();

                }
            });


            Button btnAllowAccess = (Button) dialogView.findViewById(R.id.allowAccessButton);
            btnAllowAccess.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Bundle permissionExtras = new Bundle();
                    permissionExtras.putBoolean("PERMISSION_ACCESS_LOCATION_BACKGROUND", true);
                    // The extra PERMISSION_ACCESS_LOCATION_BACKGROUND=true is passed to
                    // PermissionRequestActivity in its intent.
                    Intent tosPermIntent = new Intent(getActivity(), PermissionRequestActivity.class);
                    tosPermIntent.putExtras(permissionExtras);

                    startActivity(tosPermIntent);
                    // Called right after startActivity, so the enter and exit animations apply to
                    // this transition.
                    getActivity().overridePendingTransition(R.anim.enter, R.anim.exit);

                    // The opt-out applies here too, so a user can grant access and still stop any
                    // further reminders.
                    if (cbDontShowAgain.isChecked()) {
                        prefs.edit().putBoolean("SHOW_BACKGROUND_LOCATION", false).apply();
                        // Send -- Do not ask again
                        WorkManager.getInstance(getActivity()).cancelUniqueWork("sendAndroid29UpdateNotification");
                        bundle.putBoolean(EventKeys.DO_NOT_ASK_AGAIN, true);
                        eventLogger.logEvent(EventKeys.DO_NOT_ASK_AGAIN, bundle);
                    }

                    // Send -- Allow access
                    eventLogger.logEvent(EventKeys.ALLOW_ACCESS, null);
                    getDialog().dismiss();
                }
            });


            // The back key acts like the no-access button
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                                     KeyEvent event) {

                    // Mirrors the no-access button's opt-out, logging and dismissal for the back
                    // key.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (cbDontShowAgain.isChecked()) {
                            prefs.edit().putBoolean("SHOW_BACKGROUND_LOCATION", false).apply();

                            // Send -- permanent no access
                            WorkManager.getInstance(getActivity()).cancelUniqueWork("sendAndroid29UpdateNotification");
                            bundle.putBoolean(EventKeys.DO_NOT_ASK_AGAIN, true);
                            eventLogger.logEvent(EventKeys.DO_NOT_ASK_AGAIN, bundle);
                        }

                        // Send -- no access
                        eventLogger.logEvent(EventKeys.NO_ACCESS, null);
                        getDialog().dismiss();
                    }
                    // Returns true for every key, so no key event reaches the dialog's default
                    // handling.
                    return true;
                }
            });

            // This AlertDialog is what DialogFragment shows, and it is the one getDialog() returns
            // in the listeners above.
            AlertDialog dialog = builder.create();

            return dialog;

        }

    }

}
