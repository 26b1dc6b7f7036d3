/*
 * Pairs a public key with a content id derived from the key's serialized bytes. parsePublicKey and
 * encodePublicKey convert the key to and from that byte form, and the factories only store the two
 * values given or derived.
 */
package multiaddr;

import java.security.NoSuchAlgorithmException;

import crypto.PublicKey;

public class PeerKey {
    private final ContentId cid;
    private final PublicKey publicKey;

    public PeerKey(ContentId cid, PublicKey publicKey) {
        this.cid = cid;
        this.publicKey = publicKey;
    }

    public static PeerKey create(ContentId cid, PublicKey publicKey) {
        return new PeerKey(cid, publicKey);
    }

    public static PeerKey fromPublicKey(PublicKey publicKey) throws NoSuchAlgorithmException {
        // The cid is built with code 112 from the same bytes that encodePublicKey returns.
        return create(ContentId.create(112, publicKey.toByteArray()), publicKey);
    }

    public static PublicKey parsePublicKey(byte[] pkKey) {
        try {
            // Any parse failure is rethrown unchecked as a RuntimeException wrapping the cause.
            return PublicKey.parseFrom(pkKey);
        } catch (Throwable throwable) {
            throw new RuntimeException(throwable);
        }
    }

    public static byte[] encodePublicKey(PublicKey publicKey) {
        return publicKey.toByteArray();
    }

    public ContentId getCid() {
        return cid;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }


}
