// Stand-in for Google Mobile Ads' initialization status (see ../AdRequest.java): with no ad
// adapters here, it carries nothing.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
