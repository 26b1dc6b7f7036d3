/*
 * Runs two nodes in one process on the loopback interface. Node B listens on a UDP socket with a
 * system-chosen port. Node A dials B's multiaddr, asks the new connection for identify and prints
 * the resulting PeerInfo. Each node has its own TlsIdentity, MultiplexSession and in-memory value
 * store, and neither has a peer book. B must be listening, with its port known, before A dials.
 * Teardown closes the connection first, then A's session, then shuts B down.
 */
package example;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import channel.ConnectionConfig;
import dht.MemoryValueStore;
import host.Libp2pConfig;
import identify.Futures;
import multiaddr.Multiaddr;
import net.p2p.Connection;
import net.p2p.DhtConfig;
import net.valsarex.MultiplexSession;
import tls.TlsIdentity;
import transport.SocketTransport;
import transport.TransportFactory;

/**
 * Starts two nodes on loopback, dials one from the other through MultiplexSession.dial, prints
 * the other's identify answer and exits.
 */
public final class TwoNodes {

    public static void main(String[] args) throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();

        TlsIdentity identityB = TlsIdentity.generate();
        MultiplexSession sessionB = new MultiplexSession(
                new Libp2pConfig(new MemoryValueStore(), null, identityB));
        // Port 0 lets the system pick a free port, which getListenPort reads back below. Both
        // connection callbacks do nothing, and the last callback returns false for every peer.
        SocketTransport nodeB = new TransportFactory(identityB, sessionB).createTransport(
                new DatagramSocket(0, loopback), connection -> { }, connection -> { }, peer -> false);
        // B's dial address pairs its peer id with the loopback port it actually bound.
        Multiaddr addressB = Multiaddr.fromSocketAddress(ConnectionConfig.DIRECT,
                identityB.getPeerId(), new InetSocketAddress(loopback, nodeB.getListenPort()));

        TlsIdentity identityA = TlsIdentity.generate();
        MultiplexSession sessionA = new MultiplexSession(
                new Libp2pConfig(new MemoryValueStore(), null, identityA));
        Connection connection = sessionA.dial(addressB, DhtConfig.create(15, true));
        System.out.println("dialed " + addressB);
        // Blocks for at most five seconds. A timeout or a failed identify throws out of main, and
        // then the closing steps below never run.
        System.out.println(Futures.identify(ForkJoinPool.commonPool(), connection)
                .get(5, TimeUnit.SECONDS));

        connection.close();
        sessionA.close();
        nodeB.shutdown();
    }
}
