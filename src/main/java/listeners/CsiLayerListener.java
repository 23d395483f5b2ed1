package listeners;

import com.pelmelix.sdk.vo.MobileNetworkSignalInfo;

/**
 * Told by NetworkSignalMonitor of each new reading of the default subscription's serving cell.
 */
public interface CsiLayerListener {
    void onSignalInfo(MobileNetworkSignalInfo signalInfo);
}
