/*
 * Wraps the multiaddr a peer is reached at, for keeping peers in a book.
 */
package multiaddr;

/**
 * An entry of a PeerBook: a peer as it is reached.
 */
public final class Peer {

    private final Multiaddr address;

    public Peer(Multiaddr address) {
        this.address = address;
    }

    public Multiaddr getAddress() {
        return address;
    }
}
