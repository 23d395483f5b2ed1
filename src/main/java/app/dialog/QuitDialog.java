package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import app.location.model.SignalMonitor;
import app.monitor2.CellInfoManager;

import com.melrotia.cellinfolite.R;
import com.melrotia.cellinfolite.Arxikh;
import com.melrotia.cellinfolite.utility.NotificationHelper;

/**
 * Confirms quitting. Its only button clears the notification on appState.notificationIdPrimary and finishes
 * the activity.
 */
public class QuitDialog extends DialogFragment
{
    SignalMonitor appState = SignalMonitor.getInstance();
    CellInfoManager helper = CellInfoManager.getInstance();
    NotificationHelper exitHelper = new NotificationHelper();

    /**
     * These fields are static, so the latest newInstance call sets the title and message for every
     * instance. The values are also kept in the arguments, so a recreated dialog gets them back.
     */
    static String title;
    static String message;

    public static QuitDialog newInstance(String title, String message)
    {
        QuitDialog f = new QuitDialog();

        QuitDialog.message=message;
        QuitDialog.title=title;

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        f.setArguments(args);

        return f;

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Bundle args = getArguments();
        if (args != null)
        {
            title = args.getString("title");
            message = args.getString("message");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(title)
            .setMessage(message)
            .setNegativeButton(getString(R.string.quit_button), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    // Nothing happens if the fragment has already detached from its activity.
                    if (getActivity() != null)
                    {
                        exitHelper.cancelNotification(getActivity(), appState.notificationIdPrimary);
                        ((Arxikh) getActivity()).exiting = true;
                        getActivity().finish();
                    }
                }
            });

        return builder.create();
    }

}
