package com.pelmelix.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.SystemClock;

import com.pelmelix.sdk.model.M2SDKModel;
import com.pelmelix.sdk.utility.AnalyticsCrashReporter;
import com.pelmelix.sdk.utility.MonitoringStats;
import com.pelmelix.sdk.vo.MetricsSnapshot;
import com.pelmelix.sdk.vo.ValueHolder;

import app.signal2.SdkController;
import app.stats.db.AppSession;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * BatteryReceiver listens to battery information changes, keeps track of
 * the charge and drain rates and reports battery state changes.
 */
public class BatteryReceiver extends BroadcastReceiver
{

    /**
     * Window size for checkDrainRate; the drain check only runs once this many discharge samples
     * are held.
     */
    private static final int RATE_SAMPLES = 10;
    /**
     * -1 means no valid reading has been seen yet, so the first broadcast only sets the baseline
     * and never counts as a level change.
     */
    private int lastLevel = -1;
    private long lastTimestamp;
    byte lastChargingState = -1;
    ArrayList<ValueHolder> recentDrainSamples = new ArrayList<>(RATE_SAMPLES);
    ArrayList<LevelSample> levelChanges = new ArrayList<LevelSample>();
    private boolean chargeStateChanged = false;
    private M2SDKModel model = M2SDKModel.getInstance();
    SdkController sdkController;
    private AppSession rateCalculator;

    /**
     * Loads the 30-day averages at construction so the model has them before the first broadcast.
     * If SdkController.requireInstance() throws, the failure is recorded and sdkController stays
     * null.
     */
    public BatteryReceiver()
    {
        super();
        try {
            sdkController = SdkController.requireInstance();
        } catch (Exception e) {
            e.printStackTrace();
            AnalyticsCrashReporter.getInstance().recordException(e, null);
        }
        rateCalculator = AppSession.getInstance();
        // 2592000000 ms is 30 days (30 × 86,400,000 ms).
        model.avgChargeRate = rateCalculator.getAverageRate(2592000000L, "charge");
        model.avgDrainRate = rateCalculator.getAverageRate(2592000000L, "drain");

    }
    
    
    /**
     * Keep track of the recent drain rate samples.
     * When the average of their inverses (minutes per level) falls to a third of the average
     * drain's minutes per level or below, the battery alert time is set one hour ahead.
     * @param snap a recently calculated battery snapshot
     */
    private void checkDrainRate(MetricsSnapshot snap) {
        // Drop the oldest sample so the list never holds more than RATE_SAMPLES entries.
        if (recentDrainSamples.size() >= RATE_SAMPLES) {
            recentDrainSamples.remove(0);
        }
        ValueHolder recentSample = new ValueHolder(snap.timestamp, Math.abs(snap.peakRate));
        recentDrainSamples.add(recentSample);
        if (recentDrainSamples.size() >= RATE_SAMPLES) {
            double avgRate = 0;
            double validSamples = 0;
            for (ValueHolder sample : recentDrainSamples) {
                // Running mean of the inverses, i.e. minutes per level. For example, rates 2 and 4
                // levels/min give (0.5 + 0.25) / 2 = 0.375.
                avgRate = (avgRate * validSamples + 1.0/sample.value)/(1 + validSamples);
                validSamples ++;
            }
            if (avgRate <= 1 / Math.abs(model.getAvgDrainRate()) / 3) {
                // Clearing forces another full window of samples before the alert can be set
                // again.
                recentDrainSamples.clear();
                // 3600 * 1000 = 3,600,000 ms, one hour; this fits in an int.
                if (sdkController != null) {
                    sdkController.setBatteryAlertTime(System.currentTimeMillis() + 3600 * 1000);
                }
            }


        }

    }

