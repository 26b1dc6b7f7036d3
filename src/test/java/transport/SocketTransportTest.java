/*
 * Runs two SocketTransport nodes on loopback, each over its own MultiplexSession, with new
 * identities and nodes for every test. A dials B and passes a handler for its streams, and B
 * learns of the connection through inboundB. Side runs the test protocol: after the protocol token
 * it switches the stream's TRANSPORT attribute to a Noise handshake, switches again to secured
 * frames once the handshake yields ciphers, and completes secured with the first decrypted frame.
 * Other tests check peer-id trust, B's deny rule and which streams report themselves as
 * initiators.
 */
package transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.ConnectException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.junit.After;
import org.junit.Test;

import channel.ConnectionConfig;
import channel.Stream;
import host.Libp2pConfig;
import multiaddr.Multiaddr;
import multiaddr.PeerId;
import net.p2p.Connection;
import net.p2p.DhtConfig;
import net.p2p.ProtocolCodec;
import net.p2p.ProtocolHandler;
import net.p2p.StreamSession;
import net.valsarex.MultiplexSession;
import noise.CipherStatePair;
import noise.HandshakeConnection;
import noise.NoiseCodec;
import noise.SecureConnection;
import noise.SecuredConnectionFactory;
import tls.TlsIdentity;
import tls.TlsStream;
import utils.ByteUtils;

public class SocketTransportTest {

    static final int TIMEOUT = 5;
    /**
     * Instance fields, so each test gets fresh identities and a fresh inboundB.
     */
    final TlsIdentity idA = TlsIdentity.generate(), idB = TlsIdentity.generate();
    /**
     * Keeps only B's first inbound connection, since complete ignores later calls.
     */
    final CompletableFuture<Connection> inboundB = new CompletableFuture<>();
    SocketTransport nodeA, nodeB;

    static SocketTransport node(TlsIdentity identity, CompletableFuture<Connection> inbound,
                                Function<PeerId, Boolean> deny) throws Exception {
        // This session gets no value store.
        MultiplexSession session = new MultiplexSession(new Libp2pConfig(null, null, identity));
        // The node reports inbound connections to inbound, does nothing in the second callback,
        // and refuses peers for which deny returns true.
        return new TransportFactory(identity, session).createTransport(
                new DatagramSocket(0, InetAddress.getLoopbackAddress()), inbound::complete,
                connection -> { }, deny);
    }

    void start(Function<PeerId, Boolean> denyB) throws Exception {
        // B starts first, so addressB can read its listen port; A denies nobody.
        nodeB = node(idB, inboundB, denyB);
        nodeA = node(idA, new CompletableFuture<>(), peer -> false);
    }

    Multiaddr addressB(PeerId peer) {
        // Any peer id can be paired with B's real port, which the trust test uses to claim the
        // wrong one.
        return Multiaddr.fromSocketAddress(ConnectionConfig.DIRECT, peer,
                new InetSocketAddress(InetAddress.getLoopbackAddress(), nodeB.getListenPort()));
    }

    @After
    public void shutdown() {
        nodeA.shutdown();
        nodeB.shutdown();
    }

    /** One side of a stream: plain tokens, a Noise handshake, then secured frames. */
    abstract static class Side implements ProtocolCodec, ProtocolHandler {
        /**
         * Completed with the first frame that arrives after the stream is secured, or failed by
         * onError.
         */
        final CompletableFuture<byte[]> secured = new CompletableFuture<>();
        NoiseCodec.HandshakeSession noise;

        void handshake(StreamSession session, ByteBuffer data) throws Exception {
            // Once TRANSPORT is a SecuredConnectionFactory, frames arrive through a
            // SecureConnection session and are already decrypted application data.
            if (session instanceof SecureConnection) {
                secured.complete(data.array());
                return;
            }
            // Any other data is the peer's next Noise message; a reply, if there is one, is
            // written back with a two-byte length prefix.
            NoiseCodec.HandshakeOutput output = noise.processMessage(data.array());
            if (output.getPayload() != null) {
                session.write(NoiseCodec.prefixLength(output.getPayload()));
            }
            CipherStatePair cipher = output.getCipherStates();
            // Ciphers arrive when the handshake ends on this side. The factory over the raw
            // connection then replaces the handshake transport, and onSecured sends this side's
            // first secured frame.
            if (cipher != null) {
                SecuredConnectionFactory factory = new SecuredConnectionFactory(
                        ((TlsStream) session).getRawConnection(), cipher.getSendState(),
                        cipher.getReceiveState());
                session.setAttribute("TRANSPORT", factory);
                onSecured(factory.getSession());
            }
        }

        void toHandshake(StreamSession session) {
            // Must come before the first Noise message is written or read, so that those bytes go
            // through a HandshakeConnection on the raw connection.
            session.setAttribute("TRANSPORT",
                    new HandshakeConnection(((TlsStream) session).getRawConnection()));
        }

        abstract void onSecured(StreamSession session);

        public void processFrame(StreamSession session, ByteBuffer frame) throws Exception {
            // Frames and messages both go to handshake, so either delivery path feeds the same
            // Noise state.
            handshake(session, frame);
        }

        public void handleMessage(StreamSession session, ByteBuffer data) throws Exception {
            handshake(session, data);
        }

        public String getProtocolId() {
            return "/test/1";
        }

        public void init(Stream stream) {
        }

        public void onError(StreamSession session, Throwable throwable) {
            // Fails secured, so the test's get throws at once instead of waiting out the timeout.
            secured.completeExceptionally(throwable);
        }
    }

