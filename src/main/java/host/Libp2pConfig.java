/*
 * An immutable holder of the three things a node is built from, passed whole to MultiplexSession
 * and to protocol codecs. Nothing is checked, so a null store or identity is kept as given.
 */
package host;

import net.p2p.PeerBook;
import net.p2p.ValueStore;
import tls.TlsIdentity;

/**
 * What a node is made with: its value store, its peer book (may be null) and its identity.
 */
public class Libp2pConfig {

    private final ValueStore store;
    private final PeerBook peerBook;
    private final TlsIdentity identity;

    public Libp2pConfig(ValueStore store, PeerBook peerBook, TlsIdentity identity) {
        this.store = store;
        this.peerBook = peerBook;
        this.identity = identity;
    }

    public ValueStore getStore() {
        return store;
    }

    public PeerBook getPeerBook() {
        return peerBook;
    }

    public TlsIdentity getIdentity() {
        return identity;
    }
}