    /**
     * Process a battery information update, and notify the controller of changes.
     * <p>
     * When the level changed without a change of the charging state, the current
     * charge or drain rate is calculated and stored, and the monthly averages
     * are recalculated.
     *
     * @param context Intent Context
     * @param intent Intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        long currentTime = System.currentTimeMillis();
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");

        M2SDKModel instance = M2SDKModel.getInstance();

        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        int currentLevel = -1;
        int temperature = intent.getIntExtra("temperature",
                -3000);
        int voltage = intent.getIntExtra("voltage",
                -3000);

        // Scales the raw level to a percentage with integer division, e.g. level 50 of scale 200
        // gives 25. A missing extra leaves -1.
        if(level >= 0 && scale > 0) currentLevel = (level * 100) / scale;

        // A level of -1 means that an invalid battery level was returned.
        if (currentLevel > -1 ) {
            // Statistics are only gathered while no plugged state is stored
            if (instance.deviceBatteryStats.pluggedState == 0) {

                // Adding data to the statistic variables
                instance.deviceBatteryStats.pluggedState = intent.getIntExtra("plugged", -1);
                // Total level drop is the sum of the level drops since the last level
                if (instance.deviceBatteryStats.lastLevel > -1)
                {
                    // Positive while draining and negative while charging, because the new level
                    // is subtracted from the old one.
                    instance.deviceBatteryStats.totalDrop += instance.deviceBatteryStats.lastLevel - currentLevel;
                }

                // Remembering the level and logging time elapsed
                instance.deviceBatteryStats.lastLevel = currentLevel;
                if (instance.deviceBatteryStats.lastRealtime > -1)
                {
                    // elapsedRealtime keeps counting through deep sleep and ignores wall-clock
                    // changes.
                    instance.deviceBatteryStats.totalElapsed += SystemClock.elapsedRealtime() - instance.deviceBatteryStats.lastRealtime;
                }
                // pluggedState was just set from the broadcast, so gathering continues only while
                // that value is 0. The first broadcast with any other value, including a missing
                // extra (-1), ends it.
                instance.deviceBatteryStats.lastRealtime = SystemClock.elapsedRealtime();
            }
        }

        model.curBatteryPercentage = currentLevel;   // The current battery level


        // Bit flags of the changes: 1 = level, 2 = plugged state, 4 = status
        int statsChanged = 0;
        boolean levelChanged = false;

        // A level change is flagged only after a baseline exists, so the first broadcast never
        // sets bit 1.
        if (currentLevel != lastLevel && lastLevel != -1)
        {
            levelChanged = true;
            statsChanged = 1;
        }

        // The previous state must be captured before it is overwritten below, so the comparison
        // further down sees the old value.
        lastChargingState = model.currentChargingState;
        // determines if the phone is currently plugged in or not.
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        if (plugged == BatteryManager.BATTERY_PLUGGED_AC ||
                plugged == BatteryManager.BATTERY_PLUGGED_USB)
        {
            // 0 means AC or USB. Every other plugged value, including a missing extra, is stored
            // as 1.
            model.currentChargingState = 0;
        }
        else {
            model.currentChargingState = 1;
        }

        // The stored info is only updated by initialize() when something changed, so this compares
        // against the last reported state.
        if (plugged != model.deviceBatteryInfo.getPluggedState()) {
            statsChanged |= 2;
        }

        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        if (status != model.deviceBatteryInfo.getBatteryStatus()) {
            statsChanged |= 4;
        }


        double drainRate = 0; // The average battery drain rate (In Level/min)
        double chargeRate = 0;// The average battery charge rate (In Level/min)
        double levelChange = 0; // The average battery level change
        int levelDelta = 0; // Last battery level adjustment
        double timeInMin = 0; // Time of the last adjustment in minutes
        double currentRate = 0; // Rate of the last adjustment in levels/minute

        // The flag stays set until the level actually moves. This keeps the first partial step
        // after a plug change out of the rate data.
        if (lastChargingState != model.currentChargingState) {
            chargeStateChanged = true;
        }
        onLevelChanged(currentLevel);

        if (lastLevel == -1) {
            lastLevel = currentLevel;
            lastTimestamp = currentTime;
        }
        else {
            if (chargeStateChanged) {// Discarding information when the charging state has changed
                // The baseline restarts only on a real level change, so the next rate is measured
                // from a whole step.
                if (currentLevel != lastLevel) {
                    lastLevel = currentLevel;
                    lastTimestamp = currentTime;
                    chargeStateChanged = false;
                }
            } else {
                //The battery level changes from 100 to 99 without charge - Reset internal variables for percentage calculation
                if (currentLevel == 99 && lastLevel == 100) {
                    lastLevel = currentLevel;
                    lastTimestamp = currentTime;
                }

                // Calculating battery level change
                levelDelta = currentLevel - lastLevel;
                if (levelDelta != 0) {
                    long timeElapsed = currentTime - lastTimestamp;
                    // Converts to minutes, e.g. 90,000 ms gives 1.5.
                    timeInMin = timeElapsed / 1000.0f / 60.0f;   // Changing time elapsed to Minutes

                    // Rates are measured in Levels/Minute
                    currentRate = levelDelta / timeInMin;
                    long msPerLevel = timeElapsed / levelDelta;
                    MetricsSnapshot slot = new MetricsSnapshot();
                    // On charge
                    if (currentRate > 0) {
                        // In a slot, sampleCount marks direction: 0 for charge (rate in
                        // averageRate), 1 for discharge (rate in peakRate). The loop below relies
                        // on this.
                        slot.averageRate = currentRate;
                        model.curChargeRate = currentRate;
                        slot.peakRate = 0;
                        slot.sampleCount = 0;

                    }
                    // On discharge
                    else if (currentRate < 0) {
                        slot.peakRate = currentRate;
                        model.curDrainRate = currentRate;
                        slot.averageRate = 0;
                        slot.sampleCount = 1;
                        checkDrainRate(slot);

                    }
                    // totalRate stores the elapsed minutes of this step, not a rate.
                    slot.totalRate = timeInMin;
                    
                    slot.ratio = model.curBatteryPercentage;
                    // These fields carry temperature and voltage; both are -3000 when the extra is
                    // missing.
                    slot.uplinkCount = temperature;
                    slot.downlinkCount = voltage;
                    rateCalculator.addRecord(slot);

                    MonitoringStats.getInstance(context).recordCount(MonitoringStats.StatKey.SYSTEM_BATTERY_INFO_COLLECTED);

                    levelChanges.add(new LevelSample(levelDelta, timeElapsed));
                    int numChanges = 0;
                    for (int i = levelChanges.size() - 1; i >= 0; i--) {
                        LevelSample change = levelChanges.get(i);
                        if ((slot.sampleCount == 1 && change.levelDelta < 0)
                                || (slot.sampleCount == 0 && change.levelDelta > 0)) {
                            int changeDelta = change.levelDelta;
                            numChanges++;

                        }
                        if (numChanges >= 5) {
                            break;
                        }
                        
                    }
                    // Advance the baseline so the next rate is measured from this step.
                    lastTimestamp = currentTime;
                    lastLevel = currentLevel;
                }
            }
        }

        // Start from the stored averages; they are recalculated below when the level changed
        chargeRate = model.deviceBatteryInfo.getAverageChargeRate();
        drainRate = model.deviceBatteryInfo.getAverageDrainRate();
        levelChange = model.deviceBatteryInfo.getAverageBatteryLevelChange();

        // Monthly average needs adjustment
        if (levelChanged)
        {
            // Calculating month averages
            model.avgChargeRate = rateCalculator.getAverageRate(2592000000L, "charge");
            chargeRate = model.avgChargeRate;
            model.avgDrainRate = rateCalculator.getAverageRate(2592000000L , "drain");
            drainRate = model.avgDrainRate;
            model.avgBatteryDelta = levelDelta / timeInMin;
            levelChange = model.avgBatteryDelta;
        }
        // Notify when the level, the plugged state or the status has changed.

        if (statsChanged > 0)
        {
            // When only the plugged state or status changed, the previously reported rate is kept
            // instead of this broadcast's rate.
            double reportedRate = (statsChanged & 1) == 0 ? model.deviceBatteryInfo.getCurrentDrainRate() : currentRate;
            model.deviceBatteryInfo.initialize(chargeRate, drainRate, reportedRate,
                    currentLevel, levelChange,
                    status, plugged, temperature, voltage);

            // statsChanged is passed as the bit mask described above.
            if (sdkController != null) {
                sdkController.notifyBatteryChanged(statsChanged, model.deviceBatteryInfo);
            }
        }

    }

    private void onLevelChanged(int currentLevel)
    {
        double chargeRate = model.curChargeRate;
    }

    /**
     * One recorded level step: signed level change (positive while charging) and its duration in
     * milliseconds.
     */
    private class LevelSample
    {
        public LevelSample(int diff, long time)
        {
            levelDelta = diff;
            elapsedMillis = time;
        }

        public int levelDelta;
        public long elapsedMillis;
    }

}
