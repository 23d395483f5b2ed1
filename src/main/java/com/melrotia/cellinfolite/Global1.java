package com.melrotia.cellinfolite;

import common.config.analytics.FlurryConfig;
import com.melrotia.cellinfolite.startup.CellInfoInitializer;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusBuilder;

public class Global1 extends a.m.b_2 {

  public static FlurryConfig flurryConfig = new FlurryConfig();

    @Override
    public void onCreate() {
        super.onCreate();

        EventBusBuilder eb=EventBus.builder();
        EventSubscriber ev=new EventSubscriber();

        eb.addIndex(ev);

        // The subscriber index must be added before this call. Installing fixes the builder's
        // settings, and it throws if EventBus.getDefault() has already created a bus.
        eb.installDefaultEventBus();

        FlurryConfig.apiKey =getString(R.string.flurry_key);
        // start analytics with the Flurry key
        c.a.a.e_2.a_2 flurryBuilder = new c.a.a.e_2.a_2();
        flurryBuilder.a(false);
        flurryBuilder.a(this, FlurryConfig.apiKey);

        CellInfoInitializer.initialize (this);
    }
}
