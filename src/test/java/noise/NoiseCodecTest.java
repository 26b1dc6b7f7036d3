/*
 * Tests NoiseCodec's three-message handshake between fresh Ed25519 identities, the transport
 * ciphers and length framing it yields, and how parseIdentity checks a remote payload. The
 * handshake helper drives both sides in order: the initiator's first message, the responder's
 * reply, the initiator's final message, and the responder's processing of that message.
 */
package noise;

import static org.junit.Assert.*;

import com.google.protobuf.ByteString;
import com.southernstorm.noise.protocol.DHState;
import com.southernstorm.noise.protocol.Noise;

import crypto.LibP2pCrypto;
import multiaddr.PeerId;
import net.p2p.ReversedBytePair;
import noise.NoiseCodec.HandshakeOutput;
import noise.NoiseCodec.HandshakeSession;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.junit.Test;
import proto.HandshakeExtensions;
import proto.HandshakePayload;

import java.security.SecureRandom;

public class NoiseCodecTest {

    static ReversedBytePair keys() {
        // A random Ed25519 key; the pair holds the encoded public key first and the private key
        // second.
        Ed25519PrivateKeyParameters key = new Ed25519PrivateKeyParameters(new SecureRandom());
        return new ReversedBytePair(key.generatePublicKey().getEncoded(), key.getEncoded());
    }

    static PeerId id(ReversedBytePair keys) throws Exception {
        // Derives the id from the public key after a round trip through LibP2pCrypto's encoding.
        return LibP2pCrypto.toPeerId(LibP2pCrypto.decodeKey(
                LibP2pCrypto.encodeKey(keys.getFirst()).toByteArray()));
    }

    /** Runs the three messages; returns the initiator's and the responder's last outputs. */
    static HandshakeOutput[] handshake(PeerId expected, ReversedBytePair a, ReversedBytePair b)
            throws Exception {
        HandshakeSession init = NoiseCodec.createInitiator(expected, a);
        // The responder expects a's id, while the initiator expects whatever id the test passes.
        HandshakeSession resp = NoiseCodec.createResponder(id(a), b);
        HandshakeOutput second = resp.processMessage(init.createFirstMessage());
        // The responder has no ciphers yet after the first message; both sides get them only after
        // the third.
        assertNull(second.getCipherStates());
        HandshakeOutput third = init.processMessage(second.getPayload());
        return new HandshakeOutput[]{third, resp.processMessage(third.getPayload())};
    }

    @Test
    public void handshakeThenDataBothWays() throws Exception {
        ReversedBytePair a = keys(), b = keys();
        // 12D3KooW is the text prefix of an Ed25519 peer id.
        assertTrue(id(b).toString().startsWith("12D3KooW"));
        HandshakeOutput[] out = handshake(id(b), a, b);
        // The responder has nothing more to send after the third message.
        assertNull(out[1].getPayload());
        // A payload without extensions makes parseIdentity report not multiplexed, yet both
        // handshake payloads lead to multiplexed sides.
        assertTrue(out[0].getMultiplexed() && out[1].getMultiplexed());
        CipherStatePair init = out[0].getCipherStates(), resp = out[1].getCipherStates();

        byte[] sent = NoiseCodec.encrypt(init.getSendState(), "hello".getBytes());
        // Five bytes of text plus a 16-byte authentication tag.
        assertEquals(5 + 16, sent.length);
        assertArrayEquals("hello".getBytes(), NoiseCodec.decrypt(resp.getReceiveState(), sent));
        sent = NoiseCodec.encrypt(resp.getSendState(), "world!".getBytes());
        assertArrayEquals("world!".getBytes(), NoiseCodec.decrypt(init.getReceiveState(), sent));

        // "world!" is 6 bytes, so sent is 22 bytes and its two-byte big-endian prefix is {0, 22};
        // likewise 300 = 1 * 256 + 44 gives {1, 44}.
        byte[] framed = NoiseCodec.prefixLength(sent);
        assertEquals(sent.length + 2, framed.length);
        assertArrayEquals(new byte[]{0, 22}, java.util.Arrays.copyOf(framed, 2));
        assertArrayEquals(new byte[]{1, 44}, NoiseCodec.encodeLength(300).array());
    }

    @Test
    public void abortsOnBadSignatureOrOtherPeer() throws Exception {
        ReversedBytePair a = keys(), b = keys(), c = keys();
        // b's public key with c's private key: the signature does not verify
        ReversedBytePair forged = new ReversedBytePair(b.getFirst(), c.getSecond());
        // The forged responder signs with c's private key while claiming b's public key, so the
        // signature check fails. With b's real keys but c's id expected, the remote key does not
        // match the expected peer.
        Exception e = assertThrows(Exception.class, () -> handshake(id(b), a, forged));
        assertEquals("Invalid identity signature, abort", e.getMessage());
        e = assertThrows(Exception.class, () -> handshake(id(c), a, b));
        assertEquals("InvalidRemotePubKey", e.getMessage());
    }

    @Test
    public void readsMuxerExtension() throws Exception {
        ReversedBytePair a = keys();
        DHState dh = Noise.createDH("25519");
        dh.generateKeyPair();
        // Built by hand: a's identity key, and a's signature over the key payload of dh, the same
        // DH key that parseIdentity is given.
        HandshakePayload.Builder payload = HandshakePayload.newBuilder()
                .setIdentityKey(LibP2pCrypto.encodeKey(a.getFirst()).toByteString())
                .setIdentitySig(ByteString.copyFrom(LibP2pCrypto.sign(a.getSecond(),
                        NoiseCodec.signedKeyPayload(dh))));

        NoiseCodec.RemoteIdentity plain =
                NoiseCodec.parseIdentity(dh, payload.build().toByteArray());
        assertFalse(plain.getMultiplexed());
        assertEquals(id(a), plain.getPeerId());

        // Listing only /yamux/1.0.0 as a stream muxer makes parseIdentity abort instead of
        // reporting the extension.
        byte[] yamux = payload.setExtensions(HandshakeExtensions.newBuilder()
                .addStreamMuxers("/yamux/1.0.0")).build().toByteArray();
        Exception e = assertThrows(Exception.class, () -> NoiseCodec.parseIdentity(dh, yamux));
        assertEquals("Mplex protocol not supported, abort", e.getMessage());
    }
}
