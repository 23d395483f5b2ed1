package app.monitor;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import app.signal2.SdkController;

import com.pelmelix.sdk.receiver.BatteryReceiver;
import com.pelmelix.sdk.utility.AnalyticsCrashReporter;
import com.pelmelix.sdk.utility.M2SdkLogger;
import com.pelmelix.sdk.utility.MonitoringStats;
import com.pelmelix.sdk.vo.InitialSetupNotification;

import java.util.ArrayList;

/**
 * The SDK's monitoring service. While it runs it follows the battery; its handler runs the
 * initial setup for the controller, which talks to it in-process through Messengers.
 */
public class MonitorService extends Service {
    private static final String TAG = "MonitorService";

    /** Message asking for the initial setup. */
    static final int MSG_INITIAL_SETUP = 103;
    /** Answers to the clients: setup done, setup failed. */
    static final int MSG_INITIAL_SETUP_DONE = 105;
    static final int MSG_INITIAL_SETUP_FAILED = 106;

    private static boolean running = false;
    private static IncomingHandler incomingHandler;
    private static final ArrayList<Messenger> clients = new ArrayList<>();

    private BatteryReceiver batteryReceiver;

    public static boolean isRunning() {
        return running;
    }

    public static void startDataCollection(Context context) {
        context.startService(new Intent(context, MonitorService.class));
    }

    public static void stopDataCollection(Context context) {
        context.stopService(new Intent(context, MonitorService.class));
    }

    /**
     * Adds the client's Messenger, which gets the service's answers, and returns the service's
     * handler for the client's messages.
     */
    public static synchronized Handler registerClient(Messenger client) {
        if (!clients.contains(client)) {
            clients.add(client);
        }
        if (incomingHandler == null) {
            incomingHandler = new IncomingHandler(Looper.getMainLooper());
        }
        return incomingHandler;
    }

    public static synchronized void unregisterClient(Messenger client) {
        clients.remove(client);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        MonitoringStats.getInstance(this).recordCount(MonitoringStats.StatKey.SERVICE_ON_CREATE);
        batteryReceiver = new BatteryReceiver();
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(batteryReceiver);
        running = false;
        MonitoringStats.getInstance(this).recordCount(MonitoringStats.StatKey.SERVICE_ON_DESTROY);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs the initial setup: it fails while storage is full, otherwise it marks the setup
     * complete. Listeners hear of the start and the end, and every client gets 105 or 106.
     */
    public static class IncomingHandler extends Handler {
        private Context context;

        IncomingHandler(Looper looper) {
            super(looper);
        }

        public void setContext(Context context) {
            this.context = context;
        }

        @Override
        public void handleMessage(Message message) {
            if (message.what != MSG_INITIAL_SETUP) {
                super.handleMessage(message);
                return;
            }
            MonitoringStats monitoringStats = MonitoringStats.getInstance(context);
            monitoringStats.recordCount(MonitoringStats.StatKey.INITIAL_SETUP_RUN);
            SdkController controller = SdkController.getInstance(context);
            controller.notifyInitialSetupChanged(1, new InitialSetupNotification());
            // Listeners read the notification later, on the main thread, so the end gets its own.
            InitialSetupNotification notification = new InitialSetupNotification();
            int answer = MSG_INITIAL_SETUP_DONE;
            if (controller.isStorageFull()) {
                monitoringStats.recordCount(MonitoringStats.StatKey.INITIAL_SETUP_STORAGE_FULL);
                controller.notifyInitialSetupChanged(8, notification);
                answer = MSG_INITIAL_SETUP_FAILED;
            } else {
                controller.setInitialSetupComplete(true);
                monitoringStats.recordCount(MonitoringStats.StatKey.INITIAL_SETUP_COMPLETE);
                notification.percentage = 100;
                controller.notifyInitialSetupChanged(4, notification);
            }
            synchronized (MonitorService.class) {
                for (Messenger client : new ArrayList<>(clients)) {
                    try {
                        client.send(Message.obtain(null, answer));
                    } catch (RemoteException e) {
                        M2SdkLogger.getLogger().e(TAG, "Client gone", e);
                        AnalyticsCrashReporter.getInstance().recordException(e, null);
                    }
                }
            }
        }
    }
}
