/*
 * Keeps a node's key pair and listen addresses and derives what peers see of it. The certificate
 * comes from the public key, the peer id from the certificate, and the identify answer from both.
 */
package tls;

import java.security.SecureRandom;
import java.util.Set;

import com.google.protobuf.ByteString;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;

import crypto.LibP2pCrypto;
import identify.IdentifyMessage;
import multiaddr.Multiaddr;
import multiaddr.MultiaddrSet;
import multiaddr.PeerId;
import net.p2p.ReversedBytePair;

/**
 * A node's identity: its Ed25519 libp2p key pair, the peer id made from it, and the addresses
 * the node listens on. The certificate a connection is made with is the encoded public key.
 */
public class TlsIdentity {

    private final ReversedBytePair noiseKey;
    /**
     * A live set returned by getAddresses, to which callers add addresses in place.
     */
    private final MultiaddrSet addresses = new MultiaddrSet();

    public TlsIdentity(ReversedBytePair noiseKey) {
        this.noiseKey = noiseKey;
    }

    public static TlsIdentity generate() {
        // Makes a fresh random key; the pair holds the 32-byte public key first and the private
        // key second.
        Ed25519PrivateKeyParameters key = new Ed25519PrivateKeyParameters(new SecureRandom());
        return new TlsIdentity(new ReversedBytePair(key.generatePublicKey().getEncoded(),
                key.getEncoded()));
    }

    public static PeerId peerIdOf(byte[] certificate) {
        try {
            // Any decoding failure gives null instead of an exception, and callers check for it.
            return LibP2pCrypto.toPeerId(LibP2pCrypto.decodeKey(certificate));
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * (public key, private key), the raw Ed25519 bytes.
     */
    public ReversedBytePair getNoiseKey() {
        return noiseKey;
    }

    public byte[] getCertificate() {
        // Encodes the public key and serializes it with toByteArray, so every call gives a new
        // array.
        return LibP2pCrypto.encodeKey(noiseKey.getFirst()).toByteArray();
    }

    public byte[] getPrivateKey() {
        return noiseKey.getSecond();
    }

    public PeerId getPeerId() {
        // Recomputed from the certificate on every call.
        return peerIdOf(getCertificate());
    }

    public MultiaddrSet getAddresses() {
        return addresses;
    }

    /**
     * The identify answer of this node: its key, the protocols it speaks, the given listen
     * addresses and the address the asking peer was seen at.
     */
    public IdentifyMessage createIdentifyMessage(Set<String> protocols, Set<Multiaddr> addresses,
                                                 Multiaddr observed) {
        // The versions are fixed strings, and observed must not be null. The listen addresses come
        // from the argument, not from this identity's own set.
        IdentifyMessage.Builder builder = IdentifyMessage.newBuilder()
                .setProtocolVersion("ipfs/0.1.0")
                .setAgentVersion("p2p-stack/1.0")
                .setPublicKey(ByteString.copyFrom(getCertificate()))
                .setObservedAddr(ByteString.copyFrom(observed.toBytes()))
                .addAllProtocols(protocols);
        for (Multiaddr address : addresses) {
            builder.addListenAddrs(ByteString.copyFrom(address.toBytes()));
        }
        return builder.build();
    }
}
