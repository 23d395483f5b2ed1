/*
 * Abstract entry point whose implementation comes from a FirebaseApp's component registry.
 * getInstance uses the default app, and subclasses turn an incoming Intent into an asynchronous
 * PendingDynamicLink.
 */
package app.dynamiclinks;

import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;

import com.google.firebase.FirebaseApp;

public abstract class DynamicLinks {

    @NonNull
    public static synchronized DynamicLinks getInstance() {
        return getInstanceFrom(FirebaseApp.getInstance());
    }

    @NonNull
    public static synchronized DynamicLinks getInstanceFrom(@NonNull
                                                            FirebaseApp firebaseApp) {
        return firebaseApp.get(DynamicLinks.class);
    }

    @NonNull
    public abstract Task<PendingDynamicLink> getDynamicLink(@NonNull Intent intent);
}
