package app.stats.db;

/* This class has all the static strings that are being used on the columns from the Location Table*/
public class LocationColumns {
    /**
     * Used for presence checks. The order matches LocationColumn, which LocationStore uses to read
     * columns by position.
     */
    public final static String[] COLUMNS = {"id","transmitted", "timeStamp","timeZoneId",
            "timeZoneOffset","provider","latitude","longitude", "accuracy", "altitude",
            "bearing","speed","indoorOutdoorWeight"};
}
