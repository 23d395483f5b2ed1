/*
 * Builds and shows two alert dialogs for an Activity. One shows release notes as styled HTML with
 * a preview image and a button to the full app's store page. The other asks the user to rate the
 * app and records their choice through a UsageTracker. Each show method creates a builder and
 * passes it to the matching fill method, which sets up the builder and shows the dialog, so a
 * caller may also pass its own builder. showWhatsNewIfNeeded shows the release notes only when the
 * caller's flag is true.
 */
package com.melrotia.cellinfolite.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.cellinfo.UsageTracker;
import app.location.model.SignalMonitor;
import app.monitor2.CellInfoManager;

import com.melrotia.cellinfolite.R;

public class AppDialogs {
    SignalMonitor settings;
    CellInfoManager appState;
    DialogStyle dialogStyle;

    public AppDialogs() {
        this.settings = SignalMonitor.getInstance();
        this.appState = CellInfoManager.getInstance();
        this.dialogStyle = new DialogStyle();
    }


    // CellInfo Release Notes
    public void showWhatsNew(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        fillWhatsNewDialog(activity, builder);
    }

    /**
     * Sets up the given builder and calls show() itself, so callers must not show it again.
     */
    public void fillWhatsNewDialog(final Activity activity, AlertDialog.Builder builder) {
        String title = activity.getString(R.string.release_notes_title);
        builder.setTitle(title);



        String versionName = "6.7.2";
        String version[] = versionName.split("[.]");


        String message = activity.getString(R.string.release_notes_content, version[0]+"."+version[1]+"."+version[2]);
        Spanned styledText;
        // Html.fromHtml(String, int) exists only from API 24, so older devices fall back to the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            styledText = Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY);
        } else {
            styledText = Html.fromHtml(message);
        }
        View view = View.inflate(activity, R.layout.whats_new_dialog, null);
        TextView message1 = (TextView) view.findViewById(R.id.message1);
        message1.setText(styledText);

        ImageView imageView = (ImageView) view.findViewById(R.id.message2_image);
        imageView.setImageResource(R.drawable.ndt_nr_preview);

        final TextView message2 = (TextView) view.findViewById(R.id.message2);

        // The listener is empty because an AlertDialog button already dismisses the dialog when
        // clicked.
        builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setView(view);


        builder.setNeutralButton(activity.getString(R.string.get_full_version), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // The play_store string is used as a prefix and the full edition's fixed package
                // name is appended to form the store link.
                Uri uri = Uri.parse(activity.getString(R.string.play_store) + "com.melrotia.cellinfo");
                Intent playStore = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    activity.startActivity(playStore);
                } catch (ActivityNotFoundException e) {

                }
            }
        });


        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
            }
        });

        builder.setCancelable(true);
        builder.show();
    }

    // Rate app dialog
    public void fillRateAppDialog(final Activity activity, AlertDialog.Builder builder, final UsageTracker usageTracker) {
        builder.setTitle(R.string.rate_app);

        builder.setMessage(R.string.rate_app_msg);


        builder.setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                String link = activity.getString(R.string.play_store) + activity.getString(R.string.package_name);
                Uri uri = Uri.parse(link);
                Intent playStore = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    activity.startActivity(playStore);
                    // This runs only after startActivity returns. If launching throws, the opt-in
                    // is not recorded.
                    usageTracker.setOptIn(activity.getApplicationContext(), true);
                } catch (Exception e) {

                }
            }
        });
        builder.setNeutralButton(R.string.rate_later, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                usageTracker.resetLaunchCount(activity.getApplicationContext());
            }
        });
        builder.setNegativeButton(R.string.rate_nothanks, new DialogInterface.OnClickListener() {


            public void onClick(DialogInterface dialog, int which) {
                usageTracker.setOptIn(activity.getApplicationContext(), true);
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                usageTracker.resetLaunchCount(activity.getApplicationContext());
            }
        });

        builder.setCancelable(true);
        builder.show();
    }

    // Rate app dialog
    public void showRateAppDialog(final Activity activity, final UsageTracker usageTracker) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        fillRateAppDialog(activity, builder, usageTracker);
    }

    /**
     * The needed flag is worked out by the caller. This method only decides whether to show the
     * dialog.
     */
    public void showWhatsNewIfNeeded(AppCompatActivity activity, boolean needed) {
        if (needed) {
            this.showWhatsNew(activity);
        }
    }


}
