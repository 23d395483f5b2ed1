package com.pelmelix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;

import app.signal2.NetworkMonitor;
import app.signal2.SdkController;
import app.stats.db.AppSession;
import com.pelmelix.sdk.events.LatencyUpdateEvent;
import com.pelmelix.sdk.events.TestBaseEvent;
import com.pelmelix.sdk.events.TestBeginEvent;
import com.pelmelix.sdk.events.TestEndEvent;
import com.pelmelix.sdk.events.TestErrorEvent;
import com.pelmelix.sdk.events.TestSnifferEvent;
import com.pelmelix.sdk.events.TestStageBeginEvent;
import com.pelmelix.sdk.events.TestStageEndEvent;
import com.pelmelix.sdk.events.ThroughputUpdateEvent;
import com.pelmelix.sdk.network.NetworkUtils;
import com.pelmelix.sdk.utility.MonitoringStats;
import com.pelmelix.sdk.utility.NetworkDiagnosticManager;
import com.pelmelix.sdk.utility.NetworkDiagnosticTools;
import com.pelmelix.sdk.vo.NetworkDiagnosticTestConfig;
import com.pelmelix.sdk.vo.NetworkDiagnosticTestResults;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import ndtserver.SpeedTestServer;

/**
 * The speed-test job, M2SdkInterface.runManualThroughputTest, against the speed-test server
 * stand-in on 127.0.0.1, and its failures.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedTestTest {

    private static final int DATA_SIZE = 1000000;

    private Context context;
    private SpeedTestServer server;
    private final List<TestBaseEvent> events = new ArrayList<>();

    @Subscribe
    public void onTestEvent(TestBaseEvent event) {
        synchronized (events) {
            events.add(event);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Each test gets a new Application; the SDK's singletons must not keep the last one's
        for (Class<?> c : new Class<?>[]{NetworkDiagnosticManager.class, NetworkMonitor.class, MonitoringStats.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        context = RuntimeEnvironment.getApplication();
        SdkController.setAppContext(context);
        AppSession.releaseInstance();
        server = new SpeedTestServer(0);
        server.start();
        NetworkDiagnosticTestConfig.serverHost = "127.0.0.1";
        NetworkDiagnosticTestConfig.serverPort = server.getPort();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        NetworkDiagnosticTools.getInstance().forceStopTest();
        server.stop();
    }

    private long runManualTest() {
        Location location = new Location("gps");
        location.setLatitude(37.98);
        location.setLongitude(23.72);
        return M2SdkInterface.runManualThroughputTest(context, new NetworkDiagnosticTestConfig(0, DATA_SIZE, 3, 3),
                location, NetworkUtils.getActiveDataNetwork(context));
    }

    /** Waits for the end or error event of the test and returns all its events. */
    private List<TestBaseEvent> eventsOf(long testID) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            List<TestBaseEvent> ofTest = new ArrayList<>();
            synchronized (events) {
                for (TestBaseEvent event : events) {
                    if (event.testID == testID) {
                        ofTest.add(event);
                    }
                }
            }
            TestBaseEvent last = ofTest.isEmpty() ? null : ofTest.get(ofTest.size() - 1);
            if (last instanceof TestEndEvent || last instanceof TestErrorEvent) {
                return ofTest;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private static List<Integer> typesOf(List<TestBaseEvent> events, Class<?> eventClass) {
        List<Integer> types = new ArrayList<>();
        for (TestBaseEvent event : events) {
            if (event.getClass() == eventClass) {
                types.add(event.testType);
            }
        }
        return types;
    }

    @Test
    public void manualTestMeasuresLatencyDownloadAndUploadPostsAndStoresThem() throws Exception {
        long testID = runManualTest();
        List<TestBaseEvent> testEvents = eventsOf(testID);

        assertTrue(testEvents.get(0) instanceof TestBeginEvent);
        TestBaseEvent last = testEvents.get(testEvents.size() - 1);
        assertTrue(last.toString(), last instanceof TestEndEvent);
        assertEquals(0, last.testType);
        for (TestBaseEvent event : testEvents) {
            assertEquals(1, event.testTrigger);
        }
        assertEquals(List.of(1, 2, 3), typesOf(testEvents, TestStageBeginEvent.class));
        assertEquals(List.of(1, 2, 3), typesOf(testEvents, TestStageEndEvent.class));
        assertEquals(10, typesOf(testEvents, LatencyUpdateEvent.class).size());
        assertEquals(List.of(2), typesOf(testEvents, TestSnifferEvent.class));
        assertTrue(typesOf(testEvents, ThroughputUpdateEvent.class).containsAll(List.of(2, 3)));

        // Stored under the test's start time, with what the server served and received
        NetworkDiagnosticTestResults stored = M2SdkInterface.getNetworkDiagnosticTestResults(testID);
        assertNotNull(stored);
        assertEquals("127.0.0.1", stored.serverIp);
        assertEquals(Integer.valueOf(0), stored.testType);
        assertEquals(Integer.valueOf(1), stored.testTrigger);
        assertEquals(Long.valueOf(DATA_SIZE), stored.downloadTestResults.dataUsed);
        assertEquals(DATA_SIZE, server.getBytesServed());
        assertEquals(Long.valueOf(DATA_SIZE), stored.uploadTestResults.dataUsed);
        assertEquals(DATA_SIZE, server.getBytesReceived());
        assertTrue(stored.latencyResults.min > 0);
        assertTrue(stored.latencyResults.min <= stored.latencyResults.average);
        assertTrue(stored.latencyResults.average <= stored.latencyResults.max);
        // Each transfer took less than the whole test, so it ran faster than its bytes over the test's time
        double wholeTestSeconds = (stored.endTest - stored.startTest) / 1000.0;
        assertTrue(stored.downloadTestResults.avg >= DATA_SIZE / wholeTestSeconds);
        assertTrue(stored.uploadTestResults.avg >= DATA_SIZE / wholeTestSeconds);
        assertFalse(NetworkDiagnosticTools.getInstance().isTestRunning());
    }

    @Test
    public void unreachableServerPostsAnErrorAndStoresNothing() throws Exception {
        server.stop();
        long testID = runManualTest();
        List<TestBaseEvent> testEvents = eventsOf(testID);

        TestErrorEvent error = (TestErrorEvent) testEvents.get(testEvents.size() - 1);
        assertEquals(1, error.errorCode);
        assertEquals(1, error.testTrigger);
        assertEquals(0, error.currentStage);
        assertEquals(3, error.numberOfStages);
        assertTrue(typesOf(testEvents, TestStageBeginEvent.class).isEmpty());
        assertNull(M2SdkInterface.getNetworkDiagnosticTestResults(testID));
        assertFalse(NetworkDiagnosticTools.getInstance().isTestRunning());
    }

    @Test
    public void connectionLostDuringDownloadPostsAnErrorAndStoresNothing() throws Exception {
        // Answers the pings, then sends half of the download and hangs up
        ServerSocket broken = new ServerSocket(0);
        new Thread(() -> {
            try (Socket socket = broken.accept()) {
                InputStream in = socket.getInputStream();
                OutputStream out = socket.getOutputStream();
                StringBuilder line = new StringBuilder();
                for (int b = in.read(); b >= 0; b = in.read()) {
                    if (b != '\n') {
                        line.append((char) b);
                    } else if (line.toString().startsWith("PING ")) {
                        out.write((line.toString().replace("PING", "PONG") + "\n").getBytes());
                        line.setLength(0);
                    } else {
                        out.write(new byte[DATA_SIZE / 2]);
                        return;
                    }
                }
            } catch (Exception e) {
                // the test fails on its own
            }
        }).start();
        NetworkDiagnosticTestConfig.serverPort = broken.getLocalPort();

        long testID = runManualTest();
        List<TestBaseEvent> testEvents = eventsOf(testID);
        broken.close();

        TestErrorEvent error = (TestErrorEvent) testEvents.get(testEvents.size() - 1);
        assertEquals(2, error.errorCode);
        assertEquals(2, error.currentStage);
        assertEquals(List.of(1), typesOf(testEvents, TestStageEndEvent.class));
        assertNull(M2SdkInterface.getNetworkDiagnosticTestResults(testID));
    }

    @Test
    public void aNewManualTestStopsTheRunningOneWhichReportsNothingMore() throws Exception {
        // A server that accepts the first test's connection and never answers
        ServerSocket silent = new ServerSocket(0);
        NetworkDiagnosticTestConfig.serverPort = silent.getLocalPort();
        long firstID = runManualTest();
        Socket stalled = silent.accept();
        assertTrue(NetworkDiagnosticTools.getInstance().isTestRunning());

        NetworkDiagnosticTestConfig.serverPort = server.getPort();
        Thread.sleep(2);
        long secondID = runManualTest();
        List<TestBaseEvent> testEvents = eventsOf(secondID);
        assertTrue(testEvents.get(testEvents.size() - 1) instanceof TestEndEvent);
        Thread.sleep(200);
        stalled.close();
        silent.close();

        synchronized (events) {
            for (TestBaseEvent event : events) {
                assertFalse(event.toString(), event instanceof TestErrorEvent);
            }
        }
        assertNull(M2SdkInterface.getNetworkDiagnosticTestResults(firstID));
        assertNotNull(M2SdkInterface.getNetworkDiagnosticTestResults(secondID));
    }
}
