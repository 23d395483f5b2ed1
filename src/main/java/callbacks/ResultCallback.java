/*
 * Callback with three outcomes: completion, success carrying a b_2 value, or an error.
 */
package callbacks;

import n9.b_2;

public interface ResultCallback {
    void onComplete();

    void onSuccess(b_2 disposable);

    void onError(Throwable error);
}
