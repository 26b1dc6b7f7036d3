/*
 * Contract for one connection to a remote peer: ids, addresses, configuration and lifecycle.
 * newStream asynchronously opens a stream served by the given protocol handler.
 */
package net.p2p;

import java.net.InetSocketAddress;
import java.util.concurrent.CompletableFuture;

import channel.ConnectionConfig;
import multiaddr.Multiaddr;
import multiaddr.PeerId;

public interface Connection {

    int getId();

    void close();

    boolean isConnected();

    void setTimeout(int timeout) throws Exception;

    InetSocketAddress getRemoteAddress();

    Multiaddr getRemoteMultiaddr();

    PeerId getPeerId();

    CompletableFuture<StreamSession> newStream(ProtocolHandler protocol);

    ConnectionConfig getConfig();

}
