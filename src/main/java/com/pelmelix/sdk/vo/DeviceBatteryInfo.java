/*
 * Carries one reading of battery state: level, charge and drain rates, status, plugged state,
 * temperature and voltage. The values are set by the full constructor or by initialize, which lets
 * an instance be filled again, and are read back through getters. The FLAG constants are separate
 * bits.
 */
package com.pelmelix.sdk.vo;

/**
 * Data structure for recording information about the state of the device battery.
 */
public class DeviceBatteryInfo {
    /**
     * The flags are distinct bits, so several changes fit in one int. For example, level plus
     * status changed is 1 | 4 = 5.
     */
    public static final int     FLAG_BATTERY_LEVEL_CHANGED           = 1;
    public static final int     FLAG_BATTERY_PLUGGED_STATE_CHANGED   = 2;
    public static final int     FLAG_BATTERY_STATUS_CHANGED          = 4;

    private double              averageChargeRate;
    private double              averageDrainRate;
    private double              currentDrainRate;
    private int                 batteryLevel;
    private double              averageBatteryLevelChange;
    private int                 batteryStatus;
    private int                 pluggedState;
    private int                 temperature;
    private int                 voltage;

    /**
     * Level, status and plugged state start at -1 to show there is no reading yet. The rates start
     * at 0.0, and temperature and voltage keep Java's default of 0.
     */
    public DeviceBatteryInfo()
    {
        averageChargeRate = 0.0;
        averageDrainRate = 0.0;
        currentDrainRate = 0.0;
        batteryLevel = -1;
        averageBatteryLevelChange = 0.0;
        batteryStatus = -1;
        pluggedState = -1;
    }

    /**
     * Delegates to initialize, so both ways of creating an instance set the same fields.
     */
    public DeviceBatteryInfo(double theAverageChargeRate, double theAverageDrainRate, double theCurrentDrainRate, int theBatteryLevel,
                             double theAverageBatteryLevelChange, int theBatteryStatus, int thePluggedState, int temp, int volt)
    {
        initialize(theAverageChargeRate, theAverageDrainRate, theCurrentDrainRate, theBatteryLevel,
                theAverageBatteryLevelChange, theBatteryStatus, thePluggedState, temp, volt);
    }

    /**
     * Overwrites every field, temperature and voltage included, so an instance can be reused for a
     * new reading.
     */
    public void initialize(double theAverageChargeRate, double theAverageDrainRate, double theCurrentDrainRate, int theBatteryLevel,
                           double theAverageBatteryLevelChange, int theBatteryStatus, int thePluggedState, int temp, int volt)
    {
        averageChargeRate = theAverageChargeRate;
        averageDrainRate = theAverageDrainRate;
        currentDrainRate = theCurrentDrainRate;
        batteryLevel = theBatteryLevel;
        averageBatteryLevelChange = theAverageBatteryLevelChange;
        batteryStatus = theBatteryStatus;
        pluggedState = thePluggedState;
        temperature = temp;
        voltage = volt;
    }

    public double getAverageBatteryLevelChange() { return averageBatteryLevelChange;}

    public double getAverageChargeRate()  { return averageChargeRate; }

    public double getAverageDrainRate() { return averageDrainRate; }

    public int getBatteryLevel() {return batteryLevel; }

    public int getBatteryStatus() {return batteryStatus;}

    public double getCurrentDrainRate() {return currentDrainRate; }

    public int getPluggedState() {return pluggedState;}

    public int getTemperature() {return temperature;}

    public int getVoltage() {return voltage;}

}
