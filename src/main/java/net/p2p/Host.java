/*
 * Contract for a running node: its multiplex session, listen port, peer book and active connection
 * count. connect dials a multiaddr with a handler and a DHT config, and shutdown stops the node.
 */
package net.p2p;

import java.net.ConnectException;
import java.util.concurrent.TimeoutException;

import multiaddr.Multiaddr;
import multiaddr.MultiaddrSet;
import net.valsarex.MultiplexSession;

public interface Host {

    MultiplexSession getSession();


    int getListenPort();

    void setPeerBook(MultiaddrSet peerBook);

    int getActiveConnections();

    Connection connect(ProtocolHandler connectionHandler,
                       Multiaddr multiaddr, DhtConfig dhtConfig)
            throws InterruptedException, ConnectException, TimeoutException;


    void shutdown();
}
