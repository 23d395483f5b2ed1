package crash;

import com.pelmelix.sdk.utility.AnalyticsCrashReporter;
import com.pelmelix.sdk.utility.M2SdkLogger;

/**
 * The SDK's handler for uncaught exceptions: it logs and reports the exception, then hands it to
 * the handler that was the process default when this one was created, so the app still ends as
 * it would have.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        M2SdkLogger.getLogger().e("CrashHandler", "Uncaught exception in " + thread.getName(), throwable, false);
        if (throwable instanceof Exception) {
            AnalyticsCrashReporter.getInstance().recordException((Exception) throwable, null);
        }
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
