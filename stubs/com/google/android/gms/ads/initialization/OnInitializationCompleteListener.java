// Stand-in for Google Mobile Ads' initialization callback (see ../AdRequest.java).
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
