package host;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import com.melrotia.cellinfolite.app.Global1;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The manifest's Application as the host starts it: Android creates the app's content providers
 * before Application.onCreate, and the device (SIMs, cells, Wi-Fi, fixes, permissions) is there
 * before the app starts. The device state is the file of the system property "state", if any.
 */
public class AppHost extends Global1 {
    @Override
    public void onCreate() {
        try {
            ProviderInfo[] providers = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers;
            for (int i = 0; providers != null && i < providers.length; i++) {
                Robolectric.setupContentProvider(Class.forName(providers[i].name).asSubclass(ContentProvider.class), providers[i].authority);
            }
            String state = System.getProperty("state", "");
            Start.feed(this, state.isEmpty() ? new JSONObject() : new JSONObject(new String(Files.readAllBytes(Paths.get(state)))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
