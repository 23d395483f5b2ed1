/*
 * A single int compile-time constant, inlined wherever it is read.
 */
package app.resourceids;

public final class ResourceIdsH {
    public static final int resourceId = 2131951633;
}
