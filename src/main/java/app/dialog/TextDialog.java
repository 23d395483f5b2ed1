/*
 * Shows a scrollable message under a title, with web addresses linked when asked, and a single OK
 * button that dismisses it. newInstance writes the shared static fields and the arguments, and
 * onCreateDialog restores the statics from this instance's arguments before building the text
 * view.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.cellinfo.CellInfoUtils;

import com.melrotia.cellinfolite.R;

public class TextDialog extends DialogFragment
{

    /**
     * These fields are static and shared, so the latest newInstance call decides what every
     * instance shows. The values are also kept in the arguments, so a recreated dialog gets them
     * back.
     */
    static SpannableString message;
    static String title;

    public static TextDialog newInstance(String message, String title, boolean linkify)
    {
        TextDialog f = new TextDialog();

        f.setStyle(STYLE_NORMAL, 0);
        // A null message becomes "...", so the SpannableString below never gets null.
        if (message == null)
        {
            message = "...";
        }
        f.message = new SpannableString(message);
        f.title = title;
        // Links are added only when linkify is true; otherwise the text stays plain.
        if (linkify)
        {
            try
            {
                Linkify.addLinks(f.message, Linkify.WEB_URLS);
            }
            catch (Exception e)
            {
                // fall back to the plain message
                f.message=new SpannableString(message);
            }
        }

        Bundle args = new Bundle();
        // Stored as a CharSequence, so the arguments keep the possibly linkified text rather than
        // a plain string.
        args.putCharSequence("message", f.message);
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
            message = new SpannableString(args.getCharSequence("message"));
            title = args.getString("title");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        TextView tv = new TextView(getActivity());

        tv.setText(message);
        tv.setMovementMethod(LinkMovementMethod.getInstance());

        float sp = 20;
        int dp = (int) CellInfoUtils.scaleByDensity(getActivity().getResources(),sp);
        // Top padding is twice the density-scaled 20 used on the other sides.
        tv.setPadding(dp, dp*2, dp, dp);

        ScrollView scrollView = new ScrollView(getActivity());
        scrollView.addView(tv);

        builder.setTitle(title)
                .setView(scrollView)
                .setNegativeButton(getString(R.string.ok_button), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Allowing state loss lets the dismissal go through even after the
                        // activity has saved its state.
                        dismissAllowingStateLoss();
                    }
                });

        return builder.create();
    }

}
