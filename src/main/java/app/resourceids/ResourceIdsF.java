/*
 * One int compile-time constant; changing it needs its readers recompiled.
 */
package app.resourceids;

public final class ResourceIdsF {
    public static final int resourceId = 2131820546;
}
