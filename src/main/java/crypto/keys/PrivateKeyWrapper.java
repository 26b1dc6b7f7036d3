/*
 * Adapts a NewHope private key, decoded from a PKCS#8 PrivateKeyInfo, to the JCA PrivateKey
 * interface. The constructor decodes the key parameters and attributes once. getEncoded rebuilds
 * the PKCS#8 structure from both, while equals and hashCode compare only the secret key data.
 */
package crypto.keys;

import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.pqc.crypto.newhope.NHPrivateKeyParameters;
import org.bouncycastle.pqc.crypto.util.PrivateKeyFactory;
import org.bouncycastle.pqc.crypto.util.PrivateKeyInfoFactory;
import org.bouncycastle.util.Arrays;

import java.io.IOException;
import java.security.Key;
import java.security.PrivateKey;

public class PrivateKeyWrapper implements Key, PrivateKey {

    private transient NHPrivateKeyParameters keyParams;
    private transient ASN1Set attributes;


    public PrivateKeyWrapper(PrivateKeyInfo key) throws IOException {
        load(key);
    }

    private void load(PrivateKeyInfo key) throws IOException {
        // Attributes are kept so getEncoded can write them back, since the key parameters alone do
        // not carry them.
        this.attributes = key.getAttributes();
        // The cast throws ClassCastException when the info holds a key for any other algorithm.
        this.keyParams = (NHPrivateKeyParameters) PrivateKeyFactory.createKey(key);

    }


    @Override
    public boolean equals(Object other) {
        if (!(other instanceof PrivateKeyWrapper)) {
            return false;
        }
        PrivateKeyWrapper that = (PrivateKeyWrapper) other;

        // Attributes are ignored here, so two keys with the same secret data but different
        // attributes are equal.
        return Arrays.areEqual(this.keyParams.getSecData(), that.keyParams.getSecData());
    }

    @Override
    public final String getAlgorithm() {
        return "NH";
    }

    @Override
    public byte[] getEncoded() {
        try {
            return PrivateKeyInfoFactory.createPrivateKeyInfo(keyParams, attributes).getEncoded();
        } catch (IOException ioException) {
            return null;
        }
    }

    @Override
    public String getFormat() {
        return "PKCS#8";
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.keyParams.getSecData());
    }


}
