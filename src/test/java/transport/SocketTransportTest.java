package transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.ConnectException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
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

    static final byte[] SECRET = new byte[3000];

    final TlsIdentity idA = TlsIdentity.generate(), idB = TlsIdentity.generate();
    final CompletableFuture<Connection> inboundB = new CompletableFuture<>();
    final CompletableFuture<byte[]> receivedB = new CompletableFuture<>();
    SocketTransport nodeA, nodeB;

    static SocketTransport node(TlsIdentity identity, CompletableFuture<Connection> inbound,
                                Function<PeerId, Boolean> deny) throws Exception {
        MultiplexSession session = new MultiplexSession(new Libp2pConfig(null, null, identity));
        return new TransportFactory(identity, session).createTransport(
                new DatagramSocket(0, InetAddress.getLoopbackAddress()), inbound::complete,
                connection -> { }, deny);
    }

    Multiaddr addressB(PeerId peer) {
        return Multiaddr.fromSocketAddress(ConnectionConfig.DIRECT, peer,
                new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), nodeB.getListenPort()));
    }

    @After
    public void shutdown() {
        nodeA.shutdown();
        nodeB.shutdown();
    }

    /** Both sides of a stream: plain tokens, then a Noise handshake, then secured frames. */
    abstract static class Noise {
        NoiseCodec.HandshakeSession state;

        void handshake(StreamSession session, ByteBuffer data) throws Exception {
            NoiseCodec.HandshakeOutput output = state.processMessage(data.array());
            if (output.getPayload() != null) {
                session.write(NoiseCodec.prefixLength(output.getPayload()));
            }
            CipherStatePair cipher = output.getCipherStates();
            if (cipher != null) {
                SecuredConnectionFactory secured = new SecuredConnectionFactory(
                        ((TlsStream) session).getRawConnection(), cipher.getSendState(),
                        cipher.getReceiveState());
                session.setAttribute("TRANSPORT", secured);
                secured(secured.getSession());
            }
        }

        abstract void secured(StreamSession session) throws Exception;
    }

    @Test
    public void nodesCarryTokensMessagesAndSecuredFrames() throws Exception {
        Arrays.fill(SECRET, (byte) 7);
        nodeB = node(idB, inboundB, peer -> false);
        nodeA = node(idA, new CompletableFuture<>(), peer -> false);
        CompletableFuture<byte[]> receivedA = new CompletableFuture<>();
        nodeB.getPeerKeys().registerProtocol(new ProtocolCodec() {
            final Noise noise = new Noise() {
                @Override
                void secured(StreamSession session) {
                }
            };

            @Override
            public void start(StreamSession session) {
                session.write(ByteUtils.encodeStrings("/test/1"));
                session.setAttribute("TRANSPORT",
                        new HandshakeConnection(((TlsStream) session).getRawConnection()));
            }

            @Override
            public void processFrame(StreamSession session, ByteBuffer frame) throws Exception {
                if (session instanceof SecureConnection) {
                    receivedB.complete(frame.array());
                    session.write(ByteUtils.encodeMessage(com.google.protobuf.ByteString.copyFrom(SECRET).isEmpty()
                            ? null : identify.IdentifyMessage.newBuilder().setAgentVersion("B").build()));
                } else {
                    if (noise.state == null) {
                        noise.state = NoiseCodec.createResponder(idA.getPeerId(), idB.getNoiseKey());
                    }
                    noise.handshake(session, frame);
                }
            }

            @Override
            public String getProtocolId() {
                return "/test/1";
            }
        });

        Connection connection = nodeA.connect(new ProtocolHandler() {
            final Noise noise = new Noise() {
                @Override
                void secured(StreamSession session) {
                    session.write(ByteUtils.encodeStrings("/secured")).join();
                    session.write(ByteUtils.encodeMessage(com.google.protobuf.BytesValue.of(
                            com.google.protobuf.ByteString.copyFrom(SECRET))));
                }
            };

            @Override
            public void handleProtocol(StreamSession session, String protocol) throws Exception {
                if (protocol.equals("/test/1")) {
                    noise.state = NoiseCodec.createInitiator(idB.getPeerId(), idA.getNoiseKey());
                    session.setAttribute("TRANSPORT",
                            new HandshakeConnection(((TlsStream) session).getRawConnection()));
                    session.write(NoiseCodec.prefixLength(noise.state.createFirstMessage()));
                }
            }

            @Override
            public void handleMessage(StreamSession session, ByteBuffer data) throws Exception {
                if (session instanceof SecureConnection) {
                    receivedA.complete(data.array());
                } else {
                    noise.handshake(session, data);
                }
            }

            @Override
            public void init(Stream stream) {
            }

            @Override
            public void onError(StreamSession session, Throwable throwable) {
                receivedA.completeExceptionally(throwable);
            }
        }, addressB(idB.getPeerId()), DhtConfig.create(15, true));

        Connection inbound = inboundB.get(5, TimeUnit.SECONDS);
        assertEquals(idA.getPeerId(), inbound.getPeerId());
        assertEquals(idB.getPeerId(), connection.getPeerId());
        StreamSession stream = connection.newStream(null).get();
        stream.write(ByteUtils.encodeStrings("/multistream/1.0.0", "/test/1"));
        assertEquals("B", identify.IdentifyMessage.parseFrom(receivedA.get(5, TimeUnit.SECONDS)).getAgentVersion());
        assertArrayEquals(SECRET, com.google.protobuf.BytesValue.parseFrom(receivedB.get()).getValue().toByteArray());
    }
}
