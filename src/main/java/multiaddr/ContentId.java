/*
 * Holds a binary CID and builds one from content. create hashes the data with sha2-256 and writes
 * the version, the codec and the multihash header as varints before the digest. Equality and
 * hashing go by the bytes, and the text form is their base58 encoding.
 */
package multiaddr;

import java.io.ByteArrayOutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import utils.ByteUtils;

/**
 * A CID (version 1): the content's codec and the sha2-256 multihash of its bytes, in binary form.
 */
public final class ContentId {

    private final byte[] bytes;

    public ContentId(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * For codec 0x55 the result starts 01 55 12 20, then the 32 digest bytes follow. A codec of
     * 0x80 or more takes two or more varint bytes.
     */
    public static ContentId create(long codec, byte[] data) throws NoSuchAlgorithmException {
        byte[] digest = Multihash.sha256(data).digest;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteUtils.writeVarint(out, 1);
        ByteUtils.writeVarint(out, codec);
        ByteUtils.writeVarint(out, 0x12);
        ByteUtils.writeVarint(out, digest.length);
        out.writeBytes(digest);
        return new ContentId(out.toByteArray());
    }

    public byte[] toBytes() {
        return bytes;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ContentId && Arrays.equals(bytes, ((ContentId) o).bytes);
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
