/*
 * Resource limits plus an on/off flag, which starts enabled.
 */
package net.p2p;

import channel.ResourceLimits;

public class DhtConfig extends ResourceLimits {
    private boolean enabled = true;

    public DhtConfig(int connections, int memory, int ttl) {
        super(connections, memory, ttl, 0);
    }

    public static DhtConfig defaults() {
        // Passes 15 connections, 4 * 1024 * 1024 = 4194304 for memory, and 10 * 1000 = 10000 for
        // ttl.
        return new DhtConfig(15, 4 * 1024 * 1024, 10 * 1000);
    }

    public static DhtConfig create(int connections, boolean dhtEnabled) {
        // Uses the same memory figure as defaults, but ttl 0 and the caller's connection count.
        DhtConfig dhtConfig = new DhtConfig(connections, 4 * 1024 * 1024, 0);
        dhtConfig.setEnabled(dhtEnabled);
        return dhtConfig;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
