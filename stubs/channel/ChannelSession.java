// Stand-in: part of the connection transport that the stack runs over (see README, "Stand-ins").
package channel;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * A connection between two ChannelEndpoints, made by an opening exchange in which each side
 * hands the other its certificate. It carries numbered streams; nothing is resent.
 */
public final class ChannelSession {

    private static final AtomicInteger ids = new AtomicInteger();

    private final int id = ids.incrementAndGet();
    private final ChannelEndpoint endpoint;
    private final InetSocketAddress remote;
    private final ConnectionConfig config;
    private final Function<Stream, Consumer<Stream.Data>> streamConsumers;
    private final Map<Integer, Stream> streams = new ConcurrentHashMap<>();
    private final Map<String, Object> attributes = new ConcurrentHashMap<>();
    private final AtomicInteger nextStreamId;
    private final CompletableFuture<byte[]> remoteCertificate = new CompletableFuture<>();
    private final CompletableFuture<ChannelSession> closed = new CompletableFuture<>();

    ChannelSession(ChannelEndpoint endpoint, InetSocketAddress remote, boolean dialer,
                   ConnectionConfig config, Function<Stream, Consumer<Stream.Data>> streamConsumers) {
        this.endpoint = endpoint;
        this.remote = remote;
        this.config = config;
        this.streamConsumers = streamConsumers;
        this.nextStreamId = new AtomicInteger(dialer ? 0 : 1);
    }

    CompletableFuture<byte[]> remoteCertificate() {
        return remoteCertificate;
    }

    Executor executor() {
        return endpoint.executor();
    }

    public int getId() {
        return id;
    }

    public byte[] getRemoteCertificate() {
        return remoteCertificate.getNow(null);
    }

    /**
     * The certificate this side made the connection with.
     */
    public byte[] getLocalCertificate() {
        return endpoint.getCertificate();
    }

    public InetSocketAddress getRemoteAddress() {
        return remote;
    }

    public ConnectionConfig getConfig() {
        return config;
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    /**
     * The idle timeout in seconds; the stand-in closes nothing by itself, so it is not kept.
     */
    public void setTimeout(int timeout) {
    }

    public boolean isConnected() {
        return remoteCertificate.isDone() && !closed.isDone();
    }

    /**
     * Runs the action once the connection is closed, by either side.
     */
    public void onClose(Runnable action) {
        closed.thenRun(action);
    }

    /**
     * Opens a stream of this side (even ids on the dialing side, odd ones on the other).
     */
    public Stream createStream(Consumer<Stream.Data> consumer) {
        Stream stream = new Stream(this, nextStreamId.getAndAdd(2));
        stream.setConsumer(consumer);
        streams.put(stream.getId(), stream);
        return stream;
    }

    public void close() {
        if (!closed.isDone()) {
            endpoint.send(remote, ChannelEndpoint.CLOSE, -1, new byte[0]);
            terminate();
        }
    }

    void terminate() {
        endpoint.remove(this);
        remoteCertificate.completeExceptionally(new IllegalStateException("connection closed"));
        if (closed.complete(this)) {
            for (Stream stream : streams.values()) {
                stream.deliver(new byte[0], true);
            }
            streams.clear();
        }
    }

    CompletableFuture<Stream> send(Stream stream, byte[] data, boolean fin) {
        if (closed.isDone()) {
            return CompletableFuture.failedFuture(new IllegalStateException("connection closed"));
        }
        for (int offset = 0; offset < data.length; offset += ChannelEndpoint.CHUNK) {
            int end = Math.min(data.length, offset + ChannelEndpoint.CHUNK);
            endpoint.send(remote, ChannelEndpoint.DATA, stream.getId(),
                    java.util.Arrays.copyOfRange(data, offset, end));
        }
        if (fin) {
            endpoint.send(remote, ChannelEndpoint.FIN, stream.getId(), data);
        }
        return CompletableFuture.completedFuture(stream);
    }

    /**
     * Data of a stream the other side opened makes a new stream, with its consumer from the
     * session's per-stream consumers.
     */
    void receive(int streamId, byte[] data, boolean fin) {
        Stream stream = streams.get(streamId);
        if (stream == null) {
            if (fin || (streamId % 2) == (nextStreamId.get() % 2)) {
                return;
            }
            stream = new Stream(this, streamId);
            stream.setConsumer(streamConsumers.apply(stream));
            streams.put(streamId, stream);
        }
        if (fin) {
            streams.remove(streamId);
        }
        stream.deliver(data, fin);
    }
}
