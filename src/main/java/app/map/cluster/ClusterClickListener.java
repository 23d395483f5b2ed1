/*
 * Declares a callback invoked with a clicked cluster, returning a boolean result.
 */
package app.map.cluster;

public interface ClusterClickListener<T extends ClusterItem> {
    boolean onClusterClick(Cluster<T> cluster);
}
