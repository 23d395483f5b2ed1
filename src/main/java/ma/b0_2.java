/*
 * A static facade that forwards each map helper call unchanged to d0_2 or e0_2, so callers can
 * reach them through one class.
 */
package ma;

import java.util.Map;

public final class b0_2 extends f0_2 {
    public static int a(int expectedSize) {
        return d0_2.a(expectedSize);
    }

    public static Map d() {
        return e0_2.d();
    }

    public static Map g(Iterable iterable) {
        return e0_2.g(iterable);
    }


    public static Map i(Map in) {
        return e0_2.i(in);
    }

    public static Map j(Map in) {
        return e0_2.j(in);
    }
}
