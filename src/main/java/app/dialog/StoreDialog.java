/*
 * Shows a scrollable message with web addresses turned into links and a single button that opens a
 * store page whose address is joined from two string resources. newInstance linkifies the message
 * once, keeps it in static fields and as a CharSequence in the arguments, and onCreateDialog
 * restores from the arguments before building the text view.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.cellinfo.CellInfoUtils;

import com.melrotia.cellinfolite.R;

public class StoreDialog extends DialogFragment
{

    /**
     * These fields are static, so every instance shows the text from the latest newInstance call.
     * The values are also kept in the arguments, so a recreated dialog gets them back.
     */
    static SpannableString message;
    static String title;

    public static StoreDialog newInstance(String message, String title)
    {
        StoreDialog f = new StoreDialog();

        f.setStyle(STYLE_NORMAL, 0);

        // Assigns the static field through the instance.
        f.title = title;

        // Any exception while wrapping the message leaves an empty message, while one from Linkify
        // alone falls back to the unlinked text.
        try
        {
            f.message = new SpannableString(message);

            try
            {
                Linkify.addLinks(f.message, Linkify.WEB_URLS);
            }
            catch (Exception e)
            {
                // fall back to the plain message
                f.message = new SpannableString(message);
            }
        }
        catch (Exception e)
        {
            f.message = new SpannableString("");
        }

        Bundle args = new Bundle();
        // Stored as a CharSequence rather than a String, so the arguments hold the linkified text
        // instead of its plain string.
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
        // Top padding is twice the other sides.
        tv.setPadding(dp, dp*2, dp, dp);

        ScrollView scrollView = new ScrollView(getActivity());
        scrollView.addView(tv);

        builder.setTitle(title)
                .setView(scrollView)
                .setPositiveButton(getString(R.string.playStore), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        String playStore = getString(R.string.play_store);
                        String packageName = getString(R.string.package_name);
                        // The store address is the play_store string followed directly by
                        // package_name, with no separator added.
                        Uri uri = Uri.parse(playStore+packageName);
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        // The dialog is dismissed before the launch, so when no app can handle the
                        // intent the exception is caught and the click simply ends.
                        dismissAllowingStateLoss();
                        try {
                            getActivity().startActivity(goToMarket);
                        } catch (ActivityNotFoundException e) {

                        }
                    }
                });

        return builder.create();
    }

}
