package noise;

import net.p2p.StreamSession;
import net.p2p.Transport;

import channel.Stream;

/**
 * Transport used while the handshake runs. Each getSession call builds a new TlsStream over the
 * same raw stream.
 */
public class HandshakeConnection implements Transport {

    private final Stream rawConnection;

    public HandshakeConnection(Stream rawConnection) {
        this.rawConnection = rawConnection;
    }

    @Override
    public StreamSession getSession() {
        return new tls.TlsStream(rawConnection);
    }

    @Override
    public TransportType getType() {
        return TransportType.HANDSHAKE;
    }
}
