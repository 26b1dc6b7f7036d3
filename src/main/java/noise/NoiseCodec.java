/*
 * Runs the Noise XX handshake for libp2p and frames its transport messages. A HandshakeSession
 * from createInitiator or createResponder is fed each received handshake message through
 * processMessage. That call decrypts the message and checks the peer's signed identity against the
 * expected PeerId. It then writes the local identity reply once and splits into cipher states when
 * the handshake ends. Static helpers encrypt or decrypt whole messages with a CipherState and
 * prefix them with a two-byte big-endian length. The identity payload ties the Noise static key to
 * the libp2p key by signing a fixed prefix followed by that key.
 */
package noise;

import multiaddr.PeerId;

import net.p2p.ReversedBytePair;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.BadPaddingException;
import javax.crypto.ShortBufferException;

import crypto.ExtensionInfo;
import crypto.LibP2pCrypto;

import proto.HandshakeExtensions;
import proto.HandshakePayload;

import com.google.protobuf.ByteString;

import com.southernstorm.noise.protocol.DHState;
import com.southernstorm.noise.protocol.HandshakeState;
import com.southernstorm.noise.protocol.Noise;

public class NoiseCodec {

    /**
     * Delegates to readIdentity, so it returns null while the state holds no remote static key.
     */
    static RemoteIdentity readHandshakeMessage(HandshakeState state, byte[] buf)
            throws Exception {
        return readIdentity(state, buf);
    }

    public static byte[] decrypt(CipherState cs, byte[] encBuffer)
            throws BadPaddingException, ShortBufferException {
        // decrypted in place
        int decryptedSize = cs.decrypt(null, encBuffer, 0, encBuffer, encBuffer.length);
        // The ciphertext array is also the output and is overwritten. The copy keeps only the
        // reported plaintext bytes: with a 16-byte MAC, 116 ciphertext bytes leave 100.
        return Arrays.copyOf(encBuffer, decryptedSize);
    }

    /**
     * Output is data.length + 2 bytes, so a 300-byte message gets the prefix 0x01 0x2C. Lengths
     * above 65535 keep only their low 16 bits in the prefix, while all the data is still copied.
     */
    public static byte[] prefixLength(byte[] data) {
        ByteBuffer size = encodeLength(data.length);
        ByteBuffer result = ByteBuffer.allocate(data.length + 2);
        result.put(size.array());
        result.put(data);
        return result.array();
    }


    public static byte[] encrypt(CipherState cs, byte[] data) throws ShortBufferException {
        // Room for the plaintext plus the MAC. With a 16-byte MAC, 100 bytes of data need 116, and
        // the copy trims the buffer to the size encrypt reports.
        byte[] encBuffer = new byte[data.length + cs.getMacLength()];
        int encSize =
                cs.encrypt(null, data, 0, encBuffer, 0, data.length);
        return Arrays.copyOf(encBuffer, encSize);
    }

    /**
     * The payload holds the encoded key from identityKey's first element and a signature made with
     * its second element. That signature covers signedKeyPayload of the local Noise static key.
     * The payload also carries an extension that lists "/mplex/6.7.0" as the only stream muxer.
     */
    public static byte[] buildIdentityMessage(ReversedBytePair identityKey, DHState key)
            throws GeneralSecurityException {

        byte[] keys = LibP2pCrypto.encodeKey(identityKey.getFirst()).toByteArray();

        byte[] signedPayload = LibP2pCrypto.sign(identityKey.getSecond(),
                signedKeyPayload(key));

        HandshakePayload message = HandshakePayload.
                newBuilder().
                setIdentityKey(ByteString.copyFrom(keys)).
                setIdentitySig(ByteString.copyFrom(signedPayload)).
                setExtensions(HandshakeExtensions.newBuilder().addStreamMuxers("/mplex/6.7.0").build()
                ).build();

        return message.toByteArray();
    }

    /**
     * Writes the high byte, then the low byte: 300 gives 0x01, 0x2C, and bits above 16 are
     * dropped. The buffer's position is left at its end, so callers read it through array().
     */
    public static ByteBuffer encodeLength(int length) {
        return ByteBuffer.allocate(2).order(ByteOrder.BIG_ENDIAN).
                put((byte) (length >>> 8)).
                put((byte) length);
    }

    public static HandshakeSession createInitiator(PeerId remotePeerId, ReversedBytePair key)
            throws InvalidKeyException, NoSuchAlgorithmException {
        return createHandshake(remotePeerId, key, HandshakeState.INITIATOR);
    }

