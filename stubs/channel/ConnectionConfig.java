// Stand-in: part of the connection transport that the stack runs over (see README, "Stand-ins").
package channel;

/**
 * How a connection was made: straight to the peer, or relayed.
 */
public enum ConnectionConfig {
    DIRECT,
    RELAYED
}
