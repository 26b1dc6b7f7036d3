/*
 * Answers an identify request. start writes the protocol token, then one identify message built
 * from this node's TlsIdentity, its listen addresses and the remote's address. processFrame
 * refuses every frame the peer sends, so a peer that keeps talking fails the stream.
 */
package host;

import java.net.ProtocolException;
import java.nio.ByteBuffer;
import java.util.Set;

import identify.IdentifyMessage;
import net.p2p.ProtocolCodec;
import net.p2p.StreamSession;
import tls.TlsIdentity;
import utils.ByteUtils;

/**
 * libp2p identify, the answering side: this node's identify message, then the stream is
 * half-closed. The protocols named are the built-in ones.
 */
public class IdentifyProtocol implements ProtocolCodec {

    /**
     * Advertised exactly as written; the list is not computed from anything at run time.
     */
    private static final Set<String> PROTOCOLS = Set.of("/plaintext/2.0.0", "/ipfs/id/1.0.0",
            "/ipfs/ping/1.0.0", "/tls/1.0.0", "/ipfs/kad/1.0.0");

    private final Libp2pConfig libp2pConfig;

    public IdentifyProtocol(Libp2pConfig libp2pConfig) {
        this.libp2pConfig = libp2pConfig;
    }

    @Override
    public void processFrame(StreamSession connection, ByteBuffer buffer) throws Exception {
        throw new ProtocolException("identify takes no frames");
    }

    @Override
    public void start(StreamSession connection) {
        TlsIdentity identity = libp2pConfig.getIdentity();
        IdentifyMessage identify = identity.createIdentifyMessage(PROTOCOLS,
                identity.getAddresses(), connection.getConnection().getRemoteMultiaddr());
        connection.write(ByteUtils.encodeStrings(getProtocolId()));
        connection.write(ByteUtils.encodeMessage(identify)).thenApply(StreamSession::read);
    }

    @Override
    public String getProtocolId() {
        return "/ipfs/id/1.0.0";
    }
}
