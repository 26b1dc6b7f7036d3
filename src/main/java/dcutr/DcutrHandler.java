/*
 * Static helpers for the HolePunch messages of dcutr, called by the stream owner in order.
 * initiate writes the multistream and protocol tokens. handleResponder sends the opening CONNECT.
 * handleInbound answers that CONNECT on the other side. handleInboundWithPeer, back on the side
 * that sent the first CONNECT, sends SYNC and opens the direct connection. Every message is built
 * by message and carries at most one observed address.
 */
package dcutr;

import java.nio.ByteBuffer;

import com.google.protobuf.ByteString;

import app.transport.relay.UpgradableConnection;
import multiaddr.Multiaddr;
import multiaddr.PeerId;
import net.p2p.DhtConfig;
import net.p2p.Host;
import net.p2p.StreamSession;
import tls.TlsIdentity;
import utils.ByteUtils;

/**
 * Direct connection upgrade through relay (/libp2p/dcutr). The relayed side starts it on a new
 * stream and sends CONNECT with its address; the dialing side answers CONNECT with its own; the
 * relayed side then sends SYNC and dials that address directly.
 */
public final class DcutrHandler {

    private DcutrHandler() {
    }

    /**
     * A null address gives a message with no observed addresses, which is how SYNC is sent.
     */
    private static byte[] message(HolePunch.Type type, Multiaddr address) {
        HolePunch.Builder builder = HolePunch.newBuilder().setType(type);
        if (address != null) {
            builder.addObsAddrs(ByteString.copyFrom(address.toBytes()));
        }
        return ByteUtils.encodeMessage(builder.build());
    }

    public static void initiate(StreamSession stream) {
        stream.write(ByteUtils.encodeStrings("/multistream/1.0.0", "/libp2p/dcutr"));
    }

    /**
     * The protocol is agreed: CONNECT with this side's observed address.
     */
    public static void handleResponder(StreamSession stream, Multiaddr addrs) {
        stream.write(message(HolePunch.Type.CONNECT, addrs));
    }

    /**
     * The dialing side answers CONNECT with the address the relay observed for it; SYNC needs no
     * answer.
     */
    public static void handleInbound(UpgradableConnection connection, StreamSession stream,
                                     ByteBuffer data) throws Exception {
        // Parses the whole backing array, ignoring position and limit. The buffer must therefore
        // hold exactly one message starting at offset 0.
        HolePunch holePunch = HolePunch.parseFrom(data.array());
        // Every other type, SYNC included, gets no reply.
        if (holePunch.getType() == HolePunch.Type.CONNECT) {
            stream.write(message(HolePunch.Type.CONNECT, connection.getObservedAddress()));
        }
    }

    /**
     * The answer to this side's CONNECT: SYNC, then a direct connection to the peer's first
     * address, whose streams go to the host's protocols.
     */
    public static void handleInboundWithPeer(TlsIdentity keys, Host host, StreamSession stream,
                                             PeerId peerId, ByteBuffer data) throws Exception {
        HolePunch holePunch = HolePunch.parseFrom(data.array());
        // A reply that is not CONNECT, or a CONNECT with no address, ends the exchange with an
        // exception before SYNC is written.
        if (holePunch.getType() != HolePunch.Type.CONNECT || holePunch.getObsAddrsCount() == 0) {
            throw new Exception("no address to punch to");
        }
        // SYNC is written before the dial starts.
        stream.write(message(HolePunch.Type.SYNC, null));
        // Only the first observed address is used. The peer id comes from the relayed stream's
        // peer, not from the message.
        Multiaddr address = Multiaddr.parseBuffer(peerId, holePunch.getObsAddrs(0).asReadOnlyByteBuffer());
        // Streams on the direct connection are handled by the host session's own handler, the same
        // one that handles its other connections.
        host.connect(host.getSession().getHandler(), address, DhtConfig.create(15, true));
    }
}
