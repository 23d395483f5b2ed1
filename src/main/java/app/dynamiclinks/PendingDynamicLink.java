package app.dynamiclinks;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.firebase.dynamiclinks.internal.DynamicLinkData;

import i2.DefaultClock;

import l4.a_2;

/**
 * A null argument gives an empty link whose getUri returns null.
 */
public class PendingDynamicLink {
    @Nullable
    private final DynamicLinkData dynamicLinkData;
    @Nullable
    private final a_2 linkInfo;

    public PendingDynamicLink(DynamicLinkData dynamicLinkData) {
        if (dynamicLinkData == null) {
            this.dynamicLinkData = null;
            this.linkInfo = null;
        } else {
            // A zero from h() is replaced by a DefaultClock timestamp, written into the passed
            // object.
            if (dynamicLinkData.h() == 0L) {
                dynamicLinkData.setClickTimestamp(DefaultClock.getInstance().a());
            }
            this.dynamicLinkData = dynamicLinkData;
            this.linkInfo = new a_2(dynamicLinkData);
        }
    }

    @Nullable
    public Uri getUri() {
        if (this.dynamicLinkData == null) {
            return null;
        } else {
            String r = dynamicLinkData.r();
            return (r != null) ? Uri.parse(r) : null;
        }
    }
}
