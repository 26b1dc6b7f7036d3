/*
 * Echoes ping payloads. start writes the protocol token; after that, each incoming frame's bytes
 * are copied and written back as one frame.
 */
package host;

import java.nio.ByteBuffer;

import net.p2p.ProtocolCodec;
import net.p2p.StreamSession;
import utils.ByteUtils;

/**
 * libp2p ping: every frame that comes in goes back as it is.
 */
public class PingProtocol implements ProtocolCodec {

    /**
     * Ping needs nothing of the node's configuration.
     */
    public PingProtocol(Libp2pConfig libp2pConfig) {
    }

    @Override
    public void processFrame(StreamSession connection, ByteBuffer buffer) {
        // Copying consumes the buffer, so the payload is exactly the bytes that remained. An empty
        // frame is echoed as an empty frame.
        byte[] payload = new byte[buffer.remaining()];
        buffer.get(payload);
        connection.write(ByteUtils.encodeFrame(payload));
    }

    @Override
    public void start(StreamSession connection) {
        connection.write(ByteUtils.encodeStrings(getProtocolId()));
    }

    @Override
    public String getProtocolId() {
        return "/ipfs/ping/1.0.0";
    }
}
