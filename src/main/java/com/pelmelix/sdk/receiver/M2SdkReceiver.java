/*
 * Receives SDK and system broadcasts and routes each one by its action string. Every call first
 * records a receive count. When the user has not opted out of data collection, the intent goes to
 * the signal and location handlers; it always goes to the database handler. Dispatch on the action
 * continues only once SdkController reports itself set up, and otherwise the method logs and
 * returns. The remaining branches start asynchronous service work, transmit pending reports, reset
 * the transmission alarm on connectivity changes, or run package-addressed control commands that
 * export or overwrite the database, change logging settings and broadcast stats.
 */
package com.pelmelix.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.pelmelix.sdk.M2Sdk;
import com.pelmelix.sdk.M2SdkInterface;
import com.pelmelix.sdk.model.M2SDKModel;
import com.pelmelix.sdk.utility.AnalyticsCrashReporter;
import com.pelmelix.sdk.utility.M2SdkLogger;
import com.pelmelix.sdk.utility.MonitoringStats;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

import app.signal2.SdkController;
import app.monitor.DatabaseStatsOutput;
import app.monitor.SdkServiceHelper;

public class M2SdkReceiver extends BroadcastReceiver
{
	private static final String TAG = "M2SdkReceiver";
	public static final String ALARM_FLAG = "ALARM_FLAG";
	
	public static final String ACTION_CHECK_RUNNING = "com.pelmelix.m2appinsight.sdk.action.CHECK_RUNNING";
	public static final String ALARM_TRANSMISSION_ACTION = "com.pelmelix.m2appinsight.sdk.action.ACTION_TRANSMISSION";

	public static final String ACTION_EXPORT_LOGS = "com.pelmelix.sdk.action.ACTION_EXPORT_LOGS";
	public static final String ACTION_PRINT_DEBUG_INFO = "com.pelmelix.sdk.action.ACTION_PRINT_DEBUG_INFO";
	public static final String ACTION_PRINT_LOGS_INFO = "com.pelmelix.sdk.action.ACTION_PRINT_LOGS_INFO";
	private static final String EXTRA_ENABLE_CONSOLE_LOGGING = "com.pelmelix.sdk.EXTRA_ENABLE_CONSOLE_LOGGING";
	private static final String EXTRA_CONSOLE_LOGGING_LEVEL = "com.pelmelix.sdk.EXTRA_CONSOLE_LOGGING_LEVEL";
	private static final String EXTRA_MAX_LOG_FILE_SIZE = "com.pelmelix.sdk.EXTRA_MAX_LOG_FILE_SIZE";


	/**
	 * Fetched from SdkController.getInstance on every broadcast that has an action; the dispatch
	 * below uses it only after isControllerSetUp returns true.
	 */
	private SdkController m2SDKController = null;
	M2SdkLogger logger = M2SdkLogger.getLogger();
	
	public static final int ALARM_MONITORING_ID = 789452;
	public static final int ALARM_UPTIME_ID = 145638;
	public static final int ALARM_TRANSMISSION_ID = 45861;

	/**
	 * The three handlers are built with this receiver and are invoked before the controller check,
	 * so they see intents even when the controller is not ready.
	 */
	SignalIntentHandler networkMonitoringReceiverHelper = new SignalIntentHandler(this);
	LocationIntentHandler locationMonitoringReceiverHelper = new LocationIntentHandler(this);
	DatabaseIntentHandler m2SdkReceiverHelper = new DatabaseIntentHandler(this);
	MonitoringStats monitoringStats;

