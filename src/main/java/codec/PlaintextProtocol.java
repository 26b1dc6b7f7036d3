/*
 * Runs the plaintext exchange as a ProtocolCodec. start announces the protocol id, then sends this
 * side's peer id and public key, both taken from the local certificate of the connection under the
 * stream. processFrame checks the peer's Exchange. start requires the session to be a TlsStream;
 * any other session fails the cast.
 */
package codec;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import com.google.protobuf.ByteString;

import multiaddr.PeerId;
import multiaddr.PeerKey;
import net.p2p.ProtocolCodec;
import net.p2p.StreamSession;
import tls.TlsIdentity;
import tls.TlsStream;
import utils.ByteUtils;

/**
 * libp2p plaintext/2.0.0: each side sends an Exchange with its peer id and public key. The key
 * sent is the one this side's connection was made with; a received Exchange whose id is not its
 * key's peer id fails, otherwise that peer id is kept on the stream as "REMOTE_PEER".
 */
public class PlaintextProtocol implements ProtocolCodec {

    @Override
    public void processFrame(StreamSession connection, ByteBuffer buffer) throws Exception {
        // The key decides identity: the peer id is recomputed from the sent key, and the claimed
        // id must match it byte for byte.
        Exchange exchange = Exchange.parseFrom(buffer);
        PeerId remote = TlsIdentity.peerIdOf(exchange.getPubkey().toByteArray());
        // A key that yields no peer id is refused in the same way as a mismatched id, so no
        // attribute is set in either case.
        if (remote == null || !Arrays.equals(remote.toBytes(), exchange.getId().toByteArray())) {
            throw new GeneralSecurityException("exchange id is not the key's peer id");
        }
        connection.setAttribute("REMOTE_PEER", remote);
    }

    @Override
    public void start(StreamSession connection) {
        byte[] certificate = ((TlsStream) connection).getRawConnection().getConnection()
                .getLocalCertificate();
        Exchange exchange = Exchange.newBuilder()
                .setId(ByteString.copyFrom(TlsIdentity.peerIdOf(certificate).toBytes()))
                .setPubkey(PeerKey.parsePublicKey(certificate))
                .build();
        // The protocol token is written before the Exchange, so the peer sees the id before the
        // key message.
        connection.write(ByteUtils.encodeStrings(getProtocolId()));
        connection.write(ByteUtils.encodeMessage(exchange));
    }

    @Override
    public String getProtocolId() {
        return "/plaintext/2.0.0";
    }
}
