/*
 * A static facade over collection helpers that forwards each call, arguments unchanged and in
 * order, to u_2, l_2, m_2, n_2, q_2 or r_2. Several methods share names with statics that k_2
 * inherits from u_2 and hide them. The target class is therefore always named explicitly. Callers
 * reach list, set, iterable and joining helpers through one class.
 */
package ma;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public final class k_2 extends u_2 {
    public static List A(Collection plus, Iterable elements) {
        // The u_2 qualifier matters because k_2 extends u_2: an unqualified A would bind to k_2.A
        // itself and recurse.
        return u_2.A(plus, elements);
    }

    public static List B(Collection plus, Object element) {
        return u_2.B(plus, element);
    }

    public static Object C(Iterable iterable) {
        return u_2.C(iterable);
    }

    public static Collection F(Iterable iterable, Collection destination) {
        return u_2.F(iterable, destination);
    }

    public static List G(Iterable iterable) {
        return u_2.G(iterable);
    }

    public static List I(Collection toCollection) {
        return u_2.I(toCollection);
    }

    public static Set J(Iterable iterable) {
        return u_2.J(iterable);
    }

    public static List b(Object element) {
        return l_2.b(element);
    }

    /**
     * The list, element, range bounds and the trailing int and Object are all passed to m_2.e
     * unchanged.
     */
    public static int e(List list, Comparable element, int fromIndex, int toIndex,int i, Object o) {
        return m_2.e(list, element, fromIndex, toIndex, i, o);
    }

    public static List f() {
        return m_2.f();
    }

    public static int g(List list) {
        return m_2.g(list);
    }

    public static List h(Object... elements) {
        return m_2.h(elements);
    }

    public static List i(Object... elements) {
        return m_2.i(elements);
    }

    public static List j(Object... elements) {
        return m_2.j(elements);
    }

    public static List k(List elements) {
        return m_2.k(elements);
    }

    public static void m() {
        m_2.m();
    }

    public static int n(Iterable iterable, int index) {
        return n_2.n(iterable, index);
    }

    public static void o(List list) {
        q_2.o(list);
    }

    public static boolean p(Collection addAll,Iterable elements) {
        return r_2.p(addAll, elements);
    }

    public static boolean q(Collection addAll,Object[] elements) {
        return r_2.q(addAll, elements);
    }

    /**
     * This returns the bb.f_2 built by u_2.r without further wrapping.
     */
    public static bb.f_2 r(Iterable iterable) {
        return u_2.r(iterable);
    }

    public static List s(List list, int index) {
        return u_2.s(list, index);
    }



    public static Object u(List list) {
        return u_2.u(list);
    }

    /**
     * All ten parameters are passed through in order, including the two ints, the transform and
     * the trailing Object.
     */
    public static Appendable w(Iterable iterable, Appendable buffer, CharSequence separator, CharSequence prefix, CharSequence postfix, int i, CharSequence truncated, va.l_2 transform, int i2, Object o) {
        return u_2.w(iterable, buffer, separator, prefix, postfix, i, truncated, transform, i2, o);
    }

    public static Object z(List list) {
        return u_2.z(list);
    }
}
