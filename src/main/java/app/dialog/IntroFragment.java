/*
 * Inflates one of three intro layouts, chosen by the integer "whichTab" fragment argument. It then
 * re-renders the text of the layout's text2 view as HTML, so markup in that text shows styled.
 */
package app.dialog;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melrotia.cellinfolite.R;

import app.chart.AnalyticsTracker;

public class IntroFragment extends Fragment {

  private AnalyticsTracker settings;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

    settings = AnalyticsTracker.getInstance(getContext());

    // Stays 0 when the fragment has no arguments or the key is missing, so the app data features
    // layout is the default.
    int whichTab = 0;
    if(getArguments() != null) {
      whichTab = getArguments().getInt("whichTab", 0);
    }

    View rootView;

    // show proper intro layout
    if(whichTab==0) {
      rootView = inflater.inflate(R.layout.intro_screen_app_data_features, container, false);
    } else if (whichTab==1) {
      rootView = inflater.inflate(R.layout.intro_screen_crowdsourced_data, container, false);
    } else {
      // Any value other than 0 or 1, such as 2 or -1, falls through to the best-signal layout.
      rootView = inflater.inflate(R.layout.intro_screen_best_signal, container, false);
    }

    // show HTML when available
    TextView messageView = (TextView) rootView.findViewById(R.id.text2);

    // Not every intro layout is known to contain text2, and a missing view skips the HTML
    // conversion.
    if (messageView != null ) {
      // show HTML when available
      messageView.setText(Html.fromHtml(messageView.getText().toString()));
    }

    return rootView;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
  }

}