    public static byte[] writeMessage(HandshakeState state, byte[] buf) throws InvalidKeyException, ShortBufferException {
        int dhLen = state.getLocalKeyPair().getPublicKeyLength();
        // The buffer is sized from dhLen plus the payload. For example, dhLen 32 and a 10-byte
        // payload give (32+16)*2+10 = 106 bytes. The result is trimmed to the size
        // state.writeMessage reports.
        int msgLen = (dhLen + 16) * 2 + buf.length;
        byte[] message = new byte[msgLen];
        int size = state.writeMessage(message, 0, buf, 0, buf.length);
        return Arrays.copyOfRange(message, 0, size);
    }

    /**
     * Role INITIATOR is used by createInitiator and RESPONDER by createResponder. The local key
     * pair is created and attached before state.start() is called.
     */
    private static HandshakeSession createHandshake(PeerId remotePeerId, ReversedBytePair key, int role)
            throws InvalidKeyException, NoSuchAlgorithmException {

        // HandshakeState picks its pattern, curve, cipher and hash from this name.
        String protocolName = "Noise_XX_25519_" + "ChaChaPoly" + "_" + "SHA256";
        DHState localDHState = Noise.createDH("25519");
        localDHState.generateKeyPair();

        HandshakeState state = new HandshakeState(protocolName, role);
        state.getLocalKeyPair().copyFrom(localDHState);
        state.start();

        // localDHState is kept as well as copied into the state, because buildIdentityMessage
        // signs its public key.
        return new HandshakeSession(remotePeerId, localDHState, state, key);
    }

    /**
     * Checks that the remote signed its Noise static key with the libp2p key it sent, and throws
     * if the check fails. An absent extension or an empty muxer list gives multiplexed false. A
     * list containing "/mplex/6.7.0" gives true, and any other non-empty list throws. The PeerId
     * comes from the decoded key.
     */
    public static RemoteIdentity parseIdentity(DHState remoteKey, byte[] msgBuf) throws Exception {

        HandshakePayload msg = HandshakePayload.parseFrom(msgBuf);
        ExtensionInfo extInfo = LibP2pCrypto.decodeKey(msg.
                getIdentityKey().toByteArray());
        byte[] signature = msg.getIdentitySig().toByteArray();

        if (!extInfo.verify(signedKeyPayload(remoteKey),
                signature)) {
            throw new Exception("Invalid identity signature, abort");
        }

        boolean multiplex = false;
        if (msg.hasExtensions()) {
            HandshakeExtensions extension = msg.getExtensions();
            Objects.requireNonNull(extension);

            List<String> mplexList = extension.getStreamMuxersList();

            if (!mplexList.isEmpty()) {
                if (!mplexList.contains("/mplex/6.7.0")) {
                    throw new Exception("Mplex protocol not supported, abort");
                }
                multiplex = true;
            }
        }
        return new RemoteIdentity(LibP2pCrypto.toPeerId(extInfo), multiplex);
    }

    private static RemoteIdentity readIdentity(HandshakeState state, byte[] buf) throws Exception {
        DHState remoteKey = state.getRemotePublicKey();

        // Returns null, not an identity, when remoteKey.hasPublicKey() is false.
        if (remoteKey.hasPublicKey()) {
            return parseIdentity(remoteKey, buf);
        }
        return null;

    }

    public static HandshakeSession createResponder(PeerId remotePeerId, ReversedBytePair key)
            throws InvalidKeyException, NoSuchAlgorithmException {

        return createHandshake(remotePeerId, key, HandshakeState.RESPONDER);
    }

    /**
     * Payload is the ASCII prefix followed by key.getPublicKeyLength() key bytes written at offset
     * prefix.length.
     * For example, a 24-byte prefix and a 32-byte key give 56 bytes.
     */
    public static byte[] signedKeyPayload(DHState key) {
        byte[] prefix = "noise-libp2p-static-key:".getBytes();
        byte[] payload = new byte[prefix.length + key.getPublicKeyLength()];
        System.arraycopy(prefix, 0, payload, 0, prefix.length);
        key.getPublicKey(payload, prefix.length);
        return payload;
    }

    /**
     * Result of reading a peer's identity payload: the PeerId derived from its key, and whether it
     * advertised mplex.
     */
    public static class RemoteIdentity {
        private final PeerId peerId;

