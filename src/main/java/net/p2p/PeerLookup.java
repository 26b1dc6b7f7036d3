/*
 * Contract for DHT-style queries. Each method takes a Cancellable to stop the search and delivers
 * results through consumer callbacks instead of a return value.
 */
package net.p2p;

import java.util.function.Consumer;

import multiaddr.ContentId;
import multiaddr.Multiaddr;
import multiaddr.PeerId;

public interface PeerLookup {

    void findPeers(Cancellable cancellable, Consumer<Multiaddr> reporter, ContentId key);

    void findPeersAndAddresses(Cancellable cancellable, Consumer<Multiaddr> addressReporter,Consumer<PeerId> peerReporter, ContentId key);

    void findClosestPeers(Cancellable cancellable, Consumer<Multiaddr> reporter, PeerId id);

    void putValue(Cancellable cancellable, Consumer<Multiaddr> reporter, byte[] key, byte[] value);

    void getValue(Cancellable cancellable, Consumer<IpnsRecord> reporter, byte[] key);

}
