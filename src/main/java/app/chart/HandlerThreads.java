/*
 * Creates Handlers that each run on their own newly started HandlerThread, and shuts such a thread
 * down again. quitHandler drops pending messages, quits the looper and then waits for the thread
 * to end.
 */
package app.chart;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class HandlerThreads {

    public static Handler newHandlerThread(String name) {
        HandlerThread handlerThread = new HandlerThread(name);
        // The thread must be started before getLooper, which waits for the looper to be prepared
        // and returns null for a thread that is not alive.
        handlerThread.start();
        return new Handler(handlerThread.getLooper());
    }

    public static Handler newHandlerThreadWithId(String name, int threadId) {
        HandlerThread handlerThread = new HandlerThread(name);
        handlerThread.start();
        return new Handler(handlerThread.getLooper());
    }

    public static void quitHandler(Handler handler) {
        if (handler == null) {
            return;
        }

        handler.removeCallbacksAndMessages(null);
        try {
            Looper looper = handler.getLooper();
            if (looper != null) {
                looper.quit();
            }

            looper.getThread().join(5000);
        } catch (InterruptedException e) {
            // print the stack trace and carry on
            e.printStackTrace();
        }
    }

}
