/*
 * Gives greenrobot EventBus a prebuilt table of subscriber methods, so registering an object can
 * skip scanning its class for @Subscribe annotations. A static initializer builds one
 * SimpleSubscriberInfo per subscriber class and stores it in a map keyed by that class. Each
 * SimpleSubscriberInfo lists method names with their event type and thread mode. When an object is
 * registered, EventBus calls getSubscriberInfo with the object's class. A hit yields the listed
 * methods, and a null makes EventBus fall back to reflection for that class. The table is built
 * once during class initialization and is only read after that.
 */
package app.eventbus;

import events.NdtDataWarningResult;
import events.UpdateCellAdapterViewCompatEvent;
import events.UpdateDataEvent;
import events.UpdateFragmentsEvent;
import events.UpdateWifiEvent;
import events.InventoryFinishedEvent;
import events.ViewConfigEvent;

import events.PreferenceChangeEvent;

import app.dialog.CellInfoFragment;
import app.dialog.DualSimVuFragment;
import app.dialog.MapTabFragment;
import app.dialog.PlotFragment;
import app.dialog.SignalPlotFragment;
import app.dialog.SimInfoFragment;
import app.dialog.StatsFragment;

import app.cellinfo.NeighborCell;
import app.cellinfo.ServingCell;
import app.cellinfo.ServingCellData;

import app.timing.TimeMarker;
import app.timing.TimeSpan;
import app.timing.TimedLabel;

import org.greenrobot.eventbus.meta.SimpleSubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfoIndex;
import org.greenrobot.eventbus.meta.SubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberMethodInfo;

import com.pelmelix.ndt.service.SpeedTestService;
import com.pelmelix.ndt.view.SpeedTestView;
import com.pelmelix.sdk.events.LatencyUpdateEvent;
import com.pelmelix.sdk.events.TestBeginEvent;
import com.pelmelix.sdk.events.TestEndEvent;
import com.pelmelix.sdk.events.TestErrorEvent;
import com.pelmelix.sdk.events.TestSnifferEvent;
import com.pelmelix.sdk.events.TestStageBeginEvent;
import com.pelmelix.sdk.events.TestStageEndEvent;
import com.pelmelix.sdk.events.ThroughputUpdateEvent;
import com.melrotia.cellinfolite.Arxikh;
import com.melrotia.cellinfolite.app.Global1;

import java.util.HashMap;
import java.util.Map;

import events.LocationPermissionEvent;
import events.NotificationPermissionEvent;

import speedtest.SpeedTestFragment;

import widget.WidgetManager;

import events.TestEndRequestEvent;

import org.greenrobot.eventbus.ThreadMode;

/** Index of EventBus subscriber methods, keyed by subscriber class. */
public class EventBusSubscriberIndex implements SubscriberInfoIndex {
    /**
     * Keyed by the exact Class object, so a lookup for a subclass of a listed class misses. It is
     * written only during class initialization, which the JVM finishes before any other thread can
     * use the class, so the later plain HashMap reads need no locking.
     */
    private static final Map<Class<?>, SubscriberInfo> subscriberInfoByClass = new HashMap<>();

