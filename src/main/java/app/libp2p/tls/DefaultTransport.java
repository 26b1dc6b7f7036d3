/*
 * Wraps one channel stream as a PLAIN transport. Each getSession call wraps the same stream in a
 * new TlsStream, so sessions are not cached here.
 */
package app.libp2p.tls;

import channel.Stream;
import net.p2p.StreamSession;
import net.p2p.Transport;
import tls.TlsStream;

/**
 * A stream's transport before any security: plain frames, a plain session.
 */
public class DefaultTransport implements Transport {

    private final Stream stream;

    public DefaultTransport(Stream stream) {
        this.stream = stream;
    }

    @Override
    public StreamSession getSession() {
        return new TlsStream(stream);
    }

    @Override
    public TransportType getType() {
        return TransportType.PLAIN;
    }
}
