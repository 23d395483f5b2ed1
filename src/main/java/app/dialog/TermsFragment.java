/*
 * Shows the terms and privacy screen, where the accept button stays disabled until the acceptance
 * checkbox is ticked. Pressing it logs an event, returns RESULT_OK with "accepted" set to true to
 * the hosting activity and finishes that activity. Every change to the checkbox is logged with its
 * new state. The acceptance area and button fade in over one second when the view is created.
 */
package app.dialog;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melrotia.cellinfolite.R;

import app.chart.AnalyticsTracker;

public class TermsFragment extends Fragment {

  TextView titleView;
  TextView messageView;
  TextView acceptButtonText;
  TextView acceptanceMessageView;
  RelativeLayout acceptButton;

  TextView acceptText;
  CheckBox acceptCheck;

  View acceptanceContainer;

  private AnalyticsTracker analytics;

  /**
   * Depends on the fields bound in onCreateView, which calls this only after every findViewById.
   */
  private void setupAcceptance() {

    // legal text
    acceptText.setText(Html.fromHtml(getResources().getString(R.string.intro_disclaimer)));
    // Without LinkMovementMethod, links in the disclaimer HTML would render but not respond to
    // taps.
    acceptText.setMovementMethod(LinkMovementMethod.getInstance());
    acceptanceMessageView.setText(Html.fromHtml(getResources().getString(R.string.policy_acceptance_message)));

    PreferenceManager.getDefaultSharedPreferences(getActivity());

    // animate button appearance
    animateIn();

    // set button status
    acceptButton.setEnabled(false);
    acceptButtonText.setAlpha(0.2F);

    // on click listener
    acceptButton.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {

                // return result
                analytics.logEvent("intro_screen_start", null);
                Intent returnIntent = new Intent();
                returnIntent.putExtra("accepted", true);
                Activity activity = getActivity();
                // The fragment may already be detached when the click arrives, in which case no
                // result is set.
                if (activity != null) {
                  activity.setResult(Activity.RESULT_OK, returnIntent);
                  getActivity().finish();
                }
              }
            }
    );
    acceptButton.setBackgroundResource(R.drawable.intro_button_pressed);

    acceptCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // enable button
        acceptButton.setEnabled(isChecked);
        if(isChecked) {
          acceptButton.setBackgroundResource(R.drawable.intro_button);
          acceptButton.setEnabled(true);
          acceptButtonText.setAlpha(1.0F);
        }
        else {
          acceptButton.setBackgroundResource(R.drawable.intro_button_pressed);
          acceptButton.setEnabled(false);
          acceptButtonText.setAlpha(0.2F);
        }

        // log condition
        Bundle accepted = new Bundle();
        accepted.putBoolean("accepted_state", isChecked);
        analytics.logEvent("intro_terms_accepted", accepted);
      }
    });

  }

  private void animateIn() {

    acceptButton.setVisibility(View.VISIBLE);
    acceptText.setVisibility(View.VISIBLE);
    acceptCheck.setVisibility(View.VISIBLE);
    acceptanceContainer.setVisibility(View.VISIBLE);
    // Starting at alpha 0 keeps the container from showing fully before the fade begins.
    acceptanceContainer.setAlpha(0);

    // fade in
    ValueAnimator fadeAnim = ValueAnimator.ofFloat(0, 1);
    // Over 1000 ms each frame sets the container and the button to the same alpha, from 0 to 1.
    fadeAnim.setDuration(1000);
    fadeAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        float progress = (Float) animation.getAnimatedValue();
        acceptanceContainer.setAlpha(progress);
        acceptButton.setAlpha(progress);
      }
    });
    fadeAnim.start();

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

    View rootView;

    // inflate layout
    rootView = inflater.inflate(R.layout.activity_terms_and_privacy, container, false);

    // reference for analytics
    analytics = AnalyticsTracker.getInstance(getContext());

    // show texts
    titleView = (TextView) rootView.findViewById(R.id.title);
    messageView = (TextView) rootView.findViewById(R.id.message);

    acceptButtonText = (TextView) rootView.findViewById(R.id.acceptButtonText);
    acceptButton = (RelativeLayout) rootView.findViewById(R.id.acceptButton);

    acceptText = (TextView) rootView.findViewById(R.id.acceptText);
    acceptanceMessageView = (TextView) rootView.findViewById(R.id.acceptance_message);
    acceptCheck = (CheckBox) rootView.findViewById(R.id.acceptCheck);
    acceptanceContainer = rootView.findViewById(R.id.acceptance_container);

    // enable acceptance checkbox and button
    setupAcceptance();

    return rootView;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

}
