package com.pelmelix.sdk.utility;

public class StackTraceFormatter {

    /**
     * Writes the exception line and its frames, then only the direct cause and its frames. Deeper
     * causes and suppressed exceptions are not included.
     */
    public static String formatStackTrace(Throwable exception) {
        StackTraceElement elements[] = exception.getStackTrace();
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append(exception.toString() + "\n");
        for (int i = 0; i < elements.length; i++) {
            stringBuilder.append(" at " + elements[i].toString() + "\n");
        }

        Throwable cause = exception.getCause();
        if(cause != null) {
            stringBuilder.append(cause.toString() + "\n");

            StackTraceElement elements2[] = cause.getStackTrace();
            for (int i = 0; i < elements2.length; i++) {
                stringBuilder.append(" at " + elements2[i].toString() + "\n");
            }
        }

        return stringBuilder.toString();
    }
}
