package com.pelmelix.sdk.utility;

/**
 * Names of the analytics events AppMonitorAgent logs.
 */
public final class CellInfoCard {
    public static final String AGENT_CREATION_FAILED = "agent_creation_failed";
    public static final String CONTROLLER_RESET = "agent_controller_reset";
    public static final String CONTROLLER_RESET_FAILED = "agent_controller_reset_failed";
    public static final String AGENT_SETUP_SUCCESS = "agent_setup_success";
    public static final String RESTART_SUCCESS = "agent_restart_success";
    public static final String RESTART_FAILED = "agent_restart_failed";
    public static final String TRANSMIT_DATA_FAILED = "agent_transmit_data_failed";
    public static final String HANDLER_THREAD_QUIT_FAILED = "agent_handler_thread_quit_failed";
    public static final String COPY_DATABASE_FAILED = "agent_copy_database_failed";
}
