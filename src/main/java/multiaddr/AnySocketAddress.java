/*
 * Builds socket addresses on the wildcard address, so a socket bound with one accepts on every
 * local interface.
 */
package multiaddr;

import java.net.InetSocketAddress;

public final class AnySocketAddress {

    private AnySocketAddress() {
    }

    /**
     * The wildcard address with the given port.
     */
    public static InetSocketAddress of(int port) {
        return new InetSocketAddress(port);
    }
}
