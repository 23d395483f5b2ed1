package dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.melrotia.cellinfolite.R;
import com.pelmelix.ndt.view.SpeedTestView;

import org.greenrobot.eventbus.EventBus;

import events.NdtDataWarningResult;

/**
 * Warns that a speed test uses mobile data before one starts. The answer goes out as an
 * NdtDataWarningResult; "don't ask again" stores SpeedTestView.WARNING_PREF_KEY as false.
 */
public class NdtWarningDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final CheckBox dontAskAgain = new CheckBox(requireContext());
        dontAskAgain.setText(R.string.ndt_data_warning_dont_ask);
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.ndt_data_warning_title)
                .setMessage(R.string.ndt_data_warning_message)
                .setView(dontAskAgain)
                .setPositiveButton(R.string.ndt_start_test, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dontAskAgain.isChecked()) {
                            PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
                                    .putBoolean(SpeedTestView.WARNING_PREF_KEY, false).apply();
                        }
                        answer(true);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer(false);
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        answer(false);
    }

    private void answer(boolean accepted) {
        EventBus.getDefault().post(new NdtDataWarningResult(accepted));
    }
}
