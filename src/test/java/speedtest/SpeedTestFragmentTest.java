package speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import app.timing.TimeMarker;
import com.melrotia.cellinfolite.Arxikh;
import com.melrotia.cellinfolite.R;
import com.pelmelix.ndt.service.SpeedTestService;
import com.pelmelix.ndt.view.SpeedTestView;
import com.pelmelix.sdk.M2SdkInterface;
import com.pelmelix.sdk.utility.NetworkDiagnosticTools;
import com.pelmelix.sdk.vo.NetworkDiagnosticTestConfig;
import com.pelmelix.sdk.vo.NetworkDiagnosticTestResults;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import host.AppHost;
import ndtserver.SpeedTestServer;
import util.BandwidthFormatter;

/**
 * The speed-test tab against the speed-test server stand-in on 127.0.0.1, opened from the launcher
 * by swiping the pager to it; the service it starts is run as Android runs a started service.
 * Robolectric's activity start runs the main looper between its steps, so the licence stand-in's
 * refusal is already processed when setup() returns: Arxikh is finishing but keeps its screen,
 * and the tab is driven on that finishing activity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHost.class)
public class SpeedTestFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private SpeedTestServer server;
    private SpeedTestFragment tab;
    private ServiceController<SpeedTestService> service;

    @BeforeClass
    public static void device() {
        System.setProperty("state", "src/test/resources/settings/device.json");
    }

    @AfterClass
    public static void noDevice() {
        System.clearProperty("state");
    }

    @Before
    public void setUp() throws Exception {
        server = new SpeedTestServer(0);
        server.start();
        NetworkDiagnosticTestConfig.serverHost = "127.0.0.1";
        NetworkDiagnosticTestConfig.serverPort = server.getPort();
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) service.destroy();
        NetworkDiagnosticTools.getInstance().forceStopTest();
        server.stop();
        NetworkDiagnosticTestConfig.serverHost = null;
        EventBus.getDefault().removeAllStickyEvents();
    }

    private void openTab() throws Exception {
        Arxikh activity = Robolectric.buildActivity(Arxikh.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        Field positions = Arxikh.class.getDeclaredField("tabPositions");
        positions.setAccessible(true);
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(((int[]) positions.get(activity))[2], true);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof SpeedTestFragment) tab = (SpeedTestFragment) f;
        // What the launcher started (the licence refusal's warning screen) is not the tab's.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(app).clearStartedServices();
    }

    private <T extends View> T view(int id) {
        return tab.getView().findViewById(id);
    }

    private TextView text(int id) {
        return view(id);
    }

    /** A user's tap: only on a view that is shown and enabled. */
    private void tap(View view) {
        assertTrue(view.isShown());
        assertTrue(view.isEnabled());
        view.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private AlertDialog warning() {
        DialogFragment dialog = (DialogFragment) tab.getChildFragmentManager().findFragmentByTag("ndtWarningDialog");
        return dialog == null || dialog.getDialog() == null || !dialog.getDialog().isShowing() ? null : (AlertDialog) dialog.getDialog();
    }

    private void dontAskAgain() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(SpeedTestView.WARNING_PREF_KEY, false).commit();
    }

    /** Runs the service the tab started, as Android does with a started service. */
    private void runStartedService() {
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(SpeedTestService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(SpeedTestService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void aTestFromTheTabShowsLatencyDownloadUploadAndTheStoredFigures() throws Exception {
        // The launcher is finishing (see above), and the tab offers no mobile-data warning on a
        // finishing activity: the user's earlier "don't ask again" is stored.
        dontAskAgain();
        openTab();
        List<String> progress = record(text(R.id.progress_tv));
        List<String> pings = record(text(R.id.left_message_tv));

        tap(view(R.id.startTestButton));
        runStartedService();
        long testID = EventBus.getDefault().getStickyEvent(TimeMarker.class).timestamp;

        long end = System.currentTimeMillis() + 30000;
        while (!progress.contains(app.getString(R.string.ndt_test_done)) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        assertEquals(List.of(app.getString(R.string.ndt_initializing), app.getString(R.string.ndt_starting_test),
                app.getString(R.string.ndt_running_download_test), app.getString(R.string.ndt_running_upload_test),
                app.getString(R.string.ndt_test_done)), progress);
        // The running latency showed under ping (in ms) before the download figure
        assertTrue(pings.toString(), pings.size() > 2 && pings.get(1).matches("\\d+(\\.\\d)?"));

        // The final figures are the stored averages
        NetworkDiagnosticTestResults stored = M2SdkInterface.getNetworkDiagnosticTestResults(testID);
        assertNotNull(stored);
        assertTrue(server.getBytesServed() > 0);
        assertTrue(server.getBytesReceived() > 0);
        assertEquals(BandwidthFormatter.format(app, stored.downloadTestResults.avg.floatValue()), text(R.id.left_message_tv).getText().toString());
        assertEquals(BandwidthFormatter.format(app, stored.uploadTestResults.avg.floatValue()), text(R.id.right_message_tv).getText().toString());

        // The results stay on screen a while, then the tab ends the service and offers a new test
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals(SpeedTestService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(view(R.id.startTestButton).isShown());
    }

    /**
     * On mobile data the warning asks first, but SpeedTestView adds no dialog to a finishing
     * activity, and the licence refusal has the launcher finishing: a tap with the warning due
     * starts nothing.
     */
    @Test
    public void withTheWarningDueTheFinishingLauncherStartsNothing() throws Exception {
        openTab();
        tap(view(R.id.startTestButton));
        assertNull(warning());
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(view(R.id.startTestButton).isShown());
        assertEquals(0, server.getBytesServed());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(SpeedTestView.WARNING_PREF_KEY, true));
    }

    /**
     * Behind the licence check (the launcher taken back from finishing, the stand-in unchanged) the
     * warning asks: Cancel starts nothing, "Don't ask again"
     * and "Start test" store the choice and run the test.
     */
    @Test
    public void behindTheCheckTheWarningAsksAndDontAskAgainIsStored() throws Exception {
        openTab();
        shadowOf(tab.getActivity()).resetIsFinishing();
        tap(view(R.id.startTestButton));
        tap(warning().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertNull(warning());
        assertNull(shadowOf(app).getNextStartedService());

        tap(view(R.id.startTestButton));
        AlertDialog asked = warning();
        tap(host.Start.find(asked.getWindow().getDecorView(), CheckBox.class));
        tap(asked.getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(SpeedTestView.WARNING_PREF_KEY, true));
        runStartedService();
        for (long end = System.currentTimeMillis() + 20000; server.getBytesServed() == 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        assertTrue(server.getBytesServed() > 0);
    }

    @Test
    public void noDataNetworkAndLocationOffShowTheirMessagesWithButtons() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo mobile = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        openTab();

        // Both wait; location's message shows first, its button opens the location settings
        assertFalse(view(R.id.startTestButton).isEnabled());
        assertTrue(view(R.id.message_holder).isShown());
        assertEquals(app.getString(R.string.ndt_no_location_message), text(R.id.message_tv).getText().toString());
        assertEquals(app.getString(R.string.enable), text(R.id.ok_tv).getText().toString());
        tap(text(R.id.ok_tv));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // Location on: its message goes, the data one stays, and its button opens the data settings
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(app.getString(R.string.ndt_no_data_network_message), text(R.id.message_tv).getText().toString());
        assertFalse(view(R.id.startTestButton).isEnabled());
        tap(text(R.id.ok_tv));
        assertEquals("com.android.settings.Settings$DataUsageSummaryActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Data back: no message, the test can start
        shadowOf(connectivity).setActiveNetworkInfo(mobile);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(view(R.id.message_holder).isShown());
        assertTrue(view(R.id.startTestButton).isEnabled());
    }

    @Test
    public void anUnreachableServerShowsTheIncompleteMessageWhoseOkClearsIt() throws Exception {
        server.stop();
        dontAskAgain();
        openTab();
        tap(view(R.id.startTestButton));
        runStartedService();

        long end = System.currentTimeMillis() + 20000;
        while (!view(R.id.message_holder).isShown() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        assertEquals(app.getString(R.string.ndt_test_incomplete_message), text(R.id.message_tv).getText().toString());
        assertEquals(app.getString(R.string.ok), text(R.id.ok_tv).getText().toString());
        assertTrue(view(R.id.startTestButton).isShown());
        assertFalse(view(R.id.startTestButton).isEnabled());
        // The failed test ended its service
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        tap(text(R.id.ok_tv));
        assertFalse(view(R.id.message_holder).isShown());
        assertTrue(view(R.id.startTestButton).isEnabled());
    }

    /** Records each new text the view shows. */
    private static List<String> record(TextView view) {
        final List<String> shown = new ArrayList<>();
        view.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                if (shown.isEmpty() || !shown.get(shown.size() - 1).equals(s.toString())) shown.add(s.toString());
            }
        });
        return shown;
    }
}
