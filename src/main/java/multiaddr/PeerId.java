/*
 * Holds a peer id as multihash bytes. decode checks base58 text for a well-formed multihash before
 * accepting it. Equality, hashing and the text form all go by those bytes.
 */
package multiaddr;

import java.nio.ByteBuffer;
import java.util.Arrays;

import utils.ByteUtils;

/**
 * A libp2p peer id: the multihash of the peer's public key, written in base58.
 */
public final class PeerId implements MultiaddrComponent {

    private final byte[] bytes;

    public PeerId(byte[] bytes) {
        this.bytes = bytes;
    }

    public static PeerId fromBytes(byte[] bytes) {
        return new PeerId(bytes);
    }

    /**
     * Returns null when the base58 text does not hold a multihash (a code, a length and exactly
     * that many digest bytes).
     */
    public static PeerId decode(String text) throws Exception {
        byte[] bytes = Base58.decode(text);
        try {
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            // The hash code is read only to step past it, so any code is accepted.
            ByteUtils.readVarint(buffer);
            long length = ByteUtils.readVarint(buffer);
            // Example: 0x12 0x20 followed by exactly 32 bytes passes, while 31 or 33 bytes after
            // the length return null.
            if (length != buffer.remaining()) {
                return null;
            }
        } catch (IllegalStateException exception) {
            // A varint that readVarint refuses also yields null; Base58.decode sits outside the
            // try, so its exceptions propagate.
            return null;
        }
        return new PeerId(bytes);
    }

    public byte[] toBytes() {
        return bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PeerId && Arrays.equals(bytes, ((PeerId) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        return Base58.encode(bytes);
    }
}
