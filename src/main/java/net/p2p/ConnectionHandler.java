/*
 * Contract for taking connections with a muxer context, dialing to get a PeerKey for a content id,
 * and closing.
 */
package net.p2p;

import multiaddr.ContentId;
import multiaddr.PeerKey;
import muxer.MuxerHandler;

public interface ConnectionHandler {
    void handle(Connection connection, MuxerHandler protocolContext) throws Exception;

    PeerKey dial(Cancellable cancellable, ContentId cid) throws Exception;

    void close();
}
