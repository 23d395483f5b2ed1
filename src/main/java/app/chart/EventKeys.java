/*
 * Collects string keys for analytics events as public static fields, each value a snake-case form
 * of its field name. The keys fall into groups: readings-tab and permission-map actions, history
 * and saved-location filters, map buttons, and the background-location and permission screens.
 */
package app.chart;

public class EventKeys {
    public static String csiPermissionMapClose = "csi_permission_map_close";
    public static String tabReadingsLearnMore = "tab_readings_learn_more";
    public static String tabReadingsFixIt = "tab_readings_fix_it";



    // History
    public static String historyDays = "history_days";
    /**
     * With historyDays, the four range keys match the days, weeks, months and all values that
     * HistoryChartBuilder.timeRange distinguishes.
     */
    public static String historyWeeks = "history_weeks";
    public static String historyMonths = "history_months";
    public static String historyAll = "history_all";

    /**
     * One filter key per network generation plus a no-signal key, followed by the graph key.
     */
    public static String history5G = "history_5G";
    public static String history4G = "history_4G";
    public static String history3G = "history_3G";
    public static String history2G = "history_2G";
    public static String historyNoSignal = "history_no_signal";
    public static String historyGraph = "history_graph";
    /**
     * The saved-location keys repeat the history set under a saved_location_ prefix and add opened
     * and remove-area actions.
     */
    public static String savedLocationOpened = "saved_location_opened";
    public static String savedLocationDays = "saved_location_days";
    public static String savedLocationWeeks = "saved_location_weeks";
    public static String savedLocationMonths = "saved_location_months";
    public static String savedLocationAll = "saved_location_all";

    public static String savedLocation5G = "saved_location_5G";
    public static String savedLocation4G = "saved_location_4G";
    public static String savedLocation3G = "saved_location_3G";
    public static String savedLocation2G = "saved_location_2G";
    public static String savedLocationNoSignal = "saved_location_no_signal";
    public static String savedLocationGraph = "saved_location_graph";
    public static String savedLocationRemoveArea = "saved_location_remove_area";

    public static String buttonCrowdsourced = "button_crowdsourced";

    public static String buttonCarrierList = "button_carrier_list";

    public static String buttonNetworkType = "button_network_type";
    public static String csiPermissionMapUpdate = "csi_permission_map_update";

    // Background location reminder and permission screens
    public static String REASK_DIALOG_SHOWN = "reask_dialog_shown";
    /**
     * Reminder flow for background location: the dialog, the scheduled notification, the shown
     * notification and a missing permission.
     */
    public static String BACKGROUND_NOTIFICATION_SCHEDULED = "background_notification_scheduled";
    public static String BACKGROUND_LOCATION_NOTIFICATION_SHOWN = "background_location_notification_shown";
    public static String BACKGROUND_LOCATION_PERMISSION_MISSING = "background_location_permission_missing";

    /**
     * Logged as an event and also used as its bundle's boolean key.
     */
    public static String DO_NOT_ASK_AGAIN = "do_not_ask_again";
    /**
     * User responses on a permission screen, then one shown-key per screen type and the buttons on
     * those screens.
     */
    public static String NO_ACCESS = "no_access";
    public static String ALLOW_ACCESS = "allow_access";
    public static String PHONE_STATE_SCREEN_SHOWN = "phone_state_screen_shown";
    public static String LOCATION_SCREEN_SHOWN = "location_screen_shown";
    public static String BACKGROUND_LOCATION_SCREEN_SHOWN = "background_location_screen_shown";
    public static String STORAGE_SCREEN_SHOWN = "storage_screen_shown";
    public static String NOTIFICATION_SCREEN_SHOWN = "notification_screen_shown";
    public static String ACTION_BUTTON_CLICKED = "action_button_clicked";
    public static String SKIP_CLICKED = "skip_clicked";
    public static String CANCEL_CLICKED = "cancel_clicked";
    public static String PERMISSION_STAGE = "permission_stage";

}
