package com.melrotia.cellinfolite.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.melrotia.cellinfolite.Arxikh;
import com.melrotia.cellinfolite.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import host.AppHost;

/**
 * The intro as the main screen starts it for request 203 (an Intent to the component, no extras):
 * four pages, skip, the terms' acceptance and its result, and back disabled.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHost.class)
public class IntroActivityTest {

    @BeforeClass
    public static void device() {
        System.setProperty("state", "src/test/resources/settings/device.json");
    }

    @AfterClass
    public static void noDevice() {
        System.clearProperty("state");
    }

    private static IntroActivity startIntro() {
        IntroActivity activity = Robolectric.buildActivity(IntroActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), IntroActivity.class)).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return activity;
    }

    @Test
    public void skipJumpsToTheTermsWhoseAcceptanceReturnsAcceptedToTheMainScreen() {
        IntroActivity activity = startIntro();
        ViewPager pager = activity.findViewById(R.id.pager);
        View skip = activity.findViewById(R.id.skipButton);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        assertEquals(View.VISIBLE, skip.getVisibility());

        skip.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(3, pager.getCurrentItem());
        // The terms page is the last: skip is gone from it
        assertEquals(View.INVISIBLE, skip.getVisibility());

        activity.findViewById(R.id.acceptCheck).performClick();
        activity.findViewById(R.id.acceptButton).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("accepted", false));
    }

    @Test
    public void backAndAnUntickedAcceptLeaveTheIntroOpen() {
        IntroActivity activity = startIntro();
        ViewPager pager = activity.findViewById(R.id.pager);
        pager.setCurrentItem(1);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(1, pager.getCurrentItem());

        pager.setCurrentItem(3);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View accept = activity.findViewById(R.id.acceptButton);
        // A user can't tap the disabled button: it stays disabled until the terms are ticked
        assertFalse(accept.isEnabled());
        activity.findViewById(R.id.acceptCheck).performClick();
        assertTrue(accept.isEnabled());
        // Unticking takes the offer back
        activity.findViewById(R.id.acceptCheck).performClick();
        assertFalse(accept.isEnabled());
        assertFalse(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void theIntroAcceptedOnceIsNotOpenedAgainWhenTheMainScreenComesBack() {
        // A first start: the launcher opens the intro for request 203 and is stopped under it
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<Arxikh> main = Robolectric.buildActivity(Arxikh.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        ShadowActivity.IntentForResult intro = introRequest(main.get());
        assertEquals(203, intro.requestCode);
        main.pause().stop();

        IntroActivity activity = Robolectric.buildActivity(IntroActivity.class, intro.intent).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        activity.findViewById(R.id.skipButton).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        activity.findViewById(R.id.acceptCheck).performClick();
        activity.findViewById(R.id.acceptButton).performClick();

        // Android's order on the way back: onRestart, onStart, onActivityResult, onResume
        main.restart();
        shadowOf(main.get()).receiveResult(intro.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        main.resume();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(introRequest(main.get()));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(app.getString(R.string.shown_intro), false));

        // Nor on a later return to the main screen
        main.pause().stop().restart().resume();
        assertNull(introRequest(main.get()));
    }

    private static ShadowActivity.IntentForResult introRequest(Activity main) {
        for (ShadowActivity.IntentForResult i; (i = shadowOf(main).getNextStartedActivityForResult()) != null; )
            if (IntroActivity.class.getName().equals(i.intent.getComponent().getClassName())) return i;
        return null;
    }
}