        private final boolean multiplexed;

        public RemoteIdentity(PeerId peerId, boolean multiplexed) {
            this.peerId = peerId;
            this.multiplexed = multiplexed;
        }

        public PeerId getPeerId() {
            return peerId;
        }

        public boolean getMultiplexed() {
            return multiplexed;
        }
    }

    /**
     * Wraps one HandshakeState for one connection. It also keeps the expected remote PeerId, the
     * local Noise key and the libp2p identity key pair that signs that key.
     */
    public static class HandshakeSession {

        private final PeerId remotePeerId;

        private final HandshakeState state;

        private final DHState localKey;

        private final ReversedBytePair identityKey;

        /**
         * Set on the first write, so the identity payload is sent at most once per session.
         */
        private final AtomicBoolean sentIdentity = new AtomicBoolean(false);

        public HandshakeSession(PeerId remotePeerId, DHState localKey, HandshakeState state, ReversedBytePair identityKey) {
            this.remotePeerId = remotePeerId;
            this.state = state;
            this.localKey = localKey;

            this.identityKey = identityKey;
        }

        public HandshakeState getState() {
            return state;
        }


        /**
         * Writes a message with an empty payload. For the XX initiator this opening message
         * carries only the ephemeral key.
         */
        public byte[] createFirstMessage() throws InvalidKeyException, ShortBufferException {
            return NoiseCodec.writeMessage(getState(), new byte[0]);
        }

        public DHState getLocalKey() {
            return localKey;
        }

        /**
         * Steps the state through read, write and split in that order within one call, checking
         * getAction before each. One call can therefore consume a message, produce the reply and
         * finish. nextMsg and the cipher pair stay null when their step does not apply. multiplex
         * is true only if this call read a remote identity that advertised mplex.
         */
        public HandshakeOutput processMessage(byte[] message)
                throws Exception {

            boolean multiplex = false;

            if (getState().getAction() == HandshakeState.READ_MESSAGE) {
                byte[] decMsg = readMessage(getState(), message);
                RemoteIdentity remoteIdentity =
                        NoiseCodec.readHandshakeMessage(getState(), decMsg);
                if (remoteIdentity != null) {
                    multiplex = remoteIdentity.getMultiplexed();
                    // A signed key that maps to a PeerId other than the one this session was
                    // created for aborts the handshake.
                    if (!Objects.equals(this.remotePeerId, remoteIdentity.getPeerId())) {
                        throw new Exception("InvalidRemotePubKey");
                    }
                }
            }

            byte[] nextMsg = null;
            if (getState().getAction() == HandshakeState.WRITE_MESSAGE &&
                    !sentIdentity.getAndSet(true)) {
                byte[] idMessage = buildIdentityMessage(identityKey, getLocalKey());

                nextMsg = writeMessage(getState(), idMessage);
            }

            CipherStatePair cipherPair = null;
            // Once both sides have sent their messages, the state asks to SPLIT. split yields the
            // two transport cipher states, which CipherStateAdapter.pair wraps.
            if (getState().getAction() == HandshakeState.SPLIT) {
                cipherPair = CipherStateAdapter.pair(getState().split());
            }

            return new HandshakeOutput(
                    cipherPair, nextMsg, multiplex);
        }
    }

    /**
     * Result of processMessage. cipherStates is null until the handshake has split, and payload is
     * null when there is nothing to send.
     */
    public static class HandshakeOutput {

        private final CipherStatePair cipherStates;

        private final byte[] payload;

        private final boolean multiplexed;

        public HandshakeOutput(CipherStatePair cipherStates, byte[] payload, boolean multiplexed) {
            this.cipherStates = cipherStates;
            this.payload = payload;
            this.multiplexed = multiplexed;
        }

        public CipherStatePair getCipherStates() {
            return cipherStates;
        }

        public byte[] getPayload() {
            return payload;
        }

        public boolean getMultiplexed() {
            return multiplexed;
        }

    }

    /**
     * The output buffer is as long as the input and is trimmed to the size state.readMessage
     * reports.
     */
    public static byte[] readMessage(HandshakeState state, byte[] msgBuf) throws BadPaddingException, ShortBufferException {
        byte[] msg = new byte[msgBuf.length];
        int size = state.readMessage(msgBuf, 0, msgBuf.length, msg, 0);
        return Arrays.copyOf(msg, size);
    }
}
