package com.melrotia.cellinfolite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melrotia.cellinfolite.activity.SecurityWarningActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import host.AppHost;

/** The launcher on a two-SIM phone (SIM 1 LTE, SIM 2 GSM), as the host starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHost.class)
public class MainScreenTest {

    @BeforeClass
    public static void twoSims() {
        // AppHost feeds this device state before the app's onCreate.
        System.setProperty("state", "src/test/resources/main/dual-sim.json");
    }

    @AfterClass
    public static void noState() {
        System.clearProperty("state");
    }

    @Test
    public void mainScreenShowsBothSimsThenTheLicenceRefusalClosesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Robolectric's start (create .. resume) runs the main looper between the steps, so the
        // licence stand-in's refusal, posted in onCreate, is already processed when setup returns:
        // finish() only marks the activity, which keeps its screen.
        Arxikh activity = Robolectric.buildActivity(Arxikh.class, launch).setup().get();
        // Each SIM's modem reports its serving signal to the listeners the screen registered.
        com.pelmelix.sdk.SdkHost.reportSignal(app, new org.json.JSONObject(new String(
                java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(System.getProperty("state"))))));

        // The background cell poll reads both SIMs on its worker thread and posts to the tabs.
        List<String> screen = texts(activity.getWindow().getDecorView(), new ArrayList<>());
        for (int i = 0; i < 400 && !screen.containsAll(List.of("LTE  Example Mobile", "EDGE  Other Net")); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            screen = texts(activity.getWindow().getDecorView(), new ArrayList<>());
        }

        assertTrue(screen.toString(), screen.containsAll(List.of("Gauges", "Cells", "Plot", "Plot 2", "Stats",
                "Map", "Device/SIM", "Speed test", "History")));
        // Gauges tab: one row per SIM with its serving cell's technology and operator.
        assertEquals(screen.toString(), "LTE  Example Mobile", screen.get(screen.indexOf("SIM 1") + 1));
        assertEquals(screen.toString(), "EDGE  Other Net", screen.get(screen.indexOf("SIM 2") + 1));

        assertTrue(activity.isFinishing());
        assertEquals(SecurityWarningActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static List<String> texts(View view, List<String> out) {
        if (!view.isShown()) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }
}
