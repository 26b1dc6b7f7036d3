/*
 * Runs a node on one datagram socket through a ChannelEndpoint. The constructor starts accepting,
 * filters remote certificates through deny and records the local listen address. dial and connect
 * open outgoing sessions. Every session, in either direction, is wrapped and tracked until it
 * closes, and shutdown closes them all before the endpoint.
 */
package transport;

import java.net.ConnectException;
import java.net.DatagramSocket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;

import app.libp2p.tls.PeerTrustManager;
import app.libp2p.tls.SecureConnection;
import channel.ChannelEndpoint;
import channel.ChannelSession;
import channel.ConnectionConfig;
import client.DialBuilder;
import framing.Handler;
import multiaddr.Multiaddr;
import multiaddr.MultiaddrSet;
import multiaddr.PeerId;
import net.p2p.Connection;
import net.p2p.DhtConfig;
import net.p2p.Host;
import net.p2p.ProtocolHandler;
import net.valsarex.MultiplexSession;
import tls.TlsIdentity;

/**
 * A node over one DatagramSocket, which both dials and accepts. Streams that other nodes open go
 * to the session's protocols; streams on a connection this node dials go to the dial's handler.
 */
public class SocketTransport implements Host {

    private final TransportFactory factory;
    private final DatagramSocket socket;
    private final ChannelEndpoint endpoint;
    private final Set<Connection> connections = ConcurrentHashMap.newKeySet();
    private volatile MultiaddrSet peerBook = new MultiaddrSet();

    public SocketTransport(TransportFactory factory, DatagramSocket socket,
                           Consumer<Connection> inbound, Consumer<Connection> discard,
                           Function<PeerId, Boolean> deny) {
        this.factory = factory;
        this.socket = socket;
        this.endpoint = new ChannelEndpoint(socket, factory.getCertificate());
        // Each inbound stream gets a Handler on the session's handler, looked up when the stream
        // opens. A certificate is accepted unless deny returns true for its peer id, which is null
        // for an undecodable certificate.
        endpoint.accept(stream -> new Handler(getSession().getHandler()),
                certificate -> !deny.apply(TlsIdentity.peerIdOf(certificate)),
                session -> inbound.accept(track(session, discard)));
        // Adds the endpoint's local address, as a DIRECT multiaddr with this node's peer id, to
        // the factory's addresses.
        factory.getAddresses().add(Multiaddr.fromSocketAddress(ConnectionConfig.DIRECT,
                factory.getPeerId(), endpoint.getLocalAddress()));
    }

    private Connection track(ChannelSession session, Consumer<Connection> discard) {
        Connection connection = new SecureConnection(session);
        connections.add(connection);
        // Runs once the session closes: the connection leaves the set and goes to discard.
        session.onClose(() -> {
            connections.remove(connection);
            discard.accept(connection);
        });
        return connection;
    }

    public TransportFactory getLocalIdentity() {
        return factory;
    }

    /**
     * Connects to another node; its streams go to the session's protocols.
     */
    public Connection dial(PeerId self, Multiaddr address, DhtConfig config)
            throws ConnectException {
        // The address must carry a peer id, and dialing this node's own id is refused before any
        // session is built.
        if (address.getPeerId().equals(self)) {
            throw new ConnectException("dial to self " + address);
        }
        // Unlike connect with some other handler, this routes streams on the connection to the
        // session's protocols.
        return connect(getSession().getHandler(), address, config);
    }

    @Override
    public Connection connect(ProtocolHandler handler, Multiaddr address, DhtConfig config)
            throws ConnectException {
        // The trust manager is given the peer id in the address, and a relayed address selects the
        // RELAYED mode.
        ChannelSession session = DialBuilder.builder()
                .withEndpoint(endpoint)
                .withCertificate(factory.getCertificate())
                .withPrivateKey(factory.getPrivateKey())
                .withLocalAddress(address.getSocketAddress())
                .withProtocol("libp2p")
                .withConfig(config)
                .withHandler(new PeerTrustManager(address.getPeerId()))
                .withMode(address.isRelayed() ? ConnectionConfig.RELAYED : ConnectionConfig.DIRECT)
                .build(stream -> new Handler(handler));
        // Outgoing connections have nothing to discard, but they are still tracked so shutdown
        // closes them.
        return track(session, connection -> {
        });
    }

    @Override
    public MultiplexSession getSession() {
        return factory.getSession();
    }

    @Override
    public int getListenPort() {
        return socket.getLocalPort();
    }

    @Override
    public void setPeerBook(MultiaddrSet peerBook) {
        this.peerBook = peerBook;
    }

    @Override
    public int getActiveConnections() {
        return connections.size();
    }

    @Override
    public void shutdown() {
        // A close may remove its connection from the set through the close callback. The
        // concurrent set's weakly consistent iterator allows that during the loop.
        for (Connection connection : connections) {
            connection.close();
        }
        endpoint.close();
    }
}
