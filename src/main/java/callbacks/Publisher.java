/*
 * Generic interface that restates the inherited d method, taking a c_2 observer.
 */
package callbacks;

import lc.b_2;
import lc.c_2;

public interface Publisher<T> extends b_2<T> {
    @Override
    void d(c_2 observer);
}
