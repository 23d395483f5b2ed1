package listeners;

import android.os.Bundle;

/**
 * Told by PermissionFragment when it sent the user to a settings screen instead of the system
 * dialog; the bundle's "MESSAGE_HANDLE" names the permission.
 */
public interface PermissionListener {
    void onPermissionEvent(Bundle data);
}
