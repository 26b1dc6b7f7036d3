/*
 * Checks that PrivateKeyWrapper and PublicKeyWrapper keep equality and hash codes through an
 * encode and parse round trip. A wrapper rebuilt from another's getEncoded bytes must be equal to
 * it and hash alike, while wrappers of a second key pair must differ. NewHope pairs from Bouncy
 * Castle's post-quantum package supply the keys, carried through PKCS#8 PrivateKeyInfo and X.509
 * SubjectPublicKeyInfo.
 */
package crypto.keys;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.KeyGenerationParameters;
import org.bouncycastle.pqc.crypto.newhope.NHKeyPairGenerator;
import org.bouncycastle.pqc.crypto.util.PrivateKeyInfoFactory;
import org.bouncycastle.pqc.crypto.util.SubjectPublicKeyInfoFactory;
import org.junit.Test;

import java.security.SecureRandom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class KeyWrapperTest {

    private static AsymmetricCipherKeyPair newHope() {
        NHKeyPairGenerator generator = new NHKeyPairGenerator();
        // A fresh SecureRandom gives each call a different pair, which the inequality checks at
        // the end rely on.
        generator.init(new KeyGenerationParameters(new SecureRandom(), 1024));
        return generator.generateKeyPair();
    }

    @Test
    public void encodedKeysReadBackEqualWithTheSameHash() throws Exception {
        AsymmetricCipherKeyPair pair = newHope();
        PrivateKeyWrapper privateKey = new PrivateKeyWrapper(PrivateKeyInfoFactory.createPrivateKeyInfo(pair.getPrivate()));
        PublicKeyWrapper publicKey = new PublicKeyWrapper(SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(pair.getPublic()));

        PrivateKeyWrapper privateCopy = new PrivateKeyWrapper(PrivateKeyInfo.getInstance(privateKey.getEncoded()));
        assertEquals(privateKey, privateCopy);
        assertEquals(privateKey.hashCode(), privateCopy.hashCode());
        PublicKeyWrapper publicCopy = new PublicKeyWrapper(SubjectPublicKeyInfo.getInstance(publicKey.getEncoded()));
        assertEquals(publicKey, publicCopy);
        assertEquals(publicKey.hashCode(), publicCopy.hashCode());

        AsymmetricCipherKeyPair other = newHope();
        // The second pair differs in key material, so equal wrappers above cannot come from
        // equality that ignores the key.
        assertNotEquals(privateKey, new PrivateKeyWrapper(PrivateKeyInfoFactory.createPrivateKeyInfo(other.getPrivate())));
        assertNotEquals(publicKey, new PublicKeyWrapper(SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(other.getPublic())));
    }
}
