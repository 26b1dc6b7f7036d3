/*
 * Exercises RelayClient and UpgradableConnection against a real RelayServer on loopback. The two
 * nodes a and b each own a TlsIdentity, a MultiplexSession, a TransportFactory and a UDP
 * SocketTransport. start must run first: it creates the relay with the given limit and both nodes,
 * and close shuts them all down after each test. For a relayed connection, b reserves at the relay
 * and a wraps its relay connection in an UpgradableConnection toward b, kept in the shared
 * upgradable field. When a's transport later receives an inbound connection from b, its callback
 * hands it to that upgradable.
 */
package app.transport.relay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.ConnectException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;

import channel.ConnectionConfig;
import channel.Stream;
import circuit.HopMessage;
import circuit.Limit;
import circuit.Status;
import host.Libp2pConfig;
import identify.Futures;
import multiaddr.Multiaddr;
import net.p2p.Connection;
import net.p2p.DhtConfig;
import net.p2p.PeerInfo;
import net.p2p.ProtocolHandler;
import net.p2p.Reservation;
import net.p2p.StreamSession;
import net.valsarex.MultiplexSession;
import p2p.SecurityModes;
import relay.RelayServer;
import tls.TlsIdentity;
import transport.SocketTransport;
import transport.TransportFactory;
import utils.ByteUtils;

public class RelayTest {

    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    /**
     * connectA sets this field, and each node's inbound callback reads it when b connects
     * directly.
     */
    final AtomicReference<UpgradableConnection> upgradable = new AtomicReference<>();
    RelayServer relay;
    Node a, b;

    /** A node as a caller makes one: identity, protocol session, transport factory, transport. */
    class Node {
        final TlsIdentity identity = TlsIdentity.generate();
        final MultiplexSession session = new MultiplexSession(new Libp2pConfig(null, null, identity));
        final TransportFactory factory = new TransportFactory(identity, session);
        final SocketTransport transport;

        Node() throws Exception {
            // Port 0 on loopback lets the system choose a free port, which getListenPort reports
            // later. The callback reads the field b, which is assigned before any connection can
            // arrive. Closed connections are ignored, and deny never refuses a peer.
            transport = factory.createTransport(new DatagramSocket(0, LOOPBACK),
                    connection -> {
                        // as RelayClient.reserve wires it: the reserved peer's direct connection
                        if (connection.getPeerId().equals(b.identity.getPeerId())) {
                            upgradable.get().upgradeConnection(connection);
                        }
                    }, connection -> { }, peer -> false);
        }

        Multiaddr address() {
            return Multiaddr.fromSocketAddress(ConnectionConfig.DIRECT, identity.getPeerId(),
                    new InetSocketAddress(LOOPBACK, transport.getListenPort()));
        }

        Connection dialRelay() throws Exception {
            return transport.dial(identity.getPeerId(), relay.getMultiaddr(), DhtConfig.create(15, true));
        }
    }

    @After
    public void close() {
        // Either node can be null when start was not called, as in parseLimitBranches, or when it
        // failed part way.
        for (Node node : new Node[]{a, b}) {
            if (node != null) {
                node.transport.shutdown();
            }
        }
        if (relay != null) {
            relay.close();
        }
    }

    void start(Limit limit) throws Exception {
        relay = new RelayServer(new InetSocketAddress(LOOPBACK, 0), limit);
        a = new Node();
        b = new Node();
    }

    /** B reserves at the relay, its connection answered as connectViaRelay's handler does. */
    Reservation reserveB(SecurityModes.Mode mode) throws Exception {
        // b connects to the relay with a handler that reports b's direct address and the chosen
        // security mode. requestReservation then makes the reservation over that same connection
        // and waits up to five seconds.
        Connection hopper = b.transport.connect(new AbstractProtocolHandler(b.factory, b.transport) {
            @Override
            public Multiaddr getAddrs() {
                return b.address();
            }

            @Override
            public SecurityModes.Mode getSecurityMode() {
                return mode;
            }
        }, relay.getMultiaddr(), DhtConfig.create(15, true));
        return RelayClient.requestReservation(b.factory, hopper, relay.getMultiaddr()).get(5, TimeUnit.SECONDS);
    }

    /** A connects to B through the relay, as reserve builds it after its checks. */
    Connection connectA(Multiaddr observed) throws Exception {
        // The relayed connection runs from a to b's peer id through the relay. The tests pass
        // either a's real address or an unused port as observed.
        upgradable.set(new UpgradableConnection(a.dialRelay(), a.factory, a.session,
                b.identity.getPeerId(), relay.getPeerId(), observed, DhtConfig.create(15, true), a.transport));
        return upgradable.get().connect();
    }

    @Test
    public void requestReservationGivesTheRelayAddressesAndLimit() throws Exception {
        // A duration limit makes the relay answer with a LIMITED reservation. With a null limit it
        // answers STATIC, as reserveB shows in the tests below.
        start(Limit.newBuilder().setDuration(120).build());
        Reservation reservation = RelayClient.requestReservation(a.factory, a.dialRelay(),
                relay.getMultiaddr()).get(5, TimeUnit.SECONDS);
        // The relay lists only its own multiaddr as the reservation address.
        assertEquals(Set.of(relay.getMultiaddr()), reservation.getAddrs());
        assertEquals(Reservation.LimitType.LIMITED, reservation.getLimitType());
    }

