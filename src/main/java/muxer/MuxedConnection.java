/*
 * Represents one mplex stream on a MuxedTransport. Writes and closes become mplex frames sent
 * through the transport, with a flag chosen by which side opened the stream. Attributes fall back
 * to the secured stream under it. create opens an outbound stream and reports any failure through
 * the future.
 */
package muxer;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.p2p.Connection;
import net.p2p.StreamSession;

/**
 * One mplex stream. Attributes it has not set itself are those of the secured stream under it
 * (such as the remote PEER).
 */
public class MuxedConnection implements StreamSession {

    private final MuxedTransport transport;
    private final int id;
    private final boolean initiator;
    /**
     * ConcurrentHashMap holds no null values, so setting an attribute to null throws
     * NullPointerException.
     */
    private final Map<String, Object> attributes = new ConcurrentHashMap<>();

    MuxedConnection(MuxedTransport transport, int id, boolean initiator) {
        this.transport = transport;
        this.id = id;
        this.initiator = initiator;
    }

    /**
     * Opens a new stream of this side.
     */
    public static CompletableFuture<MuxedConnection> create(MuxedTransport transport) {
        try {
            // open sends NEW_STREAM right away; a failed send becomes a failed future instead of a
            // thrown exception.
            return CompletableFuture.completedFuture(transport.open());
        } catch (Throwable throwable) {
            return CompletableFuture.failedFuture(throwable);
        }
    }

    @Override
    public Object getAttribute(String name) {
        Object value = attributes.get(name);
        return value != null ? value : transport.getStream().getAttribute(name);
    }

    @Override
    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    @Override
    public CompletableFuture<StreamSession> write(byte[] data) {
        try {
            // The opener writes MESSAGE_INITIATOR and the other side writes MESSAGE_RECEIVER; this
            // is how the far end picks the stream of the right side.
            transport.send(id, initiator ? MuxedTransport.MESSAGE_INITIATOR
                    : MuxedTransport.MESSAGE_RECEIVER, data);
            return CompletableFuture.completedFuture(this);
        } catch (Throwable throwable) {
            return CompletableFuture.failedFuture(throwable);
        }
    }

    @Override
    public void close() {
        // Sends an empty CLOSE frame with this side's flag; a failed send throws
        // IllegalStateException from send.
        transport.send(id, initiator ? MuxedTransport.CLOSE_INITIATOR
                : MuxedTransport.CLOSE_RECEIVER, new byte[0]);
    }

    @Override
    public int getId() {
        return id;
    }

    /**
     * Half-closes the stream after the last write.
     */
    @Override
    public CompletableFuture<StreamSession> read() {
        close();
        return CompletableFuture.completedFuture(this);
    }

    @Override
    public Connection getConnection() {
        // Makes a new wrapper on every call, over the secured stream's connection.
        return new app.libp2p.tls.SecureConnection(transport.getStream().getConnection());
    }

    @Override
    public boolean isInitiator() {
        return initiator;
    }
}
