package com.pelmelix.sdk.vo;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    /** The sync job refuses an m2_id that is not 36 characters, and the id must not change between runs. */
    @Test
    public void deviceGuidIsAStable36CharacterId() {
        Context context = RuntimeEnvironment.getApplication();
        DeviceInfo first = new DeviceInfo();
        first.update(context);

        DeviceInfo later = new DeviceInfo();
        later.load(context);
        DeviceInfo updatedAgain = new DeviceInfo();
        updatedAgain.update(context);

        assertEquals(36, first.toMessage().m2_id.length());
        assertEquals(first.getDeviceGuid(), later.getDeviceGuid());
        assertEquals(first.getDeviceGuid(), updatedAgain.getDeviceGuid());
    }
}
