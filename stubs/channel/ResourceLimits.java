// Stand-in: part of the connection transport that the stack runs over (see README, "Stand-ins").
package channel;

/**
 * Limits a dialed connection is made with. The stand-in transport keeps them but enforces none.
 */
public class ResourceLimits {
    private final int maxConnections;
    private final int maxMemory;
    private final int idleTimeout;
    private final int maxStreams;

    public ResourceLimits(int maxConnections, int maxMemory, int idleTimeout, int maxStreams) {
        this.maxConnections = maxConnections;
        this.maxMemory = maxMemory;
        this.idleTimeout = idleTimeout;
        this.maxStreams = maxStreams;
    }
}