    /**
     * B opens a stream to A and sends the protocol name. Side a, as A's handler, echoes the name
     * and becomes the Noise responder expecting B. Side b, on hearing the echo, becomes the
     * initiator expecting A and sends the first message. Once secured, A sends one byte and B
     * sends 3000 bytes, whose last byte is 9 so the array is not all zeros. A then has one active
     * connection.
     */
    @Test
    public void nodesCarryTokensHandshakeAndSecuredFrames() throws Exception {
        start(peer -> false);
        byte[] large = new byte[3000];
        large[2999] = 9;
        Side a = new Side() {
            public void start(StreamSession session) {
            }

            void onSecured(StreamSession session) {
                session.write(ByteUtils.encodeFrame(new byte[]{'A'}));
            }

            public void handleProtocol(StreamSession session, String protocol) throws Exception {
                noise = NoiseCodec.createResponder(idB.getPeerId(), idA.getNoiseKey());
                session.write(ByteUtils.encodeStrings(protocol));
                toHandshake(session);
            }
        };
        Side b = new Side() {
            public void start(StreamSession session) {
            }

            void onSecured(StreamSession session) {
                // a frame of 3000 bytes comes in three datagrams
                session.write(ByteUtils.encodeFrame(large));
            }

            public void handleProtocol(StreamSession session, String protocol) throws Exception {
                noise = NoiseCodec.createInitiator(idA.getPeerId(), idB.getNoiseKey());
                toHandshake(session);
                session.write(NoiseCodec.prefixLength(noise.createFirstMessage()));
            }
        };
        Connection connection = nodeA.connect(a, addressB(idB.getPeerId()), DhtConfig.create(15, true));
        // Each end reports the other's peer id.
        assertEquals(idB.getPeerId(), connection.getPeerId());
        Connection inbound = inboundB.get(TIMEOUT, TimeUnit.SECONDS);
        assertEquals(idA.getPeerId(), inbound.getPeerId());
        inbound.newStream(b).get().write(ByteUtils.encodeStrings("/test/1"));
        assertArrayEquals(large, a.secured.get(TIMEOUT, TimeUnit.SECONDS));
        assertArrayEquals(new byte[]{'A'}, b.secured.get(TIMEOUT, TimeUnit.SECONDS));
        assertEquals(1, nodeA.getActiveConnections());
    }

    /**
     * B denies peers with B's own id. Dialing B's address with A's id as the expected peer fails
     * because B's certificate is B's. The replacement node A uses B's identity, so B's deny rule
     * refuses it.
     */
    @Test
    public void trustAndDenyRefuseConnections() throws Exception {
        start(peer -> peer.equals(idB.getPeerId()));
        // B's address under another peer id: refused by the trust check, with the DHT on or off
        assertThrows(ConnectException.class, () -> nodeA.connect(null, addressB(idA.getPeerId()),
                DhtConfig.create(15, true)));
        assertThrows(ConnectException.class, () -> nodeA.connect(null, addressB(idA.getPeerId()),
                DhtConfig.create(15, false)));
        nodeA.shutdown();
        // a node that B denies is refused before its inbound consumer hears of it
        nodeA = node(idB, new CompletableFuture<>(), peer -> false);
        assertThrows(ConnectException.class, () -> nodeA.connect(null, addressB(idB.getPeerId()),
                DhtConfig.create(15, true)));
        // inboundB is already done from the first two dials, which B accepted from A's identity,
        // so the peer it holds is A's, not B's.
        assertTrue(inboundB.isDone());
        assertFalse(inboundB.get().getPeerId().equals(idB.getPeerId()));
    }

    /**
     * The flag follows the dialer. A stream that A opens reports initiator at both ends, and a
     * stream that B opens on its inbound connection reports false at both ends. B's end is seen
     * through the start method of B's registered protocol, and A's end through A's handleProtocol.
     */
    @Test
    public void streamsOfTheDialingSideAreInitiators() throws Exception {
        start(peer -> false);
        CompletableFuture<Boolean> seenByB = new CompletableFuture<>(), seenByA = new CompletableFuture<>();
        // Registered on B's session under the test protocol id, so A's "/test/1" stream reaches
        // this Side's start.
        nodeB.getSession().registerProtocol(new Side() {
            public void start(StreamSession session) {
                seenByB.complete(session.isInitiator());
            }

            void onSecured(StreamSession session) {
            }

            public void handleProtocol(StreamSession session, String protocol) {
            }
        });
        Side a = new Side() {
            public void start(StreamSession session) {
            }

            void onSecured(StreamSession session) {
            }

            public void handleProtocol(StreamSession session, String protocol) {
                seenByA.complete(session.isInitiator());
            }
        };
        StreamSession opened = nodeA.connect(a, addressB(idB.getPeerId()), DhtConfig.create(15, true))
                .newStream(a).get();
        opened.write(ByteUtils.encodeStrings("/test/1"));
        assertTrue(opened.isInitiator() && seenByB.get(TIMEOUT, TimeUnit.SECONDS));
        // B's stream carries "/back", which only A's connection handler hears, through
        // handleProtocol.
        StreamSession back = inboundB.get(TIMEOUT, TimeUnit.SECONDS).newStream(a).get();
        back.write(ByteUtils.encodeStrings("/back"));
        assertFalse(back.isInitiator() || seenByA.get(TIMEOUT, TimeUnit.SECONDS));
    }
}
