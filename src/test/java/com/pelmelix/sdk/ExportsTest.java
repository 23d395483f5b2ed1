package com.pelmelix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.ServiceState;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import host.Start;

/**
 * Exports of what the SDK collected from sdk/device.json: the raw-data ZIP of
 * M2SdkInterface, the database copy of the ControlAction intent and the log export intent.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportsTest {
    private Application app;
    private JSONObject device;

    @Before
    public void setUp() throws Exception {
        SdkHost.newProcess();
        app = RuntimeEnvironment.getApplication();
        SdkHost.startProcess(app);
        device = SdkHost.device("device.json");
    }

    private void collect() throws Exception {
        Start.feed(app, device);
        SdkHost.reportFreeStorage(8000);
        M2Sdk.initialize(app, DataCollectionTest.KEY);
        M2Sdk.startDataCollection(app);
        SdkHost.idle();
        SdkHost.reportServiceState(app, device, ServiceState.STATE_IN_SERVICE);
        SdkHost.fireAlarms(app, DataCollectionTest.COLLECT);
        SdkHost.idle();
        SdkHost.reportLocation(app, 52.5208, 13.4094, 7);
        SdkHost.idle();
        SdkHost.reportSignal(app, device);
        SdkHost.connectWifi(app, device);
        SdkHost.idle();
        M2Sdk.stopDataCollection();
        SdkHost.idle();
    }

    @Test
    public void exportsCollectedRowsAsZipAndDatabaseAndLogFiles() throws Exception {
        collect();

        File zip = M2SdkInterface.exportRawDataToZipFile(0, System.currentTimeMillis() + 3600000L, M2SdkInterface.getExportableTableNames());
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                entries.put(entry.getName(), out.toString(StandardCharsets.UTF_8.name()));
            }
        }
        System.out.println("zip " + zip.getName() + ": " + entries.keySet());
        assertTrue(entries.get("MNSI.csv").contains("30113537"));
        assertTrue(entries.get("Location.csv").contains("52.5208"));
        assertTrue(entries.get("Wifi.csv").contains("Office-5G"));
        assertTrue(entries.containsKey("metadata.csv"));

        File externalDir = app.getExternalFilesDir(null);
        app.sendBroadcast(new Intent("com.pelmelix.sdk.ControlAction")
                .putExtra("com.pelmelix.sdk.package_name", app.getPackageName())
                .putExtra("com.pelmelix.sdk.action", "exportDatabase"));
        SdkHost.idle();
        File[] copies = externalDir.listFiles((dir, name) -> name.startsWith("M2AppMonitorDB_") && name.endsWith("_8.2.1.18.sqlite"));
        assertNotNull(copies);
        assertEquals(1, copies.length);
        try (SQLiteDatabase copy = SQLiteDatabase.openDatabase(copies[0].getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = copy.rawQuery("SELECT lteCi FROM mobile_signal_info_tbl", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(30113537, c.getInt(0));
        }

        app.sendBroadcast(new Intent("com.pelmelix.sdk.action.ACTION_EXPORT_LOGS"));
        SdkHost.idle();
        File log = new File(externalDir, app.getPackageName() + "_main.log");
        assertTrue(log.length() > 0);
    }

    @Test
    public void controlActionForAnotherPackageWritesNothing() throws Exception {
        collect();
        app.sendBroadcast(new Intent("com.pelmelix.sdk.ControlAction")
                .putExtra("com.pelmelix.sdk.package_name", "org.example.other")
                .putExtra("com.pelmelix.sdk.action", "exportDatabase"));
        SdkHost.idle();
        File[] copies = app.getExternalFilesDir(null).listFiles((dir, name) -> name.startsWith("M2AppMonitorDB_"));
        assertEquals(0, copies == null ? 0 : copies.length);
    }
}
