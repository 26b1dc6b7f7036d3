// Stand-in: part of the connection transport that the stack runs over (see README, "Stand-ins").
package channel;

import java.io.IOException;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * One node's end of the stand-in transport: a DatagramSocket that both dials and accepts, so a
 * peer that this node dialed reaches it on the same address. A datagram is a type byte, a stream
 * id (4 bytes) and the payload; HELLO and ACK carry the sender's certificate.
 */
public final class ChannelEndpoint implements AutoCloseable {

    static final byte HELLO = 0;
    static final byte ACK = 1;
    static final byte DATA = 2;
    static final byte FIN = 3;
    static final byte CLOSE = 4;
    static final int CHUNK = 1200;

    private final DatagramSocket socket;
    private final byte[] certificate;
    private final Map<InetSocketAddress, ChannelSession> sessions = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "channel");
        thread.setDaemon(true);
        return thread;
    });
    private volatile Function<Stream, Consumer<Stream.Data>> streamConsumers;
    private volatile Predicate<byte[]> admit;
    private volatile Consumer<ChannelSession> inbound;

    public ChannelEndpoint(DatagramSocket socket, byte[] certificate) {
        this.socket = socket;
        this.certificate = certificate;
        Thread receiver = new Thread(this::receive, "channel-receive");
        receiver.setDaemon(true);
        receiver.start();
    }

    /**
     * From now on a HELLO whose certificate passes admit opens a session, which is handed to
     * inbound; its streams get their consumers from streamConsumers.
     */
    public void accept(Function<Stream, Consumer<Stream.Data>> streamConsumers,
                       Predicate<byte[]> admit, Consumer<ChannelSession> inbound) {
        this.streamConsumers = streamConsumers;
        this.admit = admit;
        this.inbound = inbound;
    }

    /**
     * Opens a session to remote and waits up to timeoutMillis for its answer; fails when there
     * is none, when the remote refuses, or when trust refuses the remote's certificate.
     */
    public ChannelSession connect(InetSocketAddress remote, ConnectionConfig config,
                                  Predicate<byte[]> trust,
                                  Function<Stream, Consumer<Stream.Data>> streamConsumers,
                                  int timeoutMillis) throws ConnectException {
        ChannelSession session = new ChannelSession(this, remote, true, config, streamConsumers);
        sessions.put(remote, session);
        send(remote, HELLO, -1, certificate);
        byte[] remoteCertificate;
        try {
            remoteCertificate = session.remoteCertificate().get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (Exception exception) {
            session.terminate();
            throw new ConnectException("no connection to " + remote);
        }
        if (!trust.test(remoteCertificate)) {
            session.close();
            throw new ConnectException("remote certificate refused " + remote);
        }
        return session;
    }

    public InetSocketAddress getLocalAddress() {
        return (InetSocketAddress) socket.getLocalSocketAddress();
    }

    byte[] getCertificate() {
        return certificate;
    }

    ExecutorService executor() {
        return executor;
    }

    void remove(ChannelSession session) {
        sessions.remove(session.getRemoteAddress(), session);
    }

    void send(InetSocketAddress to, byte type, int streamId, byte[] payload) {
        ByteBuffer buffer = ByteBuffer.allocate(5 + payload.length);
        buffer.put(type).putInt(streamId).put(payload);
        try {
            socket.send(new DatagramPacket(buffer.array(), buffer.capacity(), to));
        } catch (IOException exception) {
            // nothing is resent: a lost datagram is lost
        }
    }

    @Override
    public void close() {
        for (ChannelSession session : sessions.values()) {
            session.close();
        }
        socket.close();
        executor.shutdown();
    }

    private void receive() {
        byte[] buffer = new byte[65536];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException exception) {
                return;
            }
            ByteBuffer data = ByteBuffer.wrap(buffer, 0, packet.getLength());
            if (data.remaining() < 5) {
                continue;
            }
            byte type = data.get();
            int streamId = data.getInt();
            byte[] payload = Arrays.copyOfRange(buffer, data.position(), packet.getLength());
            InetSocketAddress from = (InetSocketAddress) packet.getSocketAddress();
            ChannelSession session = sessions.get(from);
            switch (type) {
                case HELLO:
                    hello(from, session, payload);
                    break;
                case ACK:
                    if (session != null) {
                        session.remoteCertificate().complete(payload);
                    }
                    break;
                case DATA:
                case FIN:
                    if (session != null) {
                        session.receive(streamId, payload, type == FIN);
                    }
                    break;
                case CLOSE:
                    if (session != null) {
                        session.terminate();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void hello(InetSocketAddress from, ChannelSession session, byte[] remoteCertificate) {
        if (session != null) {
            send(from, ACK, -1, certificate);
            return;
        }
        Consumer<ChannelSession> handler = inbound;
        if (handler == null || !admit.test(remoteCertificate)) {
            send(from, CLOSE, -1, new byte[0]);
            return;
        }
        ChannelSession accepted = new ChannelSession(this, from, false, ConnectionConfig.DIRECT,
                streamConsumers);
        accepted.remoteCertificate().complete(remoteCertificate);
        sessions.put(from, accepted);
        send(from, ACK, -1, certificate);
        executor.execute(() -> handler.accept(accepted));
    }
}
