package signal.listener;

import java.util.ArrayList;

import signal.SignalRecord;

/**
 * Told by SignalMonitor when the history was reloaded and when live points were added.
 */
public interface MonitorListener {
    void onDataRefreshed();

    void onPointsAdded(ArrayList<SignalRecord> points);
}
