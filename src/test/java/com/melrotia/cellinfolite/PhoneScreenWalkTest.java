package com.melrotia.cellinfolite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.melrotia.cellinfolite.activity.SecurityWarningActivity;
import com.pelmelix.activity.PermissionRequestActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import host.AppHost;

/**
 * The screens a user reaches by touch from the start, on a phone of 360 x 740 dp: the licence
 * refusal's warning, then, behind the check, each tab of the main screen on a two-SIM phone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = AppHost.class, qualifiers = "w360dp-h740dp")
public class PhoneScreenWalkTest {

    @BeforeClass
    public static void twoSims() {
        System.setProperty("state", "src/test/resources/main/dual-sim.json");
    }

    @AfterClass
    public static void noState() {
        System.clearProperty("state");
    }

    @Test
    public void everyControlAndFilledTextHasRoomOnTheScreenAndTakesATouch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Arxikh activity = Robolectric.buildActivity(Arxikh.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        Intent warning = shadowOf(activity).getNextStartedActivity();
        while (!warning.getComponent().getClassName().equals(SecurityWarningActivity.class.getName()))
            warning = shadowOf(activity).getNextStartedActivity();
        check("warning", Robolectric.buildActivity(SecurityWarningActivity.class, warning).setup().get());

        // Behind the check: the main screen before its licence answer, its cells read after the permission flow.
        shadowOf(activity).resetIsFinishing();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        while (asked.requestCode != 204) asked = shadowOf(activity).getNextStartedActivityForResult();
        Activity flow = Robolectric.buildActivity(PermissionRequestActivity.class, asked.intent).setup().get();
        shadowOf(activity).receiveResult(asked.intent, shadowOf(flow).getResultCode(), shadowOf(flow).getResultIntent());
        // Each SIM's modem reports its serving signal to the listeners the screen registered.
        com.pelmelix.sdk.SdkHost.reportSignal(app, new org.json.JSONObject(new String(
                java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(System.getProperty("state"))))));
        MainScreenScanTest.tick(activity);
        // The background cell poll fills the tabs.
        for (int i = 0; i < 30; i++) idle(100);

        SlidingTabLayout tabs = activity.findViewById(R.id.sliding_tabs);
        ViewGroup strip = (ViewGroup) tabs.getChildAt(0);
        ViewPager pager = activity.findViewById(R.id.viewpager);
        View decor = activity.getWindow().getDecorView();
        Canvas screen = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < strip.getChildCount(); i++) {
            View tab = strip.getChildAt(i);
            // The user swipes the row of tabs to the tab, then touches it.
            tabs.scrollTo(Math.min(tab.getLeft(), strip.getWidth() - tabs.getWidth()), 0);
            idle(50);
            touch(activity, tab);
            frames(decor, screen);
            assertEquals(((TextView) tab).getText().toString(), i, pager.getCurrentItem());
            check(((TextView) tab).getText().toString(), activity);
        }

        // On the map tab, its history layer and that layer's level selector.
        tabs.scrollTo(strip.getChildAt(5).getLeft(), 0);
        touch(activity, strip.getChildAt(5));
        frames(decor, screen);
        View layer = activity.findViewById(R.id.layer_button);
        layer.requestRectangleOnScreen(new Rect(0, 0, layer.getWidth(), layer.getHeight()), true);
        touch(activity, layer);
        idle(500);
        check("Map, history layer", activity);
        touch(activity, activity.findViewById(R.id.selector_layout));
        idle(500);
        // The selector stands on its level's option in the strip it opened.
        assertTrue(activity.findViewById(R.id.levels_layout).isShown());
    }

    /** A second of the screen's frames: the pager scrolls to a touched tab's page as it is drawn. */
    private static void frames(View decor, Canvas screen) throws InterruptedException {
        for (int frame = 0; frame < 20; frame++) {
            idle(50);
            decor.draw(screen);
        }
    }

    private static void idle(int ms) throws InterruptedException {
        Thread.sleep(ms);
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** A touch at the view's middle, which must show on the screen with the view on top there. */
    private static void touch(Activity activity, View view) {
        Rect shown = new Rect();
        String name = view instanceof TextView ? ((TextView) view).getText().toString() : view.getResources().getResourceEntryName(view.getId());
        assertTrue(name + " is off the screen", view.isShown() && view.getGlobalVisibleRect(shown));
        float x = shown.exactCenterX(), y = shown.exactCenterY();
        assertTrue(name + " is not reached by a touch", isWithin(topAt(activity.getWindow().getDecorView(), (int) x, (int) y), view));
        long now = SystemClock.uptimeMillis();
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Each shown control and filled text: not 0 px, on the screen (or in a scroll container), a control on top where touched. */
    private static void check(String screen, Activity activity) {
        View root = activity.getWindow().getDecorView();
        check(screen, root, root);
    }

    private static void check(String screen, View root, View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        // Of the pager's pages, the one on the screen.
        if (view.getParent() instanceof ViewPager && view.getLeft() != ((View) view.getParent()).getScrollX()) return;
        boolean text = view instanceof TextView && ((TextView) view).getText().length() > 0;
        // Views of the layouts (resource ids), as code looks them up
        if (view.getId() > 0xFFFFFF && (view.isClickable() || text)) {
            String name = screen + ": " + view.getResources().getResourceEntryName(view.getId());
            assertTrue(name + " is 0 px", view.getWidth() > 0 && view.getHeight() > 0);
            if (!inScrollContainer(view)) {
                Rect shown = new Rect();
                assertTrue(name + " is off the screen", view.getGlobalVisibleRect(shown)
                        && shown.width() == view.getWidth() && shown.height() == view.getHeight());
                if (view.isClickable()) {
                    View top = topAt(root, shown.centerX(), shown.centerY());
                    assertTrue(name + " is under " + top, isWithin(top, view));
                }
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            check(screen, root, ((ViewGroup) view).getChildAt(i));
    }

    private static boolean inScrollContainer(View view) {
        for (Object parent = view.getParent(); parent instanceof View; parent = ((View) parent).getParent())
            if (((View) parent).canScrollVertically(1) || ((View) parent).canScrollVertically(-1)
                    || parent instanceof android.widget.HorizontalScrollView || parent instanceof android.widget.AbsListView) return true;
        return false;
    }

    /** The clickable view a touch at (x, y) in the window goes to: the last drawn child that holds the point. */
    private static View topAt(View view, int x, int y) {
        for (int i = view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() - 1 : -1; i >= 0; i--) {
            View child = ((ViewGroup) view).getChildAt(i);
            Rect shown = new Rect();
            if (child.getVisibility() == View.VISIBLE && child.getGlobalVisibleRect(shown) && shown.contains(x, y)) {
                View top = topAt(child, x, y);
                if (top != null) return top;
                if (child.isClickable()) return child;
            }
        }
        return null;
    }

    private static boolean isWithin(View view, View ancestor) {
        for (Object at = view; at instanceof View; at = ((View) at).getParent()) if (at == ancestor) return true;
        return false;
    }
}
