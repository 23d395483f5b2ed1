package model;

/**
 * One period of a *_battery_rate_table: how many percent the battery drained and charged, and over
 * how many milliseconds.
 */
public class BatteryRate {
    public int id;
    public long startTime;
    public long endTime;
    public int batteryDrainLevel;
    public long batteryDrainTime;
    public int batteryChargeLevel;
    public long batteryChargeTime;
}
