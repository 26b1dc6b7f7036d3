/*
 * Converts between raw Ed25519 keys, the key protobuf and peer ids, and signs data. encodeKey
 * wraps raw public-key bytes as an Ed25519 PublicKey message. decodeKey parses such a message back
 * and rejects every other key type. toPeerId turns a decoded key into its peer id.
 */
package crypto;

import com.google.protobuf.ByteString;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;

import java.security.GeneralSecurityException;

import multiaddr.PeerId;
import multiaddr.PeerKey;

/**
 * libp2p Ed25519 identity keys (peer-ids spec): the key protobuf, signatures and peer ids.
 */
public final class LibP2pCrypto {

    public static PublicKey encodeKey(byte[] publicKey) {
        return PublicKey.newBuilder().setType(KeyType.Ed25519).
                setData(ByteString.copyFrom(publicKey)).build();
    }

    /**
     * Signs with the raw Ed25519 private key (its first 32 bytes).
     */
    public static byte[] sign(byte[] privateKey, byte[] data) {
        Ed25519Signer signer = new Ed25519Signer();
        // Ed25519 signing is deterministic, so the same key and data always give the same 64-byte
        // signature.
        signer.init(true, new Ed25519PrivateKeyParameters(privateKey, 0));
        signer.update(data, 0, data.length);
        return signer.generateSignature();
    }

    public static ExtensionInfo decodeKey(byte[] encoded) throws GeneralSecurityException {
        PublicKey key = PeerKey.parsePublicKey(encoded);
        // Only Ed25519 passes. The parsed key is then handed on unchanged inside an ExtensionInfo.
        if (key.getType() != KeyType.Ed25519) {
            throw new GeneralSecurityException("Unsupported key type " + key.getType());
        }
        return new ExtensionInfo(key);
    }

    /**
     * The identity multihash (code 0x00, length, bytes) of the encoded key, which for an Ed25519
     * key is 36 bytes, under the 42 that allow it.
     */
    public static PeerId toPeerId(ExtensionInfo key) {
        byte[] encoded = key.getKey().toByteArray();
        // Example: a 36-byte encoded key gives a 38-byte array. Byte 0 stays 0, which is the
        // identity code; byte 1 is 36; bytes 2 to 37 are the key.
        byte[] bytes = new byte[encoded.length + 2];
        // A single length byte is a correct varint only while the encoded key is shorter than 128
        // bytes, which an Ed25519 key always is.
        bytes[1] = (byte) encoded.length;
        System.arraycopy(encoded, 0, bytes, 2, encoded.length);
        return PeerId.fromBytes(bytes);
    }
}
