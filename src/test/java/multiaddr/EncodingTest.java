/*
 * Round-trips the encodings used for peer and content ids: Base58 and hex text, SHA-256
 * multihashes and their ordering, protobuf public keys inside a PeerKey and its content id, and
 * DagLink equality inside a hash set.
 */
package multiaddr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import com.google.protobuf.ByteString;
import crypto.KeyType;
import crypto.PublicKey;
import net.p2p.DagLink;

public class EncodingTest {

    @Test
    public void base58AndHex() throws Exception {
        // Leading zero bytes become leading '1' characters in Base58, so {0,0,1} encodes to "112"
        // and decodes back with both zeros.
        assertEquals("112", Base58.encode(new byte[]{0, 0, 1}));
        assertArrayEquals(new byte[]{0, 0, 1}, Base58.decode("112"));
        byte[] bytes = Hex.hexToBytes("00ff10");
        assertArrayEquals(bytes, Base58.decode(Base58.encode(bytes)));
        assertEquals("00ff10", Hex.bytesToHex(bytes));
        // 'O' is not in the Base58 alphabet, and an odd-length hex string cannot fill whole bytes.
        assertThrows(Exception.class, () -> Base58.decode("1O"));
        assertThrows(IllegalStateException.class, () -> Hex.hexToBytes("abc"));
    }

    @Test
    public void multihash() throws Exception {
        Multihash hash = Multihash.sha256("abc".getBytes());
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                Hex.bytesToHex(Multihash.digestOf(hash)));
        assertEquals(hash, Multihash.wrap(hash.digest.clone()));
        // The ordering is unsigned: 0x80 counts as 128, above 1, though as a signed byte it is
        // -128.
        assertTrue(Multihash.wrap(new byte[]{1}).compareTo(Multihash.wrap(new byte[]{(byte) 0x80})) < 0);
        assertEquals(Multihash.sha256(MultiaddrTest.PEER.getBytes()),
                Multihash.fromPeerComponent(MultiaddrTest.PEER));
        // A null digest is refused with IllegalStateException rather than passed on.
        assertThrows(IllegalStateException.class, () -> Multihash.wrap(null));
        assertThrows(IllegalStateException.class, () -> Multihash.digestOf(null));
    }

    @Test
    public void peerKey() throws Exception {
        PublicKey key = PublicKey.newBuilder().setType(KeyType.Ed25519)
                .setData(ByteString.copyFrom(new byte[32])).build();
        PeerKey peerKey = PeerKey.fromPublicKey(key);
        assertEquals(key, PeerKey.parsePublicKey(PeerKey.encodePublicKey(peerKey.getPublicKey())));
        // The peer's content id equals one created with 112 over the key's protobuf bytes, and not
        // one created with 113.
        assertEquals(ContentId.create(112, key.toByteArray()), peerKey.getCid());
        assertNotEquals(ContentId.create(113, key.toByteArray()), peerKey.getCid());
        // A single byte does not parse as a public key.
        assertThrows(RuntimeException.class, () -> PeerKey.parsePublicKey(new byte[]{8}));
    }

    @Test
    public void equalDagLinksCollapseInASet() {
        // Two links built separately with the same fields must be equal and hash alike for
        // contains to find one through the other.
        Set<DagLink> links = new HashSet<>(List.of(DagLink.create(new ContentId(new byte[]{1}), "a", 1, 1)));
        assertTrue(links.contains(DagLink.create(new ContentId(new byte[]{1}), "a", 1, 1)));
    }
}
