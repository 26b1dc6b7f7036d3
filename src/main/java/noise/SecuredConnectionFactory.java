/*
 * Holds a raw stream and the send and receive ciphers from a completed handshake, and offers them
 * as a Transport of type SECURED. getSession builds a fresh SecureConnection from these three
 * values on each call.
 */
package noise;

import net.p2p.StreamSession;
import net.p2p.Transport;

import channel.Stream;

public class SecuredConnectionFactory implements Transport {

    private final Stream rawConnection;
    private final CipherState sendCipher;
    private final CipherState receiveCipher;

    public SecuredConnectionFactory(Stream rawConnection,
                                    CipherState sendCipher, CipherState receiveCipher) {
        this.rawConnection = rawConnection;
        this.sendCipher = sendCipher;
        this.receiveCipher = receiveCipher;
    }

    @Override
    public StreamSession getSession() {
        // SecureConnection.create reads the stream and both ciphers back through this factory's
        // getters.
        return SecureConnection.create(this);
    }

    @Override
    public TransportType getType() {
        return TransportType.SECURED;
    }

    public Stream getConnection() {
        return rawConnection;
    }

    public CipherState getReceiveCipher() {
        return receiveCipher;
    }

    public CipherState getSendCipher() {
        return sendCipher;
    }
}
