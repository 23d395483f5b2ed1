package com.pelmelix.sdk.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pelmelix.sdk.vo.WifiScanRecord;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class ApiMessagesTest {

    /**
     * A request as the upload jobs build it (Wi-Fi log from WifiScanRecord.toMessage, device info,
     * a stats field filled by name the way MonitoringStats does) and the server's sync reply come
     * back whole through the ADAPTERs.
     */
    @Test
    public void requestAndReplySurviveEncodeAndDecode() throws Exception {
        WifiScanRecord scan = new WifiScanRecord();
        scan.timeStamp = 1700000000000L;
        scan.ssid = "home";
        scan.wifiSignalStrength = -61;
        scan.latitude = 37.98;
        scan.longitude = 23.72;
        scan.accuracy = 12.5f;
        scan.dataRx = 2048L;

        MonitoringStatsMessage.Builder stats = new MonitoringStatsMessage.Builder();
        stats.report_date = "2024-01-02";
        MonitoringStatsMessage.Builder.class.getDeclaredField("service_monitoring_upTime").set(stats, 3600000L);
        MonitoringStatsMessage.Builder.class.getDeclaredField("mnsi_collected").set(stats, 17);

        ApiRequestMessage.Builder builder = new ApiRequestMessage.Builder()
                .version("8.2.1.18").company_id(7).api_key("0123456789").device_id(42);
        builder.device_info = new DeviceInfoMessage.Builder().m2_id("123e4567-e89b-12d3-a456-426614174000").build();
        builder.monitoring_stats = stats.build();
        builder.network_info = new NetworkInfoMessage.Builder()
                .wifi_network_info(Collections.singletonList(scan.toMessage()))
                .mobileNetworkSignalInfoLogs(Arrays.asList(new MobileNetworkSignalInfoMessage.Builder().build(),
                        new MobileNetworkSignalInfoMessage.Builder().build()))
                .build();
        ApiRequestMessage sent = builder.build();

        ApiRequestMessage received = ApiRequestMessage.ADAPTER.decode(ApiRequestMessage.ADAPTER.encode(sent));

        assertEquals(sent, received);
        WifiNetworkInfoMessage wifi = received.network_info.wifi_network_info.get(0);
        assertEquals("home", wifi.ssid);
        assertEquals(12.5, wifi.accuracy, 0);
        assertEquals(Long.valueOf(2048L), wifi.dataRx);
        assertNull(wifi.dataTx);
        assertEquals(2, received.network_info.mobileNetworkSignalInfoLogs.size());
        assertEquals(36, received.device_info.m2_id.length());
        assertEquals(Long.valueOf(3600000L), received.monitoring_stats.service_monitoring_upTime);
        assertEquals(Integer.valueOf(17), received.monitoring_stats.mnsi_collected);

        ApiResponseMessage reply = new ApiResponseMessage.Builder().success(true)
                .sync_device_response(new SyncDeviceResponseMessage.Builder().device_id(42).build())
                .build();
        ApiResponseMessage decoded = ApiResponseMessage.ADAPTER.decode(ApiResponseMessage.ADAPTER.encode(reply));
        assertEquals(true, decoded.success);
        assertEquals(Integer.valueOf(42), decoded.sync_device_response.device_id);
    }
}
