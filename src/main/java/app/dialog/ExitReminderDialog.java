/*
 * Shows a confirmation dialog with the message text and a checkbox whose state is written straight
 * to settings for a given slot, while the positive button clears a notification and finishes the
 * host activity. newInstance writes the texts and flags both to static fields and to the argument
 * bundle, and onCreateDialog reloads the statics from this instance's arguments before building
 * the view, so a dialog rebuilt after recreation shows its own values. Every dismissal goes
 * through an override that only acts while the fragment is attached.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.cellinfo.CellInfoUtils;
import app.location.model.SignalMonitor;
import app.monitor2.CellInfoManager;

import com.melrotia.cellinfolite.R;
import com.melrotia.cellinfolite.Arxikh;
import com.melrotia.cellinfolite.utility.NotificationHelper;
import com.melrotia.cellinfolite.utility.SettingsLoader;

public class ExitReminderDialog extends DialogFragment
{
    /**
     * Supplies notificationIdPrimary for the notification cancelled on exit.
     */
    SignalMonitor appState = SignalMonitor.getInstance();
    CellInfoManager helper = CellInfoManager.getInstance();
    /**
     * Persists the checkbox choice through setExitOption.
     */
    SettingsLoader prefsHelper = new SettingsLoader();

    /**
     * Static, so each newInstance call overwrites them for every instance; onCreateDialog restores
     * them from the arguments before use.
     */
    static SpannableString message;
    static String title;
    static String negativeText;
    static String positiveText;
    static boolean noShowAgain;
    static int slot;

    public static ExitReminderDialog newInstance(String title, String message, String negativeText, String positiveText, boolean noShowAgain, int slot)
    {
        ExitReminderDialog f = new ExitReminderDialog();

        f.setStyle(STYLE_NORMAL, 0);

        f.message=new SpannableString(message);
        ExitReminderDialog.title=title;
        ExitReminderDialog.negativeText=negativeText;
        ExitReminderDialog.positiveText=positiveText;
        ExitReminderDialog.noShowAgain = noShowAgain;
        ExitReminderDialog.slot = slot;

        Bundle args = new Bundle();
        // Kept as a plain String and wrapped in a SpannableString again when the dialog is built.
        args.putString("message", message);
        args.putString("title", title);
        args.putString("negativeText", negativeText);
        args.putString("positiveText", positiveText);
        args.putBoolean("noShowAgain", noShowAgain);
        args.putInt("slot", slot);
        f.setArguments(args);

        return f;

    }

    @Override
    public void dismissAllowingStateLoss()
    {
        // While detached the call does nothing, so a late button press after the fragment lost its
        // activity leaves everything as is.
        Activity activity = getActivity();
        if (activity != null)
        {
            super.dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Bundle args = getArguments();
        if (args != null)
        {
            message = new SpannableString(args.getString("message"));
            title = args.getString("title");
            negativeText = args.getString("negativeText");
            positiveText = args.getString("positiveText");
            noShowAgain = args.getBoolean("noShowAgain");
            slot = args.getInt("slot");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        TextView tv = new TextView(getActivity());

        tv.setText(message);
        // Lets link spans in the text react to taps.
        tv.setMovementMethod(LinkMovementMethod.getInstance());

        // The value 20 is scaled by screen density and truncated to an int, then used for the text
        // padding and the checkbox margins.
        float sp = 20;
        int dp = (int) CellInfoUtils.scaleByDensity(getActivity().getResources(),sp);
        tv.setPadding(dp, dp, dp, 0);

        final CheckBox cb = new CheckBox(getActivity());

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(dp,dp,dp,dp);
        cb.setLayoutParams(lp);
        
        String noShowAgainText = getString(R.string.exit_app_reminder_no_show_again);
        cb.setText(noShowAgainText);
        
        // Starts from noShowAgain; each toggle immediately writes the new state for the stored
        // slot, without waiting for a button.
        cb.setChecked(noShowAgain);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton cb, boolean isChecked)
            {
                prefsHelper.setExitOption(getActivity(), isChecked, slot);
            }
        });

        // Linear layout
        LinearLayout ll = new LinearLayout(getActivity());
        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.addView(tv,0);
        ll.addView(cb, 1);

        builder.setTitle(title)
            .setView(ll)
            .setNegativeButton(negativeText, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dismissAllowingStateLoss();
                }
            })
            .setPositiveButton(positiveText, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    // Dismisses first, then re-checks getActivity; when attached it cancels the
                    // notification, sets exiting on the host and finishes it. The host activity
                    // must be an Arxikh, or the cast throws.
                    dismissAllowingStateLoss();

                    if (getActivity() != null)
                    {
                        NotificationHelper helper = new NotificationHelper();
                        helper.cancelNotification(getActivity(), appState.notificationIdPrimary);
                        ((Arxikh) getActivity()).exiting = true;
                        getActivity().finish();
                    }
                }
            });

        return builder.create();
    }

}
