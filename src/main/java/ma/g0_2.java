/*
 * A static facade that forwards set helpers unchanged to i0_2.
 */
package ma;

import java.util.Set;

public final class g0_2 extends j0_2{
    public static Set b() {
        return i0_2.b();
    }

    public static Set d(Object... values) {
        return i0_2.d(values);
    }
}
