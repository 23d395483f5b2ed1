package com.melrotia.cellinfolite;

import app.eventbus.EventBusSubscriberIndex;
import common.config.analytics.FlurryConfig;
import com.melrotia.cellinfolite.startup.CellInfoInitializer;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusBuilder;

public class Global1 extends androidx.multidex.MultiDexApplication {

  public static FlurryConfig flurryConfig = new FlurryConfig();

    @Override
    public void onCreate() {
        super.onCreate();

        EventBusBuilder eb=EventBus.builder();
        EventBusSubscriberIndex ev=new EventBusSubscriberIndex();

        eb.addIndex(ev);

        // The subscriber index must be added before this call. Installing fixes the builder's
        // settings, and it throws if EventBus.getDefault() has already created a bus.
        eb.installDefaultEventBus();

        FlurryConfig.apiKey =getString(R.string.flurry_key);
        // start analytics with the Flurry key
        com.flurry.android.FlurryAgent.Builder flurryBuilder = new com.flurry.android.FlurryAgent.Builder();
        flurryBuilder.withLogEnabled(false);
        flurryBuilder.build(this, FlurryConfig.apiKey);

        CellInfoInitializer.initialize (this);
    }
}
