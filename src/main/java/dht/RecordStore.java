/*
 * Passes record reads and writes straight to the ValueStore it was given. It adds no caching,
 * checking or key derivation of its own, so its records are the store's records.
 */
package dht;

import java.io.Closeable;

import multiaddr.ContentId;
import multiaddr.PeerKey;
import net.p2p.ValueStore;

/**
 * The DHT's records, kept in the node's ValueStore: public keys under their ContentId.
 */
public class RecordStore implements Closeable {

    private final ValueStore store;

    public RecordStore(ValueStore store) {
        this.store = store;
    }

    public void putRecord(PeerKey peerKey) {
        store.putRecord(peerKey);
    }

    /**
     * The record under the given id, or null.
     */
    public PeerKey getRecord(ContentId cid) {
        return store.getRecord(cid);
    }

    /**
     * The store belongs to the caller, who closes it; the records stay in it.
     */
    @Override
    public void close() {
    }
}
