package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import widget.WidgetManager;

/**
 * Screen on/off broadcasts, registered by WidgetManager. When the screen comes back on, every gauge
 * widget is redrawn from the latest SIM 1, SIM 2 and Wi-Fi data.
 */
public class ScreenReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            WidgetManager widgetManager = WidgetManager.getInstance(context);
            widgetManager.refreshSim1();
            widgetManager.refreshSim2();
            widgetManager.refreshWifi();
        }
    }
}
