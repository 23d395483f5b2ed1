// Stand-in for the Play licensing client (outside code no registry serves). It always refuses:
// check() hands the caller's callback the refusal (onFinish) on the main thread, as the real client
// answers asynchronously. It never allows.
package com.melrotia.cellinfolite.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
    private final Context context;
    private final LicenseCallback policy;
    private final String publicKey;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public LicenseChecker(Context context, LicenseCallback policy, String publicKey) {
        this.context = context;
        this.policy = policy;
        this.publicKey = publicKey;
    }

    public void check(final QuitCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFinish(LicenseCallback.NOT_LICENSED);
            }
        });
    }
}
