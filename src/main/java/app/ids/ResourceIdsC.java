/*
 * Two int compile-time constants; readers keep their copies until recompiled.
 */
package app.ids;

public final class ResourceIdsC {
    public static final int firstResourceId = 2131099724;
    public static final int secondResourceId = 2131099790;
}
