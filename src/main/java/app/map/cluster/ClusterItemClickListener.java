/*
 * Declares a callback invoked with a single clicked cluster item, returning a boolean.
 */
package app.map.cluster;

public interface ClusterItemClickListener<T extends ClusterItem> {
    boolean onClusterItemClick(T item);
}
