/*
 * Two int compile-time constants, inlined into any class that reads them.
 */
package app.ids;

public final class ResourceIdsA {
    public static final int firstResourceId = 2130771980;
    public static final int secondResourceId = 2130771981;
}
