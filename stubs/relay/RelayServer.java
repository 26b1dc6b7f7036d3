// Stand-in: a libp2p circuit relay v2 server, which can't be had here (see README, "Stand-ins").
package relay;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.ByteArrayOutputStream;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import channel.ChannelEndpoint;
import channel.ChannelSession;
import channel.ConnectionConfig;
import channel.Stream;

import circuit.HopMessage;
import circuit.Limit;
import circuit.PeerInfoMessage;
import circuit.ReservationInfo;
import circuit.Status;
import circuit.StopMessage;

import identify.IdentifyMessage;

import multiaddr.Multiaddr;
import multiaddr.PeerId;

import tls.TlsIdentity;

import utils.ByteUtils;

/**
 * A small circuit relay v2 server on one ChannelEndpoint: answers identify, keeps hop
 * reservations, and on a hop CONNECT opens a stop stream to the reserved peer and bridges the two
 * streams. Every stream speaks multistream-select first; tokens and messages are varint-length
 * frames.
 */
public final class RelayServer implements AutoCloseable {

    private static final String MULTISTREAM = "/multistream/1.0.0";
    private static final String IDENTIFY = "/ipfs/id/1.0.0";
    private static final String HOP = "/libp2p/circuit/relay/0.2.0/hop";
    private static final String STOP = "/libp2p/circuit/relay/0.2.0/stop";
    /** How long a reservation lasts, in seconds. */
    private static final long RESERVATION_SECONDS = 3600;
    /** How long the relay waits for the reserved peer's answer on the stop stream. */
    private static final long STOP_TIMEOUT_SECONDS = 10;

    private record Reserved(ChannelSession session, long expire) {
    }

    private final ChannelEndpoint endpoint;
    private final byte[] certificate;
    private final PeerId peerId;
    private final Multiaddr multiaddr;
    private final Limit limit;
    private final Map<PeerId, Reserved> reservations = new ConcurrentHashMap<>();

    /**
     * Starts a relay on bind; limit (or null for none) is applied to every relayed connection and
     * told to the peers in RESERVE and CONNECT answers.
     */
    public RelayServer(InetSocketAddress bind, Limit limit) throws SocketException {
        this.limit = limit;
        TlsIdentity identity = TlsIdentity.generate();
        certificate = identity.getCertificate();
        peerId = identity.getPeerId();
        endpoint = new ChannelEndpoint(new DatagramSocket(bind), certificate);
        multiaddr = Multiaddr.fromSocketAddress(ConnectionConfig.DIRECT, peerId,
                endpoint.getLocalAddress());
        endpoint.accept(stream -> new Negotiation(stream),
                remote -> TlsIdentity.peerIdOf(remote) != null, session -> { });
    }

    public Multiaddr getMultiaddr() {
        return multiaddr;
    }

    public PeerId getPeerId() {
        return peerId;
    }

    @Override
    public void close() {
        endpoint.close();
    }

    /**
     * Runs a relay until killed, e.g. {@code relay.RelayServer 127.0.0.1 4001}; prints its
     * multiaddr.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: relay.RelayServer <address> <port>");
            System.exit(2);
        }
        RelayServer relay = new RelayServer(
                new InetSocketAddress(args[0], Integer.parseInt(args[1])), null);
        System.out.println(relay.getMultiaddr());
        new CountDownLatch(1).await();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    private static String token(byte[] frame) {
        String text = new String(frame, StandardCharsets.UTF_8);
        return text.endsWith("\n") ? text.substring(0, text.length() - 1) : text;
    }

    /**
     * One stream's reader. Until it is bridged it cuts what arrives into frames for frame();
     * once bridged, every byte and the half-close go on to the other stream as they come.
     */
    private abstract class Pipe implements Consumer<Stream.Data> {
        volatile Stream stream;
        private byte[] pending = new byte[0];
        private boolean cutting = true;
        private boolean fin;
        private Pipe target;
        private long left = Long.MAX_VALUE;
        private boolean ended;

        /**
         * Handles one frame; false stops the cutting, and what follows waits for bridge.
         */
        abstract boolean frame(byte[] frame);

        /**
         * The other side half-closed the stream before the cutting stopped.
         */
        void finished() {
        }

