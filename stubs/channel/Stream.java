// Stand-in: part of the connection transport that the stack runs over (see README, "Stand-ins").
package channel;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * One bidirectional byte stream of a ChannelSession. Streams opened by the dialing side have even
 * ids, those opened by the accepting side odd ids. What arrives on it is handed, in order, to the
 * stream's consumer as Data; the last Data of a stream has fin set (the other side closed it).
 */
public final class Stream {

    public record Data(Stream stream, byte[] bytes, boolean fin) {
    }

    private final ChannelSession connection;
    private final int id;
    private final Map<String, Object> attributes = new ConcurrentHashMap<>();
    private Consumer<Data> consumer;
    private CompletableFuture<Void> delivered = CompletableFuture.completedFuture(null);

    Stream(ChannelSession connection, int id) {
        this.connection = connection;
        this.id = id;
    }

    void setConsumer(Consumer<Data> consumer) {
        this.consumer = consumer;
    }

    /**
     * Hands data to the consumer on the session's executor, one at a time and in arrival order.
     */
    synchronized void deliver(byte[] bytes, boolean fin) {
        Data data = new Data(this, bytes, fin);
        delivered = delivered.thenRunAsync(() -> consumer.accept(data), connection.executor())
                .exceptionally(throwable -> null);
    }

    public int getId() {
        return id;
    }

    public ChannelSession getConnection() {
        return connection;
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, Object value) {
        if (value == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, value);
        }
    }

    public CompletableFuture<Stream> write(byte[] data) {
        return connection.send(this, data, false);
    }

    /**
     * Half-closes the stream: this side sends no more, the other side gets fin.
     */
    public CompletableFuture<Stream> close() {
        return connection.send(this, new byte[0], true);
    }
}
