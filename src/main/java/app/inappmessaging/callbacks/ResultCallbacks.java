/*
 * Contract with start and stop calls around methods that register listeners of several kinds, each
 * typed by T, which must extend b_2. A whole set of a_2 listeners can also be added in one call.
 */
package app.inappmessaging.callbacks;

import app.map.cluster.a_2;
import app.map.cluster.b_2;
import app.map.cluster.c_2;
import app.map.cluster.d_2;
import app.map.cluster.e_2;
import app.map.cluster.f_2;

import java.util.Set;

public interface ResultCallbacks<T extends b_2>
{
  void start();

  void addSuccessListener(e_2<T> successListener);

  void addFailureListener(f_2<T> failureListener);

  void addProgressListener(d_2<T> progressListener);

  void addListeners(Set<? extends a_2<T>> listeners);

  void addCancelListener(c_2<T> cancelListener);

  void stop();
}