    @Test
    public void aRefusedReservationFailsAndClosesTheConnection() throws Exception {
        start(null);
        CompletableFuture<Connection> fromB = new CompletableFuture<>();
        // A second transport on a's factory gives b a direct target, and fromB captures the
        // connection b opens to it. The connection is then held on a's side.
        SocketTransport refusing = a.factory.createTransport(new DatagramSocket(0, LOOPBACK),
                fromB::complete, connection -> { }, peer -> false);
        // B answers the hop protocol on the connection it dials, refusing every reservation
        b.transport.connect(new ProtocolHandler() {
            public void handleProtocol(StreamSession session, String protocol) {
                // Echoing the requested protocol id accepts it in multistream-select. Every later
                // message is answered with a RESERVATION_REFUSED status.
                session.write(ByteUtils.encodeStrings(protocol));
            }

            public void handleMessage(StreamSession session, ByteBuffer data) {
                session.write(ByteUtils.encodeMessage(HopMessage.newBuilder().setType(HopMessage.Type.STATUS)
                        .setStatus(Status.RESERVATION_REFUSED).build()));
            }

            public void init(Stream stream) {
            }

            public void onError(StreamSession session, Throwable throwable) {
            }
        }, Multiaddr.fromSocketAddress(ConnectionConfig.DIRECT, a.identity.getPeerId(),
                new InetSocketAddress(LOOPBACK, refusing.getListenPort())), DhtConfig.create(15, true));
        Connection hopper = fromB.get(5, TimeUnit.SECONDS);
        // The refusal reaches the caller as the future's cause and carries the status name. The
        // connection the request used is closed afterwards.
        ExecutionException failed = assertThrows(ExecutionException.class, () -> RelayClient
                .requestReservation(a.factory, hopper, b.address()).get(5, TimeUnit.SECONDS));
        assertEquals("RESERVATION_REFUSED", failed.getCause().getMessage());
        assertFalse(hopper.isConnected());
        // refusing belongs to neither a nor b, so close would not shut it down.
        refusing.shutdown();
    }

    @Test
    public void onLoopbackTheObservedAddressIsLocal() throws Exception {
        start(null);
        // Over loopback the relay reports a local observed address, so connectViaRelay aborts.
        // reserve, given a circuit address through the relay for b, throws the same message
        // directly as ConnectException rather than through a future.
        ExecutionException failed = assertThrows(ExecutionException.class, () -> RelayClient
                .connectViaRelay(a.factory, a.transport, relay.getMultiaddr()).get(5, TimeUnit.SECONDS));
        assertEquals("Observed address is local address [abort]", failed.getCause().getMessage());
        Multiaddr circuit = Multiaddr.fromSocketAddressWithPeer(ConnectionConfig.DIRECT,
                b.identity.getPeerId(), relay.getPeerId(), relay.getMultiaddr().getSocketAddress());
        assertEquals("Observed address is local address [abort]", assertThrows(ConnectException.class,
                () -> RelayClient.reserve(a.factory, a.session, circuit, DhtConfig.defaults())).getMessage());
    }

    @Test
    public void parseLimitBranches() {
        // A message without a limit maps to STATIC. A limit that sets only duration or only data
        // leaves the other field at 0.
        Reservation.Limit none = RelayClient.parseLimit(HopMessage.getDefaultInstance());
        assertEquals(Reservation.LimitType.STATIC, none.getMode());
        Reservation.Limit duration = RelayClient.parseLimit(HopMessage.newBuilder()
                .setLimit(Limit.newBuilder().setDuration(120)).build());
        assertEquals(Reservation.LimitType.LIMITED, duration.getMode());
        assertEquals(120, duration.getDuration());
        assertEquals(0, duration.getData());
        Reservation.Limit data = RelayClient.parseLimit(HopMessage.newBuilder()
                .setLimit(Limit.newBuilder().setData(4096)).build());
        assertEquals(0, data.getDuration());
        assertEquals(4096, data.getData());
    }

    @Test
    public void relayedConnectionEndsOnTheDirectOne() throws Exception {
        start(null);
        assertEquals(Reservation.LimitType.STATIC, reserveB(SecurityModes.Mode.STATIC).getLimitType());
        // With a's real address as observed, b's direct dial reaches a, and a's inbound callback
        // upgrades the relayed connection. connect then returns a different connection whose
        // remote port is b's listen port.
        Connection direct = connectA(a.address());
        assertNotSame(upgradable.get(), direct);
        assertEquals(b.transport.getListenPort(), direct.getRemoteAddress().getPort());
        // Identify still runs through the upgradable object after the upgrade and sees b's kad
        // protocol.
        PeerInfo info = Futures.identify(a.factory.getExecutor(), upgradable.get()).get(5, TimeUnit.SECONDS);
        assertTrue(info.supportsProtocol("/ipfs/kad/1.0.0"));
    }

    @Test
    public void hopRefusalFailsAndClosesInLimitedMode() throws Exception {
        start(null);
        // b made no reservation here, so the relay refuses the hop. connect throws
        // ConnectException, and the relayed connection is left closed.
        assertThrows(ConnectException.class, () -> connectA(a.address()));
        assertFalse(upgradable.get().isConnected());
    }

    @Test
    public void staticModeKeepsTheRelayedConnectionWithoutHolePunch() throws Exception {
        start(null);
        reserveB(SecurityModes.Mode.STATIC);
        // an address nobody listens on: B's direct dial never reaches A
        Multiaddr nowhere = Multiaddr.fromSocketAddress(ConnectionConfig.DIRECT, a.identity.getPeerId(),
                new InetSocketAddress(LOOPBACK, new DatagramSocket(0, LOOPBACK).getLocalPort()));
        Connection kept = connectA(nowhere);
        // No direct connection arrives, so connect returns the upgradable connection itself.
        assertSame(upgradable.get(), kept);
        // streams now go over mplex through the relay
        PeerInfo info = Futures.identify(a.factory.getExecutor(), kept).get(5, TimeUnit.SECONDS);
        assertTrue(info.supportsProtocol("/libp2p/circuit/relay/0.2.0/stop"));
    }
}
