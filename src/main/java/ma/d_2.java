/*
 * A static facade over array helpers that forwards every call, with its arguments in the same
 * order, to g_2 or h_2. Because d_2 extends h_2, each method hides an inherited static of the same
 * name. The explicit class qualifier on each call is therefore what keeps it from calling itself.
 * The extra int and Object parameters on some methods are passed through untouched.
 */
package ma;

import java.util.List;

public final class d_2 extends h_2{
    public static List b(Object[] array) {
        return g_2.b(array);
    }

    public static byte[] c(byte[] source, byte[] destination, int destinationOffset, int startIndex, int endIndex) {
        return g_2.c(source, destination, destinationOffset, startIndex, endIndex);

    }

    /**
     * This takes the same parameters as c plus an int and an Object, all passed unchanged to
     * g_2.e.
     */
    public static byte[] e(byte[] source, byte[] destination, int destinationOffset, int startIndex, int endIndex, int i, Object o) {
        return g_2.e(source, destination, destinationOffset, startIndex, endIndex, i, o);

    }

    public static Object[] f(Object[] source, Object[] destination, int destinationOffset, int startIndex, int endIndex, int i, Object o) {
        return g_2.f(source, destination, destinationOffset, startIndex, endIndex, i , o);
    }

    public static byte[] g(byte[] array, int fromIndex, int toIndex) {
        return g_2.g(array, fromIndex, toIndex);

    }

    public static void h(Object[] array, Object value, int fromIndex, int toIndex) {
        g_2.h(array, value, fromIndex, toIndex);
    }


    public static void i(Object[] array, Object value, int fromIndex, int toIndex, int i, Object o) {
        g_2.i(array, value, fromIndex, toIndex, i, o);

    }

    public static Object m(Object[] array) {
        // Written unqualified, m(array) would resolve to d_2.m itself and recurse forever, so the
        // h_2 prefix is required.
        return h_2.m(array);
    }

    public static za.d_2 n(Object[] array) {
        return h_2.n(array);
    }

    public static int o(Object[] array) {
        return h_2.o(array);
    }

    public static char q(char[] array) {
        return h_2.q(array);
    }

    public static Object r(Object[] array) {
        return h_2.r(array);
    }

    public static List t(Object[] array) {
        return h_2.t(array);
    }

    public static List u(Object[] array) {
        return h_2.u(array);
    }
}
