/*
 * Pushes widget refreshes onto one background HandlerThread per instance, started on first use.
 * update switches to the application context and posts a task that asks WidgetManager for
 * RemoteViews for each id and applies them through AppWidgetManager. Tasks from one instance run
 * one at a time, in posting order.
 */
package app.widget2;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.widget.RemoteViews;

import widget.WidgetManager;

public class WidgetUpdater {

    /**
     * Shared by all instances, so each new thread gets a distinct numbered name.
     */
    private static int threadIndex;
    private Handler handler;
    private HandlerThread handlerThread;
    WidgetManager widgetManager;

    /**
     * Synchronized so that concurrent first callers start only one thread. getLooper blocks until
     * the new thread's looper exists, so the Handler is never built without one.
     */
    protected synchronized Handler getHandler() {
        if (handlerThread == null) {
            handlerThread = new HandlerThread("WidgetUpdateUtilityHandlerThread" + (threadIndex++), Process.THREAD_PRIORITY_FOREGROUND);
            handlerThread.start();

            final Looper looper = handlerThread.getLooper();
            handler = new Handler(looper);
        }
        return handler;
    }

    private void updateWidgets(final Context context, final int[] widgetIds) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                // This field is written on the handler thread each time a task runs.
                widgetManager = WidgetManager.getInstance(context);
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

                // A null id array or manager makes the task do nothing.
                if (null != appWidgetManager && null != widgetIds) {

                    for (int appWidgetId : widgetIds) {
                        RemoteViews remoteViews = widgetManager.getRemoteViews(appWidgetId, appWidgetManager.getAppWidgetOptions(appWidgetId));
                        // When no RemoteViews are produced, that widget is skipped and keeps its
                        // current content.
                        if (remoteViews != null)
                            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                    }
                }
            }
        });
    }

    public void update(Context context, int[] appWidgetIds) {
        // The posted task keeps the application context rather than the caller's context, which
        // may be a short-lived component.
        updateWidgets(context.getApplicationContext(), appWidgetIds);
    }
}
