/*
 * Contract for PeerKey records keyed by content id, with lookup, existence check, insert and bulk
 * removal.
 */
package net.p2p;

import java.util.List;

import multiaddr.ContentId;
import multiaddr.PeerKey;

public interface ValueStore {


    PeerKey getRecord(ContentId cid);

    boolean hasRecord(ContentId cid);

    void removeAll(List<ContentId> allIds);

    void putRecord(PeerKey peerKey);

}
