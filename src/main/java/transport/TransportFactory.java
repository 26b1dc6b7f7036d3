/*
 * Bundles a node's TLS identity with what its transports share: one MultiplexSession that answers
 * inbound streams, and one daemon thread pool for blocking work. The factory is itself a
 * TlsIdentity built from the wrapped identity's noise key, and it forwards address lookups to that
 * identity. A SocketTransport made by createTransport can therefore use the factory as its
 * identity and as the source of the session and executor. Every transport made here shares the
 * same session and executor.
 */
package transport;

import java.net.DatagramSocket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Function;

import multiaddr.MultiaddrSet;
import multiaddr.PeerId;
import net.p2p.Connection;
import net.valsarex.MultiplexSession;
import tls.TlsIdentity;

/**
 * A node's identity together with what its transports share: the protocol session that answers
 * inbound streams and an executor for work that waits.
 */
public class TransportFactory extends TlsIdentity {

    private final TlsIdentity identity;
    private final MultiplexSession session;
    /**
     * The threads are daemon threads, so waiting transport work never keeps the JVM alive. The
     * cached pool starts a thread for each waiting task and reuses idle ones.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "transport");
        thread.setDaemon(true);
        return thread;
    });

    public TransportFactory(TlsIdentity identity, MultiplexSession session) {
        // The superclass state comes from the wrapped identity's noise key, so the factory and the
        // identity hold the same key.
        super(identity.getNoiseKey());
        this.identity = identity;
        this.session = session;
    }

    /**
     * The identity's own addresses, to which each transport adds the one it listens on.
     */
    @Override
    public MultiaddrSet getAddresses() {
        return identity.getAddresses();
    }

    public MultiplexSession getSession() {
        return session;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    /**
     * A node on the socket: inbound gets each connection another node opens to it, unless deny
     * answers true for that node's peer id; discard gets each connection of it that closes.
     */
    public SocketTransport createTransport(DatagramSocket socket, Consumer<Connection> inbound,
                                           Consumer<Connection> discard,
                                           Function<PeerId, Boolean> deny) {
        return new SocketTransport(this, socket, inbound, discard, deny);
    }
}