        @Override
        public synchronized void accept(Stream.Data data) {
            if (target != null) {
                forward(data.bytes(), data.fin());
                return;
            }
            pending = concat(pending, data.bytes());
            fin |= data.fin();
            byte[] frame;
            while (cutting && (frame = nextFrame()) != null) {
                cutting = frame(frame);
            }
            if (cutting && data.fin()) {
                finished();
            }
        }

        private byte[] nextFrame() {
            ByteBuffer buffer = ByteBuffer.wrap(pending);
            int length;
            try {
                length = ByteUtils.readPlainLength(buffer);
            } catch (IllegalStateException truncated) {
                return null;
            }
            if (length > buffer.remaining()) {
                return null;
            }
            byte[] frame = Arrays.copyOfRange(pending, buffer.position(), buffer.position() + length);
            pending = Arrays.copyOfRange(pending, buffer.position() + length, pending.length);
            return frame;
        }

        /**
         * From now on this stream's bytes go to target's stream, starting with those held back.
         */
        synchronized void bridge(Pipe target) {
            this.target = target;
            if (limit != null && limit.hasData()) {
                left = limit.getData();
            }
            forward(pending, fin);
            pending = null;
        }

        private void forward(byte[] bytes, boolean fin) {
            if (ended) {
                return;
            }
            if (bytes.length > left) {
                left = -1; // and ended soon: end() takes both pipes' locks, so not under this one
                CompletableFuture.runAsync(this::end);
                return;
            }
            left -= bytes.length;
            if (bytes.length > 0) {
                target.stream.write(bytes);
            }
            if (fin) {
                target.stream.close();
            }
        }

        /**
         * Ends the relayed connection at its limit: both peers get a half-close, and nothing more
         * is forwarded either way.
         */
        void end() {
            synchronized (this) {
                if (ended) {
                    return;
                }
                ended = true;
            }
            stream.close();
            target.end();
        }
    }

    /**
     * A stream a peer opened: multistream-select, then identify or hop.
     */
    private final class Negotiation extends Pipe {
        private String protocol;

        Negotiation(Stream stream) {
            this.stream = stream;
        }

        @Override
        boolean frame(byte[] frame) {
            if (protocol == null) {
                String token = token(frame);
                if (token.equals(MULTISTREAM)) {
                    stream.write(ByteUtils.encodeStrings(MULTISTREAM));
                } else if (token.equals(IDENTIFY)) {
                    stream.write(concat(ByteUtils.encodeStrings(IDENTIFY),
                            ByteUtils.encodeMessage(identify())));
                    stream.close();
                    return false;
                } else if (token.equals(HOP)) {
                    protocol = HOP;
                    stream.write(ByteUtils.encodeStrings(HOP));
                } else {
                    stream.write(ByteUtils.encodeStrings("na"));
                }
                return true;
            }
            HopMessage request;
            try {
                request = HopMessage.parseFrom(frame);
            } catch (InvalidProtocolBufferException exception) {
                return answer(Status.MALFORMED_MESSAGE);
            }
            if (request.getType() == HopMessage.Type.RESERVE) {
                reserve();
                return true;
            }
            if (request.getType() == HopMessage.Type.CONNECT) {
                return connect(request);
            }
            return answer(Status.UNEXPECTED_MESSAGE);
        }

        private IdentifyMessage identify() {
            ChannelSession session = stream.getConnection();
            // The identify answer puts the relay's certificate bytes in the public key field,
            // whereas a libp2p identify message carries the peer's protobuf-encoded public key
            // there.
            return IdentifyMessage.newBuilder()
                    .setProtocolVersion("ipfs/0.1.0")
                    .setAgentVersion("p2p-stack relay stand-in")
                    .setPublicKey(ByteString.copyFrom(certificate))
                    .addListenAddrs(ByteString.copyFrom(multiaddr.toBytes()))
                    .setObservedAddr(ByteString.copyFrom(Multiaddr.fromSocketAddress(
                            ConnectionConfig.DIRECT, null, session.getRemoteAddress()).toBytes()))
                    .addProtocols(IDENTIFY)
                    .addProtocols(HOP)
                    .build();
        }

