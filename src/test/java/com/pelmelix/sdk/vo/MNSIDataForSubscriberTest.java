package com.pelmelix.sdk.vo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MNSIDataForSubscriberTest {

    @Test
    public void displayInfoSetsCarrierAggregationAnd5gFlags() {
        MNSIDataForSubscriber data = new MNSIDataForSubscriber(1, 0);

        data.getTelephonyDisplayInfo(new TelephonyDisplayInfo(TelephonyManager.NETWORK_TYPE_LTE,
                TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_LTE_CA, false));
        assertTrue(data.isUsingCarrierAggregation);
        assertFalse(data.is5GConnected);

        data.getTelephonyDisplayInfo(new TelephonyDisplayInfo(TelephonyManager.NETWORK_TYPE_LTE,
                TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA, false));
        assertFalse(data.isUsingCarrierAggregation);
        assertTrue(data.is5GConnected);

        data.getTelephonyDisplayInfo(new TelephonyDisplayInfo(TelephonyManager.NETWORK_TYPE_NR,
                TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NONE, false));
        assertTrue(data.is5GConnected);
    }
}
