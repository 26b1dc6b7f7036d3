/*
 * Accepts a certificate only when the peer id derived from it equals the peer id fixed at
 * construction. Every other certificate is refused.
 */
package app.libp2p.tls;

import java.util.function.Predicate;

import multiaddr.PeerId;
import tls.TlsIdentity;

/**
 * Trusts a remote certificate only when it is the key of the expected peer.
 */
public class PeerTrustManager implements Predicate<byte[]> {

    private final PeerId peerId;

    public PeerTrustManager(PeerId peerId) {
        this.peerId = peerId;
    }

    @Override
    public boolean test(byte[] certificate) {
        return peerId.equals(TlsIdentity.peerIdOf(certificate));
    }
}
