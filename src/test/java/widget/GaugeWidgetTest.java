package widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.ServiceState;
import android.view.View;
import android.widget.TextView;
import android.widget.ImageView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.melrotia.cellinfolite.R;
import host.AppHost;
import com.melrotia.cellinfolite.widgets.configure.ActivityWidgetConfigureGauge1X1;
import com.melrotia.cellinfolite.widgets.provider.WidgetProviderGauge2X2;
import com.melrotia.cellinfolite.worker.CellsInformationWorker;
import com.pelmelix.sdk.SdkHost;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;

import app.widget3.GaugeWidget;

/**
 * The 2x2 gauge widget as a home screen adds it, with the app started (AppHost) for a user
 * past the intro: the provider xml names the configure screen, a choice there stores the widget and
 * draws its gauge, the cell worker's updates redraw it, and deleting it stops the cell work.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = AppHost.class)
public class GaugeWidgetTest {
    private Application app;
    private AppWidgetManager widgets;

    @BeforeClass
    public static void device() {
        System.setProperty("state", "src/test/resources/app/widget-device.json");
    }

    @AfterClass
    public static void noDevice() {
        System.clearProperty("state");
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        widgets = AppWidgetManager.getInstance(app);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.shown_intro), true).commit();
    }

    /** The provider as the home screen reads it from the receiver's appwidget-provider xml. */
    private AppWidgetProviderInfo providerInfo() throws Exception {
        ComponentName provider = new ComponentName(app, WidgetProviderGauge2X2.class);
        ActivityInfo receiver = app.getPackageManager().getReceiverInfo(provider, PackageManager.GET_META_DATA);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = provider;
        try (XmlResourceParser xml = receiver.loadXmlMetaData(app.getPackageManager(), AppWidgetManager.META_DATA_APPWIDGET_PROVIDER)) {
            while (xml.next() != XmlResourceParser.START_TAG) { }
            String ns = "http://schemas.android.com/apk/res/android";
            info.configure = ComponentName.unflattenFromString(app.getPackageName() + "/" + xml.getAttributeValue(ns, "configure"));
            info.initialLayout = xml.getAttributeResourceValue(ns, "initialLayout", 0);
        }
        return info;
    }

    /** The user adds the widget; the home screen opens its configure screen and the user taps a choice. */
    private ActivityWidgetConfigureGauge1X1 addWidget(int choice) throws Exception {
        AppWidgetProviderInfo info = providerInfo();
        int id = shadowOf(widgets).createWidget(WidgetProviderGauge2X2.class, info.initialLayout);
        shadowOf(widgets).putWidgetInfo(id, info);
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(info.configure)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        ActivityWidgetConfigureGauge1X1 screen = Robolectric.buildActivity(ActivityWidgetConfigureGauge1X1.class, configure).setup().get();
        if (choice != 0) screen.findViewById(choice).performClick();
        SdkHost.idle();
        return screen;
    }

    private int widgetId(Activity screen) {
        return screen.getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
    }

    private Bitmap shownGauge(int id) {
        ImageView image = shadowOf(widgets).getViewFor(id).findViewById(R.id.gauge_widget_image);
        assertNotNull(image.getDrawable());
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    /** WorkManager starts the cell worker's next poll once its delay is over. */
    private void runNextCellPoll() throws Exception {
        WorkInfo next = null;
        for (int i = 0; i < 300 && next == null; i++) {
            for (WorkInfo work : WorkManager.getInstance(app).getWorkInfosForUniqueWork("cell_info").get()) {
                if (work.getState() == WorkInfo.State.ENQUEUED) next = work;
            }
            if (next == null) Thread.sleep(10);
        }
        WorkManagerImpl.getInstance(app).startWork(next.getId().toString());
        for (int i = 0; i < 300 && WorkManager.getInstance(app).getWorkInfoById(next.getId()).get().getState() != WorkInfo.State.SUCCEEDED; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        SdkHost.idle();
    }

    private WorkInfo cellWork() throws Exception {
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork("cell_info").get().get(0);
    }

    @Test
    public void chosenGaugeIsStoredDrawnRedrawnByCellUpdatesAndDeletionStopsTheWork() throws Exception {
        ActivityWidgetConfigureGauge1X1 screen = addWidget(R.id.sim1);
        int id = widgetId(screen);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(id, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertEquals("widget_gauge_type_sim1", ((GaugeWidget) WidgetManager.getInstance(app).getWidgets().get(id)).gaugeType);
        Bitmap first = shownGauge(id).copy(Bitmap.Config.ARGB_8888, false);
        // The SIM widget starts the cell work
        assertTrue(CellsInformationWorker.enabled);
        // (WorkManager may already have run its first poll)
        assertTrue(cellWork().getState().toString(), java.util.EnumSet.of(WorkInfo.State.ENQUEUED,
                WorkInfo.State.RUNNING, WorkInfo.State.SUCCEEDED).contains(cellWork().getState()));

        // The cell worker's first poll reads the SIMs; the modem reports the cells; the next poll
        // reads them and the widget is drawn again
        runNextCellPoll();
        JSONObject device = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("state")))));
        SdkHost.reportServiceState(app, device, ServiceState.STATE_IN_SERVICE);
        SdkHost.reportSignal(app, device);
        SdkHost.idle();
        runNextCellPoll();
        assertFalse(first.sameAs(shownGauge(id)));
        // What the picture shows: the renderer's off-screen gauge layout it was drawn from
        View drawn = ReflectionHelpers.getField(ReflectionHelpers.getField(WidgetManager.getInstance(app).renderer, "gaugeRenderer"), "rootView");
        assertEquals(app.getString(R.string.sim1), ((TextView) drawn.findViewById(R.id.tv_sim)).getText().toString());
        assertTrue(((TextView) drawn.findViewById(R.id.serving_cell_nw_type_vu)).getText().toString().contains("Example M"));

        // The user removes the widget from the home screen; Android hands the provider the broadcast
        new WidgetProviderGauge2X2().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        SdkHost.idle();
        assertTrue(WidgetManager.getInstance(app).getWidgets().isEmpty());
        assertFalse(CellsInformationWorker.enabled);
        for (WorkInfo work : WorkManager.getInstance(app).getWorkInfosForUniqueWork("cell_info").get()) {
            assertTrue(work.getState().isFinished());
        }
    }

    @Test
    public void simTwoAndWifiChoicesStoreTheirGauges() throws Exception {
        int sim2 = widgetId(addWidget(R.id.sim2));
        int wifi = widgetId(addWidget(R.id.wifi));
        assertEquals("widget_gauge_type_sim2", ((GaugeWidget) WidgetManager.getInstance(app).getWidgets().get(sim2)).gaugeType);
        assertEquals("widget_gauge_type_wifi", ((GaugeWidget) WidgetManager.getInstance(app).getWidgets().get(wifi)).gaugeType);
        assertNotNull(shownGauge(sim2));
        assertNotNull(shownGauge(wifi));
        // The stored list outlives the process
        AppHost.restart(app);
        assertEquals(2, WidgetManager.getInstance(app).getWidgets().size());
    }

    @Test
    public void leavingTheConfigureScreenWithoutAChoiceAddsNothing() throws Exception {
        ActivityWidgetConfigureGauge1X1 screen = addWidget(0);
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertTrue(WidgetManager.getInstance(app).getWidgets().isEmpty());
    }
}
