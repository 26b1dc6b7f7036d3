/*
 * Wraps a raw digest byte array as an identifier, built from SHA-256 or from given bytes. Ordering
 * is byte-wise through ByteUtils.compare, and equality and hashing use the array contents.
 */
package multiaddr;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import utils.ByteUtils;

public final class Multihash implements Comparable<Multihash> {

    public final byte[] digest;

    public Multihash(byte[] digest) {
        // The public array is stored as passed, so changing its bytes changes this instance's
        // equality, hash and order while it sits in a set or map.
        this.digest = digest;
    }

    public static Multihash sha256(byte[] payload) throws NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        // The SHA-256 result is always 32 bytes. NoSuchAlgorithmException from getInstance is
        // passed to the caller.
        return new Multihash(messageDigest.digest(payload));
    }

    public static Multihash fromPeerComponent(PeerId key) throws NoSuchAlgorithmException {
        // Hashes the bytes returned by the peer id's getBytes.
        return sha256(key.getBytes());
    }

    public static Multihash wrap(byte[] data) {
        if (data == null) {
            throw new IllegalStateException("data can not be null");
        }
        return new Multihash(data);
    }

    public static byte[] digestOf(Multihash id) {
        if (id == null) {
            throw new IllegalStateException("id can not be null");
        }
        return id.digest;
    }

    @Override
    public int compareTo(Multihash o) {
        return ByteUtils.compare(this.digest, o.digest);
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Multihash that = (Multihash) o;
        return Arrays.equals(digest, that.digest);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(digest);
    }
}
