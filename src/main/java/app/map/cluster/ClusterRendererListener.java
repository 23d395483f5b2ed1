/*
 * Declares another empty interface, generic over cluster item types, with no methods.
 */
package app.map.cluster;

public interface ClusterRendererListener<T extends ClusterItem> {
}