        private void reserve() {
            ChannelSession session = stream.getConnection();
            PeerId peer = TlsIdentity.peerIdOf(session.getRemoteCertificate());
            long expire = System.currentTimeMillis() / 1000 + RESERVATION_SECONDS;
            Reserved reserved = new Reserved(session, expire);
            reservations.put(peer, reserved);
            session.onClose(() -> reservations.remove(peer, reserved));
            // This stub grants every RESERVE and sends no reservation voucher, whereas a circuit
            // relay v2 server includes a voucher it has signed and can refuse a reservation with
            // RESERVATION_REFUSED.
            HopMessage.Builder answer = HopMessage.newBuilder()
                    .setType(HopMessage.Type.STATUS)
                    .setStatus(Status.OK)
                    .setReservation(ReservationInfo.newBuilder().setExpire(expire)
                            .addAddrs(ByteString.copyFrom(multiaddr.toBytes())));
            if (limit != null) {
                answer.setLimit(limit);
            }
            stream.write(ByteUtils.encodeMessage(answer.build()));
        }

        /**
         * Asks the reserved peer over a stop stream; the answer to the caller waits for its reply.
         */
        private boolean connect(HopMessage request) {
            if (!request.hasPeer() || !request.getPeer().hasId()) {
                return answer(Status.MALFORMED_MESSAGE);
            }
            Reserved reserved = reservations.get(
                    PeerId.fromBytes(request.getPeer().getId().toByteArray()));
            if (reserved == null || !reserved.session().isConnected()
                    || reserved.expire() < System.currentTimeMillis() / 1000) {
                return answer(Status.NO_RESERVATION);
            }
            PeerId caller = TlsIdentity.peerIdOf(stream.getConnection().getRemoteCertificate());
            StopMessage.Builder connect = StopMessage.newBuilder()
                    .setType(StopMessage.Type.CONNECT)
                    .setPeer(PeerInfoMessage.newBuilder().setId(ByteString.copyFrom(caller.toBytes())));
            if (limit != null) {
                connect.setLimit(limit);
            }
            Stop stop = new Stop();
            stop.stream = reserved.session().createStream(stop);
            stop.stream.write(concat(ByteUtils.encodeStrings(MULTISTREAM, STOP),
                    ByteUtils.encodeMessage(connect.build())));
            stop.accepted.orTimeout(STOP_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .whenCompleteAsync((accepted, failure) -> connected(stop, accepted == Boolean.TRUE));
            return false;
        }

        private void connected(Stop stop, boolean accepted) {
            if (!accepted) {
                stop.stream.close();
                answer(Status.CONNECTION_FAILED);
                return;
            }
            HopMessage.Builder ok = HopMessage.newBuilder()
                    .setType(HopMessage.Type.STATUS)
                    .setStatus(Status.OK);
            if (limit != null) {
                ok.setLimit(limit);
            }
            stream.write(ByteUtils.encodeMessage(ok.build()));
            bridge(stop);
            stop.bridge(this);
            if (limit != null && limit.hasDuration()) {
                CompletableFuture.delayedExecutor(limit.getDuration(), TimeUnit.SECONDS)
                        .execute(this::end);
            }
        }

        /**
         * Answers a hop request with a failure status and ends the hop stream.
         */
        private boolean answer(Status status) {
            stream.write(ByteUtils.encodeMessage(HopMessage.newBuilder()
                    .setType(HopMessage.Type.STATUS).setStatus(status).build()));
            stream.close();
            return false;
        }
    }

    /**
     * The stop stream the relay opened to a reserved peer: its two echoed tokens, then its
     * StopMessage STATUS, which completes accepted.
     */
    private final class Stop extends Pipe {
        final CompletableFuture<Boolean> accepted = new CompletableFuture<>();
        private int tokens;

        @Override
        boolean frame(byte[] frame) {
            if (tokens < 2) {
                String expected = tokens++ == 0 ? MULTISTREAM : STOP;
                if (token(frame).equals(expected)) {
                    return true;
                }
                accepted.complete(false);
                return false;
            }
            try {
                StopMessage answer = StopMessage.parseFrom(frame);
                accepted.complete(answer.getType() == StopMessage.Type.STATUS
                        && answer.getStatus() == Status.OK);
            } catch (InvalidProtocolBufferException exception) {
                accepted.complete(false);
            }
            return false;
        }

        @Override
        void finished() {
            accepted.complete(false);
        }
    }
}
