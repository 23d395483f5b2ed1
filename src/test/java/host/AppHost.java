package host;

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
    @Override
    public void onCreate() {
        try {
            // Each app starts in a new process: the WorkManager of an earlier test's app is gone.
            ReflectionHelpers.setStaticField(androidx.work.impl.WorkManagerImpl.class, "sDelegatedInstance", null);
            ReflectionHelpers.setStaticField(androidx.work.impl.WorkManagerImpl.class, "sDefaultInstance", null);
            ReflectionHelpers.setStaticField(androidx.startup.AppInitializer.class, "sInstance", null);
            ReflectionHelpers.setStaticField(org.greenrobot.eventbus.EventBus.class, "defaultInstance", null);
            ReflectionHelpers.setStaticField(app.teldarix.TeldaRixMapManager.class, "handlerThread", null);
            // So is the SDK of that app, and with it the framework's writer thread for
            // SharedPreferences, which the new process starts again when it first commits.
            com.pelmelix.sdk.SdkHost.newProcess();
            ReflectionHelpers.setStaticField(Class.forName("android.app.QueuedWork"), "sHandler", null);
            app.signal.SignalDatabase history = ReflectionHelpers.getStaticField(app.signal.SignalDatabase.class, "instance");
            if (history != null) history.close();
            // So are the app's singletons (cell model, collector, history) of that earlier app.
            for (Class<?> single : new Class<?>[]{com.melrotia.cellinfolite.utility.CellInfoCollector.class,
                    app.location.model.SignalMonitor.class, app.monitor2.CellInfoManager.class, app.location.model.ScanState.class,
                    app.signal.SignalDatabase.class, signal.map.SignalMonitor.class, signal.map.ZoneManager.class,
                    com.pelmelix.signalhistory.maps.utils.NetworkSignalMonitor.class, app.location.PermissionChecker.class}) {
                ReflectionHelpers.setStaticField(single, "instance", null);
            }
            ProviderInfo[] providers = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers;
            for (int i = 0; providers != null && i < providers.length; i++) {
                Robolectric.setupContentProvider(Class.forName(providers[i].name).asSubclass(ContentProvider.class), providers[i].authority);
            }
            // Android installs the app's package as /data/app/<package>-1/base.apk.
            String apk = "/data/app/" + getPackageName() + "-1/base.apk";
            android.content.pm.ApplicationInfo installed = org.robolectric.Shadows.shadowOf(getPackageManager())
                    .getInternalMutablePackageInfo(getPackageName()).applicationInfo;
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
}
