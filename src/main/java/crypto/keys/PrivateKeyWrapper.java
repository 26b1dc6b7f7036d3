package crypto.keys;

import asn1.AlgorithmId;
import keycodec.PrivateKeyDecoder;
import keycodec.PrivateKeyEncoder;
import keydata.PrivateKeyStruct;
import pkcs.PrivateKeyInput;
import util.KeyUtils;

import java.io.IOException;
import java.security.Key;
import java.security.PrivateKey;

public class PrivateKeyWrapper implements Key, PrivateKey {

    private transient PrivateKeyStruct privateKeyStruct;
    private transient AlgorithmId algorithmId;


    public PrivateKeyWrapper(PrivateKeyInput key) throws IOException {
        load(key);
    }

    private void load(PrivateKeyInput key) throws IOException {
        this.algorithmId = key.getAlgorithmId();
        this.privateKeyStruct = (PrivateKeyStruct) PrivateKeyDecoder.decode(key);

    }


    @Override
    public boolean equals(Object other) {
        if (!(other instanceof PrivateKeyWrapper)) {
            return false;
        }
        PrivateKeyWrapper that = (PrivateKeyWrapper) other;

        return KeyUtils.sameStruct(this.privateKeyStruct.getData(), that.privateKeyStruct.getData());
    }

    @Override
    public final String getAlgorithm() {
        return "NH";
    }

    @Override
    public byte[] getEncoded() {
        try {
            return PrivateKeyEncoder.encode(privateKeyStruct, algorithmId).getEncoded();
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
        return KeyUtils.hashStruct(this.privateKeyStruct.getData());
    }


}
