package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.melrotia.cellinfolite.Arxikh;
import com.melrotia.cellinfolite.R;
import com.pelmelix.activity.PermissionRequestActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import host.AppHost;

/**
 * The Device/SIM tab on a two-SIM phone where the phone-state permission was not given (map tab
 * switched off in the settings, as in MainTabsTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHost.class)
public class SimInfoTabTest {

    private static final int DEVICE_SIM = 5;

    @BeforeClass
    public static void noPhoneState() {
        System.setProperty("state", "src/test/resources/tabs/no-phone-state.json");
    }

    @AfterClass
    public static void noState() {
        System.clearProperty("state");
    }

    @Test
    public void aMissingPhoneStatePermissionIsAskedFor() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Arxikh activity = Robolectric.buildActivity(Arxikh.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(DEVICE_SIM);
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        View tab = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof SimInfoFragment) tab = f.getView();

        // Without the permission no SIM can be read, so the tab offers to ask for it.
        assertTrue(tab.findViewById(R.id.read_phone_state_button_holder).isShown());
        assertEquals("", text(tab, R.id.simoperator));
        View ask = tab.findViewById(R.id.btn_request_readphonestate);
        assertTrue(ask.isShown());
        ask.performClick();
        Intent started;
        do started = shadowOf(activity).getNextStartedActivity();
        while (started != null && !PermissionRequestActivity.class.getName().equals(started.getComponent().getClassName()));
        assertTrue(started != null && started.getBooleanExtra("PERMISSION_READ_PHONE_STATE", false));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
