/*
 * Contract for adding, storing, looking up by id, listing a requested number of closest peers, and
 * removing peers.
 */
package net.p2p;

import java.util.List;

import multiaddr.Multiaddr;
import multiaddr.Peer;
import multiaddr.PeerId;

public interface PeerBook {
    void addPeer(Multiaddr address);

    Multiaddr getPeer(PeerId id);

    void storePeer(Peer peer);

    List<Peer> getClosestPeers(int numNodes);

    void removePeer(Multiaddr address);

    void deletePeer(Peer peer);
}
