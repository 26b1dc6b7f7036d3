/*
 * Holds one decoded public key and checks Ed25519 signatures against its raw bytes.
 */
package crypto;

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;

/**
 * A remote peer's Ed25519 identity key, as read from libp2p's key protobuf.
 */
public final class ExtensionInfo {

    private final PublicKey key;

    public ExtensionInfo(PublicKey key) {
        this.key = key;
    }

    public PublicKey getKey() {
        return key;
    }

    /**
     * True when signature is the key's Ed25519 signature of data.
     */
    public boolean verify(byte[] data, byte[] signature) {
        Ed25519Signer verifier = new Ed25519Signer();
        // The key's data field is read as the raw Ed25519 public key from offset 0. The key type
        // is not checked here; decodeKey does that before building an instance.
        verifier.init(false, new Ed25519PublicKeyParameters(key.getData().toByteArray(), 0));
        verifier.update(data, 0, data.length);
        return verifier.verifySignature(signature);
    }
}
