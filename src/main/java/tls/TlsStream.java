/*
 * Passes a session's calls straight to a raw Stream, adding no framing or encryption. write and
 * read return this session once the stream's write or close completes.
 */
package tls;

import java.util.concurrent.CompletableFuture;

import channel.Stream;
import net.p2p.Connection;
import net.p2p.StreamSession;

/**
 * The plain session of a stream: what is written goes out as it is.
 */
public class TlsStream implements StreamSession {

    private final Stream stream;

    public TlsStream(Stream stream) {
        this.stream = stream;
    }

    public Stream getRawConnection() {
        return stream;
    }

    @Override
    public Object getAttribute(String id) {
        // Attributes live on the stream itself, shared with anything else holding it.
        return stream.getAttribute(id);
    }

    @Override
    public void setAttribute(String id, Object value) {
        stream.setAttribute(id, value);
    }

    @Override
    public CompletableFuture<StreamSession> write(byte[] data) {
        // Completes with this session when the underlying write completes, and fails if that write
        // fails.
        return stream.write(data).thenApply(written -> this);
    }

    @Override
    public void close() {
        stream.close();
    }

    @Override
    public int getId() {
        return stream.getId();
    }

    /**
     * Half-closes the stream after the last write; the answer still comes in.
     */
    @Override
    public CompletableFuture<StreamSession> read() {
        return stream.close().thenApply(closed -> this);
    }

    @Override
    public Connection getConnection() {
        // Makes a new wrapper on every call.
        return new app.libp2p.tls.SecureConnection(stream.getConnection());
    }

    @Override
    public boolean isInitiator() {
        // streams opened by the dialing side have even ids
        return getId() % 2 == 0;
    }
}
