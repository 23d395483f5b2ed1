/*
 * Manages one banner ad shown inside a LinearLayout holder looked up from a bound view. bind()
 * resets the retry budget, clears the previous holder, finds the new holder and starts Mobile Ads
 * initialization. updateVisibility() posts work to the handler's looper that either creates and
 * attaches the AdView or removes it and collapses the holder, so bind must run first because
 * holder is used there without a null check. setupAdView builds the AdView only once and installs
 * a listener that reloads after failures. pause, resume and destroy forward lifecycle calls once
 * an AdView exists.
 */
package com.melrotia.cellinfolite.utility;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.melrotia.cellinfolite.R;

public class AdBannerHelper {
    Context context;
    LinearLayout holder;
    AdView adView;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that built
     * this helper.
     */
    Handler handler;
    /**
     * Reloads still allowed after a failed load; set back to 2 by bind and by every successful
     * load.
     */
    int failCount;
    /**
     * When true, updateVisibility removes the ad and sets the holder to GONE instead of showing
     * it.
     */
    boolean hidden;
    public String tag = "bgaldiafhmseli";
    public AdBannerHelper(Context context) {
        handler = new Handler();
        failCount = 2;
        hidden = false;
        this.context = context;
    }

    /**
     * Both attempts reuse the same built request, and a second exception is swallowed, so load
     * errors never reach the caller.
     */
    private void loadAd(AdRequest.Builder b) {
        AdRequest adRequest = b.build();
        try {
            adView.loadAd(adRequest);
        } catch (Exception e) {
            // retry once
            try {
                adView.loadAd(adRequest);
            } catch (Exception e2) {
            }
        }
    }


    private void initAds(View view) {
        holder = (LinearLayout) view.findViewById(R.id.ad_holder);
        MobileAds.initialize(context, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
    }

    public void setupAdView() {

        // Guard makes repeated calls from updateVisibility cheap: the view, its listener and the
        // first load happen once.
        if (adView != null) {
            return;
        }
        // Inflated with no parent; updateVisibility attaches it to the holder later.
        adView = (AdView) LayoutInflater.from(context).inflate(R.layout.adview_layout, null);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                // The reload starts before the decrement, so with the budget at 2 the first two
                // failures each trigger a reload (2 to 1 to 0) and the third only refreshes
                // visibility.
                if (failCount > 0) {
                    loadAd(newRequestBuilder());
                    failCount--;
                }
                updateVisibility();

            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                failCount = 2;
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }
        });


        loadAd(newRequestBuilder());
    }


    /**
     * Must come before updateVisibility, which reads holder without a null check.
     */
    public void bind(View view) {
        failCount = 2;
        if (holder != null) {
            holder.removeAllViews();
        }
        initAds(view);
    }

    public void destroy() {
        if (adView != null) {
            adView.destroyDrawingCache();
            adView.destroy();
        }
    }

    public void pause() {
        if (adView != null) {
            adView.pause();
        }
    }

    public void resume() {
        if (adView != null) {
            adView.resume();
        }
    }

    private AdRequest.Builder newRequestBuilder() {
        AdRequest.Builder b = new AdRequest.Builder();
        return b;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }


    /**
     * The Runnable runs later on the handler's looper. The child-count check keeps the same AdView
     * from being added twice when this is called repeatedly.
     */
    public void updateVisibility() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!hidden) {
                    setupAdView();
                    holder.setVisibility(View.VISIBLE);
                    if (holder.getChildCount() == 0) {
                        holder.addView(adView);
                    }
                } else {
                    holder.removeAllViews();
                    holder.setVisibility(View.GONE);
                }
            }
        });
    }
}
