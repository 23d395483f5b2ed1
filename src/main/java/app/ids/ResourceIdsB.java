/*
 * One int compile-time constant, copied by javac into each reading class.
 */
package app.ids;

public final class ResourceIdsB {
    public static final int resourceId = 2130969425;
}
