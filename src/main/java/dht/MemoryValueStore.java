/*
 * Keeps records in a ConcurrentHashMap, so calls from several threads need no extra locking.
 * Putting a record under an existing ContentId replaces the old one.
 */
package dht;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import multiaddr.ContentId;
import multiaddr.PeerKey;
import net.p2p.ValueStore;

/**
 * A ValueStore held in memory: each record under its ContentId.
 */
public class MemoryValueStore implements ValueStore {

    private final Map<ContentId, PeerKey> records = new ConcurrentHashMap<>();

    @Override
    public PeerKey getRecord(ContentId cid) {
        return records.get(cid);
    }

    @Override
    public boolean hasRecord(ContentId cid) {
        return records.containsKey(cid);
    }

    @Override
    public void removeAll(List<ContentId> allIds) {
        // Ids with no record are skipped. Removing through the key-set view also drops the values
        // stored under those ids.
        records.keySet().removeAll(allIds);
    }

    @Override
    public void putRecord(PeerKey peerKey) {
        records.put(peerKey.getCid(), peerKey);
    }
}