	@Override
	public void onReceive(final Context context, Intent intent) {
		// Obtained on each call because the Context is only available inside onReceive.
		monitoringStats = MonitoringStats.getInstance(context);
		monitoringStats.recordCount(MonitoringStats.StatKey.RECEIVER_ON_RECEIVE);

		String action = intent.getAction();
		// An intent without an action is only logged; none of the handlers or branches run for it.
		if (action == null) {
			logger.v(TAG, "onReceive", "null");
		} else {
			logger.v(TAG, "onReceive", action + " - " + this);

			// Check if the user opted in or out
			if (!M2Sdk.getOptOutDataCollection()) {
				// Opting out skips only the network and location handlers; database handling and
				// the action branches below still run.
				logger.v(TAG, "User has opted in to data collection, handle network and location stats");

				networkMonitoringReceiverHelper.handleIntent(context, intent);
				locationMonitoringReceiverHelper.handleIntent(context, intent);
			}

			// Handle these intents regardless
			m2SdkReceiverHelper.handleIntent(context, intent);

			// Make sure the M2SdkController is set up and ready to go
			try {
				m2SDKController = SdkController.getInstance(context);
			} catch (Exception e) {
				// A failure is reported but not rethrown, leaving the null and not-set-up check
				// below to decide whether the call continues.
				logger.e(TAG, "In onReceive and error getting controller");
				e.printStackTrace();
				AnalyticsCrashReporter.getInstance().recordException(e, null);
			}
			if (m2SDKController == null || !m2SDKController.isControllerSetUp()) {
				logger.e(TAG, "In onReceive and controller is not ready - " + ((m2SDKController != null) ? "not setup - " + m2SDKController : "null"));
				return;
			}
			// Parse the intent
			if (action.equalsIgnoreCase("com.pelmelix.m2appinsight.sdk.action.ACTION_SUBMIT_MONITORING_STATS")) {
				logger.v(TAG, "ACTION_SUBMIT_MONITORING_STATS");

				SdkServiceHelper.flushStatsAsync(context);

			} else if (action.equalsIgnoreCase("com.pelmelix.m2appinsight.sdk.action.ACTION_RECORD_DEVICE_UPTIME")) {
				logger.v(TAG, "ACTION_RECORD_DEVICE_UPTIME");

				SdkServiceHelper.recordUpTimeAsync(context);

			} else if (action.equalsIgnoreCase(ALARM_TRANSMISSION_ACTION) ||
					action.equalsIgnoreCase("com.pelmelix.m2appinsight.sdk.action.TRANSMIT_DATA")) {
				// Transmission broadcasts act only while data submission is enabled; otherwise
				// they are ignored without logging.
				if (M2Sdk.getSubmitData()) {
					logger.v(TAG, "Transmit Data to Server");
					monitoringStats.recordCount(MonitoringStats.StatKey.SERVICE_TRANSMIT_DATA);
					m2SDKController.sendPendingReports();
				}

			} else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
				SdkServiceHelper.handleBootCompletedAsync(context);
			} else if (action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
				SdkServiceHelper.cancelTransmitAlarmAsync(context);
			} else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION) || action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				monitoringStats.recordCount(MonitoringStats.StatKey.RECEIVER_ON_RECEIVE_CONNECTION_CHANGED);
				NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
				// The alarm is reset only when the connected state in the extra differs from the
				// wifi state cached in M2SDKModel; for example, connected true while
				// isWifiConnected is false triggers a reset, and equal values do nothing.
				if (networkInfo.isConnected() != M2SDKModel.getInstance().isWifiConnected) {
					// Reset the alarm in a thread
					(new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								// Runs on its own thread so the reset does not block onReceive; a
								// null controller skips the reset, and any exception is printed
								// and reported.
								SdkController controller = SdkController
										.requireInstance();
								if (controller != null) {
									controller.resetTransmissionAlarm();
								}
							} catch (Exception e) {
								e.printStackTrace();
								AnalyticsCrashReporter.getInstance().recordException(e, null);
							}
						}
					})).start();
				}
			} else if (action.equalsIgnoreCase("com.pelmelix.sdk.ControlAction")) {
				// Handle control actions addressed to this package
				String packageName = intent.getStringExtra("com.pelmelix.sdk.package_name");
				String m2Action = intent.getStringExtra("com.pelmelix.sdk.action");
				// Commands run only when both extras are present and package_name exactly equals
				// this app's package name; otherwise the broadcast is ignored.
				if (packageName != null && m2Action != null) {
					if (packageName.compareTo(context.getApplicationContext().getPackageName()) == 0) {
						if (m2Action.compareTo("exportDatabase") == 0) {
							// Export database to a file on the external storage
							try {
								// Copy the database to the target file
								String targetDirectory = context.getExternalFilesDir(null).getPath();
								// If getExternalFilesDir returns null, getPath throws, and that
								// exception is logged and reported like any copy failure.
								String outFile = M2Sdk.copyDatabase(targetDirectory);
								logger.v(TAG, "Database Exported to " + outFile);
							} catch (Exception e) {
								logger.e(TAG, "Export Database", e);
								AnalyticsCrashReporter.getInstance().recordException(e, null);
							}
						} else if (m2Action.compareTo("overwriteDatabase") == 0) {
							InputStream in = null;
							OutputStream out = null;

							File dir = context.getExternalFilesDir(null);
							// Without an external files directory there is no source file, so the
							// command ends before any stream is opened.
							if (dir == null) return;
							String targetDirectory = dir.getPath();
							File inputFile = new File(targetDirectory + "/M2AppMonitorDB.sqlite");
							// The destination path is built from the package name extra, which the
							// check above has already matched against this app's package.
							String appFileDir = "/data/data/" + packageName + "/databases";
							File outputFile = new File(appFileDir + "/appMonitor");
							try
							{
								in = new FileInputStream(inputFile);
								out = new FileOutputStream(outputFile);

								byte[] buffer = new byte[1024];
								int read;
								// Copies in 1024-byte chunks until read returns -1;
								// FileOutputStream truncates the existing database file, so it is
								// replaced rather than appended to.
								while ((read = in.read(buffer)) > 0){
									out.write(buffer, 0, read);
								}

								logger.v(TAG, "Overwrote Database From: " + appFileDir);

							}  catch (FileNotFoundException e) {
								e.printStackTrace();
								AnalyticsCrashReporter.getInstance().recordException(e, null);
							} catch (IOException e) {
								e.printStackTrace();
								AnalyticsCrashReporter.getInstance().recordException(e, null);
							}
							finally {
								// Each stream is closed in its own try, so a failure closing the
								// input still lets the output be closed.
								if (in != null) {
									try {
										in.close();
									} catch (IOException e) {
										e.printStackTrace();
										AnalyticsCrashReporter.getInstance().recordException(e, null);
									}
								}
								if (out != null) {
									try {
										out.close();
									} catch (IOException e) {
										e.printStackTrace();
										AnalyticsCrashReporter.getInstance().recordException(e, null);
									}
								}
							}
						} else if (m2Action.compareTo("enableLogging") == 0) {
							// Enable debug / logging
							if (intent.hasExtra(EXTRA_ENABLE_CONSOLE_LOGGING)) {
								// Each setting changes only when its extra is present, so a
								// broadcast can update the level without touching the enabled flag
								// or the file size.
								M2SdkLogger.setConsoleLoggingEnabled(context, intent.getBooleanExtra(
										EXTRA_ENABLE_CONSOLE_LOGGING, false));
							}
							if (intent.hasExtra(EXTRA_CONSOLE_LOGGING_LEVEL)) {
								M2SdkLogger.setConsoleLoggingLevel(context, intent.getIntExtra(
										EXTRA_CONSOLE_LOGGING_LEVEL, 0));
							}
							if (intent.hasExtra(EXTRA_MAX_LOG_FILE_SIZE)) {
								M2SdkLogger.setMaxLogFileSize(context, intent.getLongExtra(
										EXTRA_MAX_LOG_FILE_SIZE, 1048576L));
							}
						} else if (m2Action.compareTo("broadcastStats") == 0) {
							// Broadcast hourly or daily stats
							long reportLong = intent.getLongExtra("com.pelmelix.m2appinsight.sdk.reportDate", Calendar.getInstance().getTimeInMillis());
							// An hour of -1, the default when the extra is absent, selects daily
							// stats; otherwise the hour replaces HOUR_OF_DAY on the report date,
							// so a date at 09:30 with hour 14 becomes 14:30 on that day. Without a
							// date extra, the current time is used.
							int reportHour = intent.getIntExtra("com.pelmelix.m2appinsight.sdk.reportDate.hour", -1);
							Calendar c = Calendar.getInstance();
							c.setTimeInMillis(reportLong);
							if (reportHour != -1) {
								// Stats should be broadcasted hourly
								c.set(Calendar.HOUR_OF_DAY, reportHour);
							}
							if (reportHour != -1) {
								MonitoringStats.getInstance(context).broadcastHourlyStats(c.getTime());
							} else {
								MonitoringStats.getInstance(context).broadcastDailyStats(c.getTime());
							}
						}
					}
				}
			} else if (action.equalsIgnoreCase(Intent.ACTION_SCREEN_ON)) {
				// Screen on and off broadcasts are only logged and trigger no other work.
				logger.d(TAG, "SCREEN ON");
			} else if (action.equalsIgnoreCase(Intent.ACTION_SCREEN_OFF)) {
				logger.d(TAG, "SCREEN OFF");
			} else if (action.equalsIgnoreCase(ACTION_PRINT_LOGS_INFO)) {
				M2SdkLogger.printLogsInfo(context);
			} else if (action.equalsIgnoreCase(ACTION_EXPORT_LOGS)) {
				M2SdkLogger.exportLogs(context);
			} else if (action.equalsIgnoreCase(ACTION_PRINT_DEBUG_INFO)) {
				M2SdkInterface.printDebug();
			} else if (action.equalsIgnoreCase("com.pelmelix.sdk.status.action.OUTPUT_DATABASE_STATS")) {
				DatabaseStatsOutput.outputDatabaseStats(context);
			} else if (action.equalsIgnoreCase(ACTION_CHECK_RUNNING)) {
				logger.v(TAG, "ACTION_CHECK_RUNNING");
				// The check runs asynchronously through SdkServiceHelper, so onReceive returns
				// without waiting for it.
				SdkServiceHelper.checkRunningAsync(context);
			}
		}
	}
}