    static {
        // Each name must match a method on the listed class that takes exactly the given event
        // type. EventBus resolves it by name and parameter type at registration and throws there
        // if it is missing, so renaming a handler means editing its string here. The true argument
        // is the shouldCheckSuperclass flag. The test events here are also listed under
        // SpeedTestView, so one post reaches both when both are registered.
        putSubscriberInfo(new SimpleSubscriberInfo(SpeedTestService.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onSniffUpdate", TestSnifferEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onLatencyUpdate", LatencyUpdateEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onTestBegin", TestBeginEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onTestStageBegin", TestStageBeginEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onTestStageEnd", TestStageEndEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onTestComplete", TestEndEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onTestError", TestErrorEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onUpdate", ThroughputUpdateEvent.class, ThreadMode.MAIN),
        }));

        // Three-argument entries leave priority at 0 and sticky off. Every entry in this table
        // uses ThreadMode.MAIN, so on Android each handler runs on the main thread, and is called
        // directly when the post comes from that thread.
        putSubscriberInfo(new SimpleSubscriberInfo(CellInfoFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onChangeViewConfigEvent", ViewConfigEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onUpdateDataEvent", UpdateDataEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onUpdateCellAdapterViewCompatEvent", UpdateCellAdapterViewCompatEvent.class, ThreadMode.MAIN),
        }));

        // ViewConfigEvent and UpdateDataEvent go to several fragments in this table. Every
        // priority is 0, so their call order follows registration, not this table.
        putSubscriberInfo(new SimpleSubscriberInfo(SimInfoFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onPermissionsAccepted", LocationPermissionEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onChangeViewCongifEvent", ViewConfigEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onUpdateDataEvent", UpdateDataEvent.class, ThreadMode.MAIN),
        }));

        putSubscriberInfo(new SimpleSubscriberInfo(MapTabFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onChangeViewConfigEvent", ViewConfigEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onUpdateDataEvent", UpdateDataEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onPreferenceChangeEvent", PreferenceChangeEvent.class, ThreadMode.MAIN),
        }));

        // Listens for TestEndRequestEvent, a different event type from the TestEndEvent handled by
        // SpeedTestService and SpeedTestView.
        putSubscriberInfo(new SimpleSubscriberInfo(SpeedTestFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onPermissionsAccepted", LocationPermissionEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onTestEnd", TestEndRequestEvent.class, ThreadMode.MAIN),
        }));

        // The two five-argument entries keep priority 0 and turn sticky on. When it registers,
        // SpeedTestView at once receives the last TimeSpan or TimeMarker sent with postSticky, so
        // a view created after the post still sees it.
        putSubscriberInfo(new SimpleSubscriberInfo(SpeedTestView.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onSniffUpdate", TestSnifferEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onNdtDataWarningResult", NdtDataWarningResult.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onTestBegin", TestBeginEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onTestStageBegin", TestStageBeginEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onTestStageEnd", TestStageEndEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onLatencyUpdate", LatencyUpdateEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onTestEnd", TestEndEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onTestError", TestErrorEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onUpdate", ThroughputUpdateEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onTestErrorTimeoutEvent", TimeSpan.class, ThreadMode.MAIN, 0, true),
            new SubscriberMethodInfo("onTestBeginFromService", TimeMarker.class, ThreadMode.MAIN, 0, true),
            new SubscriberMethodInfo("onNDTAutomatedTestEvent", TimedLabel.class, ThreadMode.MAIN),
        }));

        putSubscriberInfo(new SimpleSubscriberInfo(Global1.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onPermissionsAccepted", LocationPermissionEvent.class, ThreadMode.MAIN),
        }));

        putSubscriberInfo(new SimpleSubscriberInfo(DualSimVuFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onChangeViewConfigEvent", ViewConfigEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onUpdateDataEvent", UpdateDataEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onUpdateWifi", UpdateWifiEvent.class, ThreadMode.MAIN),
        }));

        putSubscriberInfo(new SimpleSubscriberInfo(SignalPlotFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onChangeViewConfigEvent", ViewConfigEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onUpdateDataEvent", UpdateDataEvent.class, ThreadMode.MAIN),
        }));

        putSubscriberInfo(new SimpleSubscriberInfo(StatsFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onChangeViewConfigEvent", ViewConfigEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onUpdateDataEvent", UpdateDataEvent.class, ThreadMode.MAIN),
        }));

        // The event types here are the cell classes themselves. With EventBus's default event
        // inheritance, posted instances of their subclasses reach these handlers as well.
        putSubscriberInfo(new SimpleSubscriberInfo(WidgetManager.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onSim1Update", ServingCell.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onSim2Update", NeighborCell.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onWifiUpdate", ServingCellData.class, ThreadMode.MAIN),
        }));

        // LocationPermissionEvent has handlers in four classes of this table, so a single post
        // calls each registered instance of them.
        putSubscriberInfo(new SimpleSubscriberInfo(Arxikh.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onInventoryFinishedEvent", InventoryFinishedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("updateFragmentsEvent", UpdateFragmentsEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onPermissionsAccepted", LocationPermissionEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onPreferenceChangeEvent", PreferenceChangeEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onNotificationPermissionRequestEvent", NotificationPermissionEvent.class, ThreadMode.MAIN),
        }));

        // Here UpdateDataEvent is handled by onUpdatePlotEvent, not onUpdateDataEvent as in the
        // other fragments, and the string must follow this class's own method name.
        putSubscriberInfo(new SimpleSubscriberInfo(PlotFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onChangeViewConfigEvent", ViewConfigEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onUpdatePlotEvent", UpdateDataEvent.class, ThreadMode.MAIN),
        }));
    }

    /**
     * Keys on the class that the info itself reports, so a second entry for the same class would
     * replace the first. Each of the 13 classes in the static block appears once.
     */
    private static void putSubscriberInfo(SubscriberInfo info) {
        subscriberInfoByClass.put(info.getSubscriberClass(), info);
    }

    /**
     * Returns null for any class not put in the map, subclasses of listed classes included. Both
     * branches return the map's result unchanged.
     */
    @Override
    public SubscriberInfo getSubscriberInfo(Class<?> subscriberClass) {
        SubscriberInfo info = subscriberInfoByClass.get(subscriberClass);
        if (info != null) {
            return info;
        } else {
            return null;
        }
    }
}
