/*
 * Contract for stream callbacks covering initialization, protocol selection, message delivery and
 * errors.
 */
package net.p2p;

import java.nio.ByteBuffer;

import app.libp2p.tls.DefaultTransport;
import channel.Stream;

public interface ProtocolHandler {

    void handleMessage(StreamSession connection, ByteBuffer data) throws Exception;


    void handleProtocol(StreamSession connection, String protocol)
            throws Exception;


    void init(Stream stream);


    default Transport getTransport(Stream stream) {
        // A transport stored under the TRANSPORT attribute wins. Otherwise a new DefaultTransport
        // is built on every call, because the fallback is never stored back on the stream.
        Transport transport = (Transport) stream.getAttribute("TRANSPORT");
        if (transport != null) {
            return transport;
        }
        return new DefaultTransport(stream);


    }

    void onError(StreamSession connection, Throwable throwable);
}
