/*
 * Runs the /tls/1.0.0 certificate exchange on a stream session. start announces the protocol and
 * sends this node's certificate, and processFrame reads the remote's reply.
 */
package security;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import host.Libp2pConfig;
import multiaddr.PeerId;
import net.p2p.ProtocolCodec;
import net.p2p.StreamSession;
import net.valsarex.MultiplexSession;
import tls.TlsIdentity;
import utils.ByteUtils;

/**
 * The certificate exchange: this node's certificate goes out in one frame, and the frame that
 * comes back must be the remote's certificate, whose peer id is kept on the stream as
 * "REMOTE_PEER".
 */
public class TlsProtocol implements ProtocolCodec {

    private final Libp2pConfig libp2pConfig;

    /**
     * The session the protocol is registered with is not needed by the exchange.
     */
    public TlsProtocol(Libp2pConfig libp2pConfig, MultiplexSession session) {
        this.libp2pConfig = libp2pConfig;
    }

    @Override
    public void processFrame(StreamSession connection, ByteBuffer buffer) throws Exception {
        // The whole remaining buffer is taken as one certificate, so the frame must hold exactly
        // that.
        byte[] certificate = new byte[buffer.remaining()];
        buffer.get(certificate);
        PeerId remote = TlsIdentity.peerIdOf(certificate);
        if (remote == null) {
            // A certificate that peerIdOf cannot decode ends the exchange here, before any
            // attribute is set.
            throw new GeneralSecurityException("not a certificate");
        }
        connection.setAttribute("REMOTE_PEER", remote);
    }

    @Override
    public void start(StreamSession connection) {
        // The protocol id goes first so the remote selects the protocol before the certificate
        // frame arrives; neither write is awaited.
        connection.write(ByteUtils.encodeStrings(getProtocolId()));
        connection.write(ByteUtils.encodeFrame(libp2pConfig.getIdentity().getCertificate()));
    }

    @Override
    public String getProtocolId() {
        return "/tls/1.0.0";
    }
}
