/*
 * Shows the terms and privacy text, then after a two-second delay fades in an acceptance area
 * whose button stays disabled until the checkbox is ticked; pressing that button finishes the
 * activity. onCreate hides the acceptance container and fills in the disclaimer first. A Handler
 * later runs setupAcceptance, which looks up the button, reveals it and wires the checkbox. The
 * button field is only assigned in that delayed step, so the reveal and the listeners must come
 * after the lookup.
 */
package com.melrotia.cellinfolite.activity;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrotia.cellinfolite.R;

import base.BaseActivity;

public class TermsAndPrivacyActivity extends BaseActivity {

    CheckBox acceptCheck;
    TextView messageView;
    TextView acceptText;
    View acceptanceContainer;
    TextView acceptanceMessageView;
    TextView acceptButtonText;
    TextView titleView;
    /**
     * Null until setupAcceptance runs after the delay.
     */
    RelativeLayout acceptButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_and_privacy);

        titleView = findViewById(R.id.title);
        messageView = findViewById(R.id.message);
        acceptButtonText = findViewById(R.id.acceptButtonText);
        acceptText = findViewById(R.id.acceptText);
        acceptanceMessageView = findViewById(R.id.acceptance_message);
        acceptCheck = findViewById(R.id.acceptCheck);
        acceptanceContainer = findViewById(R.id.acceptance_container);

        acceptanceContainer.setVisibility(View.GONE);

        showDisclaimer();

        // Handler() binds to the looper of the calling thread, which here is the main thread, so
        // setupAcceptance runs on the UI thread 2000 ms after onCreate.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setupAcceptance();
            }
        }, 2000);
    }

    private void showDisclaimer()
    {
        // The resource string is parsed as HTML, and the link movement method lets links in the
        // disclaimer respond to taps.
        this.acceptText.setText(Html.fromHtml(this.getResources().getString(R.string.intro_disclaimer)));
        this.acceptText.setMovementMethod(LinkMovementMethod.getInstance());
        this.acceptanceMessageView.setText(Html.fromHtml(this.getResources().getString(R.string.policy_acceptance_message)));
    }

    private void revealAcceptance()
    {
        this.acceptButton.setVisibility(View.VISIBLE);
        this.acceptText.setVisibility(View.VISIBLE);
        this.acceptCheck.setVisibility(View.VISIBLE);
        this.acceptanceContainer.setVisibility(View.VISIBLE);
        // Alpha is set to 0 in the same pass as the visibility change, so the container first
        // draws transparent and the animator below fades it in.
        this.acceptanceContainer.setAlpha(0);

        // Runs from 0 to 1 over 1000 ms and applies the same value to both the container and the
        // button on every frame.
        ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.setDuration(1000);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float alpha = (float) animation.getAnimatedValue();
                acceptanceContainer.setAlpha(alpha);
                acceptButton.setAlpha(alpha);
            }
        });
        animator.start();

    }

    private void setupAcceptance()  {
        PreferenceManager.getDefaultSharedPreferences(this);
        acceptButton = findViewById(R.id.acceptButton);
        revealAcceptance();
        // Starts in the same state as the unchecked branch below: disabled, with text alpha 0.2
        // and the pressed background.
        acceptButton.setEnabled(false);
        acceptButtonText.setAlpha(0.2f);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TermsAndPrivacyActivity.this.finish();
            }
        });
        acceptButton.setBackgroundResource(R.drawable.intro_button_pressed);
        acceptCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                acceptButton.setEnabled(isChecked);
                if (isChecked) {
                    acceptButton.setBackgroundResource(R.drawable.intro_button);
                    acceptButton.setEnabled(true);
                    acceptButtonText.setAlpha(1.0f);
                } else {
                    acceptButton.setBackgroundResource(R.drawable.intro_button_pressed);
                    acceptButton.setEnabled(false);
                    acceptButtonText.setAlpha(0.2f);
                }
            }
        });
    }
}
