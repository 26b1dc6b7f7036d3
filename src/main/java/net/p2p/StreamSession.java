/*
 * Contract for one stream: attributes, asynchronous read and write, close, id, owning connection,
 * and whether this side opened it.
 */
package net.p2p;

import java.util.concurrent.CompletableFuture;

public interface StreamSession {

    Object getAttribute(String id);

    void setAttribute(String id, Object value);


    CompletableFuture<StreamSession> write(byte[] data);

    void close();

    int getId();

    CompletableFuture<StreamSession> read();

    Connection getConnection();

    boolean isInitiator();

}
