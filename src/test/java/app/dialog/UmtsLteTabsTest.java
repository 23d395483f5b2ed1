package app.dialog;

import static app.dialog.MainTabsTest.run;
import static app.dialog.MainTabsTest.show;
import static app.dialog.MainTabsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import com.melrotia.cellinfolite.Arxikh;
import com.melrotia.cellinfolite.R;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import host.AppHost;

/** The main screen's tabs on a two-SIM phone with SIM 1 on WCDMA and SIM 2 on LTE, each with a neighbour. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHost.class)
public class UmtsLteTabsTest {

    private static final String STATE = "src/test/resources/tabs/umts-lte.json";

    @BeforeClass
    public static void umtsAndLte() {
        System.setProperty("state", STATE);
    }

    @AfterClass
    public static void noState() {
        System.clearProperty("state");
    }

    @Test
    public void cellListShowsTheLteCellsPciAndTheUmtsCellsPsc() throws Exception {
        android.widget.ListView cells = show(start(), 1, CellInfoFragment.class).getView().findViewById(R.id.cellinfo_list);
        List<String> list = texts(cells);
        // SIM 1's UMTS serving cell keeps its PSC; SIM 2's LTE serving cell shows its PCI and the
        // PCI's group/id (377 = 3 * 125 + 2).
        assertEquals(list.toString(), "301", list.get(list.indexOf("53172841") + 1));
        assertEquals(list.toString(), "377", list.get(list.indexOf("14902551") + 1));
        assertTrue(list.toString(), list.subList(list.indexOf("SIM2: Serving"), list.size()).contains("125/2"));
        // Scrolled down, the LTE neighbour: PCI 92, 30/2.
        cells.setSelection(cells.getCount() - 1);
        run(500);
        list = texts(cells);
        List<String> neighbour = list.subList(list.indexOf("14925067"), list.size());
        assertEquals(list.toString(), "92", neighbour.get(1));
        assertTrue(list.toString(), neighbour.contains("30/2"));
    }

    @Test
    public void plotHeaderNamesTheOperatorAndTheUmtsNeighboursPsc() throws Exception {
        View plot = show(start(), 2, PlotFragment.class).getView();
        run(3000);
        // The serving cell's network type and operator, its UCID and PSC, then the neighbours' PSCs.
        assertEquals(List.of("SIM 1", "HSPA+ - Alpine Tel", "UCID: 53172841 [811/23145] | PSC: 301", "nPSC: 117"), texts(plot));
    }

    private static Arxikh start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Arxikh activity = Robolectric.buildActivity(Arxikh.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        // The modems report each SIM's signal again once the poll listens, as Android does.
        run(1000);
        com.pelmelix.sdk.SdkHost.reportSignal(app, new JSONObject(new String(Files.readAllBytes(Paths.get(STATE)))));
        run(3000);
        return activity;
    }
}
