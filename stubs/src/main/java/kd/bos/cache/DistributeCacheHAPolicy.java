// Stand-in for the platform's cache high-availability policy; the in-memory cache has a single node, so it changes nothing
package kd.bos.cache;

public class DistributeCacheHAPolicy {

    public DistributeCacheHAPolicy(boolean haEnabled, boolean failover) {
    }
}
