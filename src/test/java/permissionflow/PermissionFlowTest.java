package permissionflow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.TextView;

import com.melrotia.cellinfolite.R;
import com.melrotia.cellinfolite.utility.PermissionChecker;
import host.AppHost;
import com.pelmelix.activity.PermissionRequestActivity;
import com.pelmelix.sdk.SdkHost;

import events.LocationPermissionEvent;
import events.NotificationPermissionEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * The permission flow (PermissionRequestActivity with PermissionFragment), opened with the
 * extras its callers put in their intents, with the app started (AppHost) on a device where nothing
 * is granted yet. The user taps the screen's button and answers the system's dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHost.class)
public class PermissionFlowTest {
    private Application app;
    /** What the app's other subscribers of the flow's events receive. */
    private final List<Object> received = new ArrayList<>();

    @BeforeClass
    public static void device() {
        System.setProperty("state", "src/test/resources/app/new-device.json");
    }

    @AfterClass
    public static void noDevice() {
        System.clearProperty("state");
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        EventBus.getDefault().register(this);
    }

    @Subscribe
    public void onLocationPermission(LocationPermissionEvent event) {
        received.add(event.type);
    }

    @Subscribe
    public void onNotificationPermission(NotificationPermissionEvent event) {
        received.add("notification");
    }

    private static PermissionRequestActivity open(String... extras) {
        Bundle b = new Bundle();
        for (String extra : extras) b.putBoolean(extra, true);
        return Robolectric.buildActivity(PermissionRequestActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PermissionRequestActivity.class).putExtras(b)).setup().get();
    }

    private static String title(Activity flow) {
        return ((TextView) flow.findViewById(R.id.title)).getText().toString();
    }

    /** Taps the stage's button; returns the dialog Android shows, or null. */
    private static ShadowActivity.PermissionsRequest tapProceed(Activity flow) {
        ShadowActivity.PermissionsRequest before = shadowOf(flow).getLastRequestedPermission();
        flow.findViewById(R.id.proceedButton).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(flow).getLastRequestedPermission();
        return request == before ? null : request;
    }

    /** The user answers the system's dialog, and Android hands the answer to the activity. */
    private void answer(Activity flow, ShadowActivity.PermissionsRequest request, boolean grant) throws Exception {
        if (grant) shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        ReflectionHelpers.callInstanceMethod(Activity.class, flow, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, answer));
        SdkHost.idle();
    }

    @Test
    public void mainScreensRequestWalksEachStageAndAnnouncesTheGrants() throws Exception {
        // Arxikh.startPermissionRequest: phone state and location
        PermissionRequestActivity flow = open("PERMISSION_READ_PHONE_STATE", "PERMISSION_ACCESS_LOCATION");
        assertEquals(app.getString(R.string.title_allow_phone_state), title(flow));
        ShadowActivity.PermissionsRequest request = tapProceed(flow);
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE}, request.requestedPermissions);
        answer(flow, request, true);

        assertEquals(app.getString(R.string.title_allow_location), title(flow));
        // The cell collector's check while location is still denied
        assertEquals(false, PermissionChecker.getInstance().getCoarseLocationPermission(app));
        request = tapProceed(flow);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        // Android grants coarse location along with fine
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        answer(flow, request, true);
        assertEquals(true, PermissionChecker.getInstance().getCoarseLocationPermission(app));

        assertTrue(flow.isFinishing());
        List<Object> expected = new ArrayList<>();
        expected.add(2);
        expected.add(0);
        assertEquals(expected, received);
    }

    @Test
    public void backgroundStorageAndNotificationStagesAskSkipAndDeny() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        PermissionRequestActivity flow = open("PERMISSION_ACCESS_LOCATION_BACKGROUND", "PERMISSION_WRITE_EXTERNAL_STORAGE", "PERMISSION_NOTIFICATION");
        assertEquals(app.getString(R.string.title_allow_allow_background_location), title(flow));
        ShadowActivity.PermissionsRequest request = tapProceed(flow);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, request.requestedPermissions);
        answer(flow, request, false);

        // The user skips storage
        assertEquals(app.getString(R.string.title_allow_storage), title(flow));
        flow.findViewById(R.id.skip).performClick();

        // Rythmiseis' notification switch asks this stage; the dialog's request is announced
        assertEquals(app.getString(R.string.title_allow_notification), title(flow));
        request = tapProceed(flow);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
        answer(flow, request, true);
        assertTrue(flow.isFinishing());
        List<Object> expected = new ArrayList<>();
        expected.add("notification");
        assertEquals(expected, received);
    }

    @Test
    public void aRepeatedDenialOpensTheAppsSettings() throws Exception {
        // SimInfoFragment's button: phone state only. The user denies it.
        PermissionRequestActivity flow = open("PERMISSION_READ_PHONE_STATE");
        answer(flow, tapProceed(flow), false);
        assertTrue(flow.isFinishing());

        // Next time the button leads to the app's settings page, and the caller is told which
        // permission was sent there
        flow = open("PERMISSION_READ_PHONE_STATE");
        assertNull(tapProceed(flow));
        Intent settings = shadowOf(flow).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertEquals(Activity.RESULT_OK, shadowOf(flow).getResultCode());
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(flow).getResultIntent().getStringExtra("MESSAGE_HANDLE"));
        assertTrue(flow.isFinishing());
        assertTrue(received.isEmpty());
    }
}
