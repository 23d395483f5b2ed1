/*
 * Contract for asynchronously reading an identifier string and a token, with getToken able to
 * force a refresh.
 */
package app.installations;

import androidx.annotation.NonNull;

import com.google.firebase.installations.InstallationTokenResult;

import com.google.android.gms.tasks.Task;

public interface Installations {

    @NonNull
    Task<InstallationTokenResult> getToken(boolean forceRefresh);

    @NonNull
    Task<String> getId();
}
