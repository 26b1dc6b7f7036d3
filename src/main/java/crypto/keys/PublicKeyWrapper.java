package crypto.keys;

import keycodec.PublicKeyDecoder;
import keycodec.PublicKeyEncoder;
import keydata.PublicKeyStruct;
import util.KeyUtils;
import x509.PublicKeyInput;

import java.io.IOException;
import java.security.Key;
import java.security.PublicKey;

public class PublicKeyWrapper implements Key, PublicKey {

    private transient PublicKeyStruct keyInfo;

    public PublicKeyWrapper(PublicKeyInput key) throws IOException {
        load(key);
    }


    private void load(PublicKeyInput key) throws IOException {
        this.keyInfo = (PublicKeyStruct) PublicKeyDecoder.decode(key);

    }

    @Override
    public boolean equals(Object o) {

        if (o == null || !(o instanceof PublicKeyWrapper)) {
            return false;
        }
        PublicKeyWrapper that = (PublicKeyWrapper) o;
        return KeyUtils.sameKey(this.keyInfo.getData(), that.keyInfo.getData());
    }

    @Override
    public final String getAlgorithm() {
        return "NH";
    }

    @Override
    public byte[] getEncoded() {
        try {
            return PublicKeyEncoder.encode(keyInfo).getEncoded();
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
        return KeyUtils.hashKey(this.keyInfo.getData());
    }

}
