package net.p2p;

import multiaddr.ContentId;
import multiaddr.PeerKey;
import protocol.ProtocolContext;

public interface ConnectionHandler {
    void handle(Connection connection, ProtocolContext protocolContext) throws Exception;

    PeerKey resolve(Cancellable cancellable, ContentId cid) throws Exception;

    void close();
}
