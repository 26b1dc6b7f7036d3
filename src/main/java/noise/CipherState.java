/*
 * Contract for a cipher with associated data over byte arrays with offsets. encrypt and decrypt
 * return output lengths, and ciphertext is longer than plaintext by getMacLength bytes.
 */
package noise;

import javax.crypto.BadPaddingException;
import javax.crypto.ShortBufferException;

import com.southernstorm.noise.protocol.Destroyable;

public interface CipherState extends Destroyable {
    void setKey(byte[] key);

    int encrypt(byte[] ad, byte[] plaintext, int plaintextOffset, byte[] ciphertext, int ciphertextOffset, int length) throws ShortBufferException;

    int getKeyLength();

    CipherState withKey(byte[] key);

    int decrypt(byte[] ad, byte[] ciphertext, int ciphertextOffset, byte[] plaintext, int length) throws BadPaddingException, ShortBufferException;

    int getMacLength();
}
