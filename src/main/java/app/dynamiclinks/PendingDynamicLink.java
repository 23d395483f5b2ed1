/*
 * Wraps optional dynamic link data for callers. A null argument gives an empty link whose getUri
 * returns null; otherwise the data is kept and UTM parameters are built from it. The constructor
 * may write to the passed object, so anyone sharing it sees the filled-in click timestamp.
 */
package app.dynamiclinks;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.firebase.dynamiclinks.internal.DynamicLinkData;

import com.google.android.gms.common.util.DefaultClock;

import com.google.firebase.dynamiclinks.internal.DynamicLinkUTMParams;

public class PendingDynamicLink {
    @Nullable
    private final DynamicLinkData dynamicLinkData;
    @Nullable
    private final DynamicLinkUTMParams linkInfo;

    public PendingDynamicLink(DynamicLinkData dynamicLinkData) {
        if (dynamicLinkData == null) {
            this.dynamicLinkData = null;
            this.linkInfo = null;
        } else {
            // A zero from getClickTimestamp() is replaced by a DefaultClock timestamp, written into the passed
            // object.
            if (dynamicLinkData.getClickTimestamp() == 0L) {
                dynamicLinkData.setClickTimestamp(DefaultClock.getInstance().currentTimeMillis());
            }
            this.dynamicLinkData = dynamicLinkData;
            this.linkInfo = new DynamicLinkUTMParams(dynamicLinkData);
        }
    }

    /**
     * Returns null when there is no data or when the stored link string is null.
     */
    @Nullable
    public Uri getUri() {
        if (this.dynamicLinkData == null) {
            return null;
        } else {
            String r = dynamicLinkData.getDynamicLink();
            return (r != null) ? Uri.parse(r) : null;
        }
    }
}
