/*
 * Shows a feedback text with an OK button that only closes and a feedback button that passes a
 * prefixed copy of the text plus a device summary to CellInfoManager.sendFeedbackEmail. Which
 * summary is used depends on whether the package manager reports an installer for this package:
 * without one only device name and info are sent, otherwise getDeviceInfo adds the SIM count and
 * network names. newInstance keeps its values in static fields and the arguments, and
 * onCreateDialog restores them from the arguments.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import app.cellinfo.CellInfoUtils;
import app.cellinfo.CellSignalInfo;
import app.location.model.SignalMonitor;
import app.monitor2.CellInfoManager;

import com.melrotia.cellinfolite.R;
import com.melrotia.cellinfolite.Arxikh;

public class FeedbackDialog extends DialogFragment
{

    /**
     * These fields are static, so the latest newInstance call sets them for every instance.
     * The values are also kept in the arguments, so a recreated dialog gets them back.
     */
    static String feedbackText;
    static String title;

    SignalMonitor appState = SignalMonitor.getInstance();
    /**
     * Singleton that sends the composed feedback.
     */
    CellInfoManager mailer = CellInfoManager.getInstance();

    public static FeedbackDialog newInstance(String feedbackText, String title)
    {
        FeedbackDialog f = new FeedbackDialog();

        FeedbackDialog.feedbackText=feedbackText;
        FeedbackDialog.title=title;

        Bundle args = new Bundle();
        args.putString("feedbackText", feedbackText);
        args.putString("title", title);
        f.setArguments(args);

        return f;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Bundle args = getArguments();
        if (args != null)
        {
            // Restores this instance's values into the shared statics before they are shown or
            // sent.
            feedbackText = args.getString("feedbackText");
            title = args.getString("title");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(title)
            .setMessage(feedbackText)
            .setNegativeButton(getString(R.string.ok_button), new DialogInterface.OnClickListener()
            {
                // Empty on purpose: AlertDialog closes itself after a button click, so OK needs no
                // code.
                public void onClick(DialogInterface dialog, int id)
                {
                }
            })
            .setPositiveButton(getString(R.string.feedback), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    // The fixed header goes before feedbackText, leaving blank lines above the
                    // separator.
                    String preText = "\nYour Feedback: \n\n\n\n========================== \n";
                    String smsDeviceInfo;
                    String completeText = preText + feedbackText;

                    // no installer recorded: send only the device details
                    if (((Arxikh) getActivity()).getPackageManager().getInstallerPackageName(((Arxikh) getActivity()).getPackageName()) == null)
                    {
                        smsDeviceInfo = ": " + CellInfoUtils.getDeviceName() + ", " + CellInfoUtils.getDeviceInfo();
                    }
                    else
                    {
                        // An installer is recorded, so the fuller summary with SIM count and
                        // network names is used.
                        smsDeviceInfo = getDeviceInfo();
                    }

                    mailer.sendFeedbackEmail(getActivity(),smsDeviceInfo,completeText);
                }
            });

        return builder.create();
    }
    /**
     * Each name is "-" when its list is empty, and the second is appended after "/" only with more
     * than one SIM. Example: two SIMs, an empty first list and a second list whose first entry is
     * named B give ": 2SIM (-/B), " followed by device info and device name.
     */
    public String getDeviceInfo()
    {
        String plmnName1 = "-";
        String plmnName2 = "-";
        String plmnName = "-";
        if (appState.getPrimaryList(getContext()).size() != 0)
        {
            plmnName1 = ((CellSignalInfo) appState.getPrimaryList(getContext()).get(0)).displayName;
        }
        if (appState.getSecondaryList(getContext()).size() != 0)
        {
            plmnName2 = ((CellSignalInfo) appState.getSecondaryList(getContext()).get(0)).displayName;
        }
        plmnName = plmnName1+(appState.getSimCount(getActivity())>1?"/"+plmnName2:"");

        return(": " + appState.getSimCount(getActivity()) + "SIM ("
                +plmnName
                +"), "
                +CellInfoUtils.getDeviceInfo()
                +", "
                +CellInfoUtils.getDeviceName()
                );
    }

}
