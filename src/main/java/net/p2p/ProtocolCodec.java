/*
 * Contract for one protocol: a start hook per stream session, processFrame per received buffer,
 * and the protocol's id.
 */
package net.p2p;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

public interface ProtocolCodec {

    void processFrame(StreamSession connection, ByteBuffer buffer) throws Exception;

    void start(StreamSession connection) throws IOException, GeneralSecurityException;

    String getProtocolId();

}
