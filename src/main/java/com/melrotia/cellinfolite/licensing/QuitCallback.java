package com.melrotia.cellinfolite.licensing;

/**
 * Receives the licence check's verdict (the app's side of the licensing client). The reason is
 * the code the client gives with the verdict.
 */
public interface QuitCallback {
    /** The licence was confirmed; the app goes on. */
    void onDismissed(int reason);

    /** The licence was refused; the app closes and shows the security warning. */
    void onFinish(int reason);

    /** The check could not run in a way the app accepts; the app ends. */
    void onExit(int errorCode);
}
