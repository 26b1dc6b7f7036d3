/*
 * Adapts a NewHope public key, decoded from an X.509 SubjectPublicKeyInfo, to the JCA PublicKey
 * interface. Decoding happens once, in the constructor. getEncoded re-encodes the stored
 * parameters, and equals and hashCode both use the raw public data, so they stay consistent with
 * each other.
 */
package crypto.keys;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.pqc.crypto.newhope.NHPublicKeyParameters;
import org.bouncycastle.pqc.crypto.util.PublicKeyFactory;
import org.bouncycastle.pqc.crypto.util.SubjectPublicKeyInfoFactory;
import org.bouncycastle.util.Arrays;

import java.io.IOException;
import java.security.Key;
import java.security.PublicKey;

public class PublicKeyWrapper implements Key, PublicKey {

    private transient NHPublicKeyParameters keyParams;

    public PublicKeyWrapper(SubjectPublicKeyInfo key) throws IOException {
        load(key);
    }


    private void load(SubjectPublicKeyInfo key) throws IOException {
        // The cast throws ClassCastException when the info holds a key for another algorithm.
        this.keyParams = (NHPublicKeyParameters) PublicKeyFactory.createKey(key);

    }

    @Override
    public boolean equals(Object o) {

        if (o == null || !(o instanceof PublicKeyWrapper)) {
            return false;
        }
        PublicKeyWrapper that = (PublicKeyWrapper) o;
        return Arrays.areEqual(this.keyParams.getPubData(), that.keyParams.getPubData());
    }

    @Override
    public final String getAlgorithm() {
        return "NH";
    }

    @Override
    public byte[] getEncoded() {
        try {
            // The encoding is rebuilt from keyParams on every call rather than cached.
            return SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(keyParams).getEncoded();
        } catch (IOException ioException) {
            return null;
        }
    }

    @Override
    public String getFormat() {
        return "X.509";
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.keyParams.getPubData());
    }

}
