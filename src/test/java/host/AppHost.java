package host;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import com.melrotia.cellinfolite.app.Global1;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The manifest's Application as the host starts it: Android creates the app's content providers
 * before Application.onCreate, the package is installed as an APK, and the device (SIMs, cells,
 * Wi-Fi, fixes, permissions) is there before the app starts. The device state is the file of the system property "state", if any.
 */
public class AppHost extends Global1 {
    /** The activities of the test's app: Robolectric leaves them on when the test ends. */
    private static final java.util.Set<android.app.Activity> activities = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());

    @Override
    public void onCreate() {
        newProcess();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(android.app.Activity activity, android.os.Bundle state) { activities.add(activity); }
            @Override public void onActivityStarted(android.app.Activity activity) { }
            @Override public void onActivityResumed(android.app.Activity activity) { }
            @Override public void onActivityPaused(android.app.Activity activity) { }
            @Override public void onActivityStopped(android.app.Activity activity) { }
            @Override public void onActivitySaveInstanceState(android.app.Activity activity, android.os.Bundle state) { }
            @Override public void onActivityDestroyed(android.app.Activity activity) { }
        });
        try {
            ProviderInfo[] providers = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers;
            for (int i = 0; providers != null && i < providers.length; i++) {
                Robolectric.setupContentProvider(Class.forName(providers[i].name).asSubclass(ContentProvider.class), providers[i].authority);
            }
            // Android installs the app's package as /data/app/<package>-1/base.apk.
            String apk = "/data/app/" + getPackageName() + "-1/base.apk";
            android.content.pm.PackageInfo packageInfo = org.robolectric.Shadows.shadowOf(getPackageManager())
                    .getInternalMutablePackageInfo(getPackageName());
            android.content.pm.ApplicationInfo installed = packageInfo.applicationInfo;
            // It was installed when it first starts (Robolectric's install time is 0, 1970); a restart keeps it.
            if (packageInfo.firstInstallTime == 0) packageInfo.firstInstallTime = packageInfo.lastUpdateTime = System.currentTimeMillis();
            installed.sourceDir = installed.publicSourceDir = getApplicationInfo().sourceDir = getApplicationInfo().publicSourceDir = apk;
            // It runs in its default process, named after the package (Robolectric leaves the name unset).
            installed.processName = getApplicationInfo().processName = getPackageName();
            String state = System.getProperty("state", "");
            Start.feed(this, state.isEmpty() ? new JSONObject() : new JSONObject(new String(Files.readAllBytes(Paths.get(state)))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }

    /** The test is over: its process ends, so no work of its app runs into the next test. */
    @Override
    public void onTerminate() {
        // The main screen's scan timer, a thread of its own, stops as the screen's onDestroy stops it.
        for (android.app.Activity activity : activities) {
            if (activity instanceof com.melrotia.cellinfolite.Arxikh) ReflectionHelpers.callInstanceMethod(activity, "clearCachedData");
        }
        activities.clear();
        endProcess();
        super.onTerminate();
    }

    /** Android ends the process and starts it again later: statics go, the Application runs first. */
    public static void restart(Application app) {
        app.onCreate();
    }

    /**
     * Each app starts in a new process, while Robolectric keeps static fields from one test to the
     * next: the singletons of an earlier test's app and of its libraries are dropped.
     */
    private static void newProcess() {
        endProcess();
        // Preference writes still queued are written first, as the old process would have before it
        // ended; SdkHost ends every HandlerThread, QueuedWork's too, so QueuedWork gets a new one.
        ReflectionHelpers.callStaticMethod(android.app.QueuedWork.class, "waitToFinish");
        try {
            com.pelmelix.sdk.SdkHost.newProcess();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        org.robolectric.shadows.ShadowQueuedWork.reset();
        ReflectionHelpers.setStaticField(android.app.QueuedWork.class, "sHandler", null);
        app.signal.SignalDatabase history = ReflectionHelpers.getStaticField(app.signal.SignalDatabase.class, "instance");
        if (history != null) history.close();
        for (Class<?> single : new Class<?>[]{Global1.class, sdk.network.ReportScheduler.class, widget.WidgetManager.class,
                app.monitor2.CellInfoManager.class, app.location.model.SignalMonitor.class, app.location.model.ScanState.class,
                com.melrotia.cellinfolite.utility.PermissionChecker.class, com.melrotia.cellinfolite.utility.CellInfoCollector.class,
                app.signal.SignalDatabase.class, signal.map.SignalMonitor.class, signal.map.ZoneManager.class,
                com.pelmelix.signalhistory.maps.utils.NetworkSignalMonitor.class, app.location.PermissionChecker.class}) {
            ReflectionHelpers.setStaticField(single, "instance", null);
        }
        ReflectionHelpers.setStaticField(org.greenrobot.eventbus.EventBus.class, "defaultInstance", null);
        ReflectionHelpers.setStaticField(androidx.work.impl.WorkManagerImpl.class, "sDelegatedInstance", null);
        ReflectionHelpers.setStaticField(androidx.work.impl.WorkManagerImpl.class, "sDefaultInstance", null);
        ReflectionHelpers.setStaticField(androidx.startup.AppInitializer.class, "sInstance", null);
        // Parse's own reset, less its offline queue's, which needs the old process's network state
        ReflectionHelpers.setStaticField(com.parse.Parse.class, "eventuallyQueue", null);
        ReflectionHelpers.callStaticMethod(com.parse.Parse.class, "destroy");
        ReflectionHelpers.setStaticField(app.teldarix.TeldaRixMapManager.class, "handlerThread", null);
        ReflectionHelpers.setStaticField(app.teldarix.TeldaRixMapManager.class, "okHttpClient", null);
        ReflectionHelpers.setStaticField(app.location.BackgroundLocationReminder.class, "pendingIntent", null);
    }

    /**
     * The threads of the ending process stop: the workers' chains end, work waiting for its delay
     * is dropped (it stays stored, so the next process schedules it again), and running work and
     * the activities' background tasks end. What they post to the main thread is run or dropped
     * with this test's main looper.
     */
    private static void endProcess() {
        com.melrotia.cellinfolite.worker.CellsInformationWorker.enabled = false;
        com.melrotia.cellinfolite.worker.PhoneInfoRTParamsWorker.enabled = false;
        com.melrotia.cellinfolite.worker.WifiConnectedWorker.enabled = false;
        java.util.List<java.util.concurrent.ThreadPoolExecutor> pools = new java.util.ArrayList<>();
        pools.add((java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR);
        androidx.work.impl.WorkManagerImpl work = androidx.work.impl.WorkManagerImpl.getInstance();
        if (work != null) {
            ((androidx.work.impl.DefaultRunnableScheduler) work.getConfiguration().getRunnableScheduler()).getHandler().removeCallbacksAndMessages(null);
            pools.add((java.util.concurrent.ThreadPoolExecutor) work.getConfiguration().getExecutor());
            pools.add((java.util.concurrent.ThreadPoolExecutor) work.getConfiguration().getTaskExecutor());
        }
        for (java.util.concurrent.ThreadPoolExecutor pool : pools) {
            for (int i = 0; i < 200 && pool.getActiveCount() + pool.getQueue().size() > 0; i++) {
                try {
                    Thread.sleep(25);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
