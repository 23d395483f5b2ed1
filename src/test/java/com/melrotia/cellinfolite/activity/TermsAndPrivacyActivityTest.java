package com.melrotia.cellinfolite.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.melrotia.cellinfolite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TermsAndPrivacyActivityTest {

    @Test
    public void acceptIsOfferedAfterTwoSecondsAndWorksOnlyWhenTicked() {
        TermsAndPrivacyActivity activity = Robolectric.buildActivity(TermsAndPrivacyActivity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.acceptance_container).getVisibility());

        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        View accept = activity.findViewById(R.id.acceptButton);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.acceptance_container).getVisibility());
        assertEquals(View.VISIBLE, accept.getVisibility());
        assertFalse(accept.isEnabled());

        activity.findViewById(R.id.acceptCheck).performClick();
        assertTrue(accept.isEnabled());
        activity.findViewById(R.id.acceptCheck).performClick();
        assertFalse(accept.isEnabled());

        activity.findViewById(R.id.acceptCheck).performClick();
        accept.performClick();
        assertTrue(activity.isFinishing());
    }
}
