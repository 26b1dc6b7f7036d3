/*
 * Adapts noise-java cipher states to this package's CipherState by forwarding each call to the
 * wrapped state. That state stays shared, so its nonce advances with every encrypt and decrypt
 * through any adapter over it.
 */
package noise;

import javax.crypto.BadPaddingException;
import javax.crypto.ShortBufferException;

/**
 * noise.CipherState over one direction of noise-java's split() result.
 */
final class CipherStateAdapter implements CipherState {
    private final com.southernstorm.noise.protocol.CipherState state;

    CipherStateAdapter(com.southernstorm.noise.protocol.CipherState state) {
        this.state = state;
    }

    static CipherStatePair pair(com.southernstorm.noise.protocol.CipherStatePair pair) {
        return new CipherStatePair(new CipherStateAdapter(pair.getSender()),
                new CipherStateAdapter(pair.getReceiver()));
    }

    @Override
    public void setKey(byte[] key) {
        // The key is read from the start of the array, at offset 0.
        state.initializeKey(key, 0);
    }

    @Override
    public int encrypt(byte[] ad, byte[] plaintext, int plaintextOffset, byte[] ciphertext, int ciphertextOffset, int length) throws ShortBufferException {
        // Returns the number of ciphertext bytes written, including the MAC once a key is set.
        return state.encryptWithAd(ad, plaintext, plaintextOffset, ciphertext, ciphertextOffset, length);
    }

    @Override
    public int getKeyLength() {
        return state.getKeyLength();
    }

    @Override
    public CipherState withKey(byte[] key) {
        // fork makes a separate state of the same cipher with the given key and leaves this one
        // unchanged.
        return new CipherStateAdapter(state.fork(key, 0));
    }

    @Override
    public int decrypt(byte[] ad, byte[] ciphertext, int ciphertextOffset, byte[] plaintext, int length) throws BadPaddingException, ShortBufferException {
        // Plaintext is always written from offset 0 of the output array.
        return state.decryptWithAd(ad, ciphertext, ciphertextOffset, plaintext, 0, length);
    }

    @Override
    public int getMacLength() {
        return state.getMACLength();
    }

    @Override
    public void destroy() {
        state.destroy();
    }
}
