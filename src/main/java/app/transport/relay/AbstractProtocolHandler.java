/*
 * Dials nothing itself: it answers protocol negotiation and incoming data on streams a relayed
 * peer opens toward this side, and starts hole punching once the link is secured. handleProtocol
 * stores the agreed protocol in the stream's "PROTOCOL" attribute and accepts it by echoing its
 * name, and handleMessage later reads that attribute to route the bytes. Per-stream state lives in
 * attributes: "PEER" is set by the circuit stop exchange, "NOISE" holds the responder handshake,
 * and "TRANSPORT" moves from a handshake connection to a secured one and then to a muxed one.
 * Subclasses supply the advertised addresses and the security mode that decides whether
 * host-registered protocols are served.
 */
package app.transport.relay;

import utils.ByteUtils;

import tls.TlsIdentity;
import tls.TlsStream;

import multiaddr.Multiaddr;
import multiaddr.PeerId;

import net.p2p.Host;
import net.p2p.ProtocolCodec;
import net.p2p.ProtocolHandler;
import p2p.SecurityModes;
import net.p2p.StreamSession;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import circuit.StopMessage;
import circuit.Status;

import channel.Stream;

import dcutr.DcutrHandler;

import identify.IdentifyMessage;

import logging.Logger;

import muxer.MuxedConnection;
import muxer.MuxedTransport;

import noise.CipherStatePair;
import noise.HandshakeConnection;
import noise.NoiseCodec;
import noise.SecureConnection;
import noise.SecuredConnectionFactory;

public abstract class AbstractProtocolHandler implements ProtocolHandler {
    private final static String LOG_TAG = "g";
    /**
     * Supplies the session whose protocol registry serves extra protocols in STATIC mode, and is
     * passed on to the DCUtR handler.
     */
    private final Host host;
    /**
     * Source of the local Noise key, the listen addresses and the identify message.
     */
    private final TlsIdentity keys;

    public AbstractProtocolHandler(TlsIdentity keys, Host host) {
        this.host = host;
        this.keys = keys;
    }

    /**
     * Keeps one Noise responder session per stream under "NOISE", so successive handshake messages
     * advance the same session instead of restarting it. "PEER" must already be set, normally by
     * the circuit stop message; the null check runs before the cache lookup, so it throws even
     * when a session already exists.
     */
    public NoiseCodec.HandshakeSession getNoiseState(StreamSession stream)
            throws InvalidKeyException, NoSuchAlgorithmException {
        NoiseCodec.HandshakeSession noiseState =
                (NoiseCodec.HandshakeSession) stream.getAttribute("NOISE");
        PeerId peerId = (PeerId) stream.getAttribute("PEER");
        Objects.requireNonNull(peerId);
        if (noiseState == null) {
            noiseState = NoiseCodec.createResponder(peerId, keys.getNoiseKey());
            stream.setAttribute("NOISE", noiseState);
        }
        return noiseState;
    }

    /**
     * Builds a MuxedTransport from the secured stream and its two cipher states, stores it as the
     * stream's "TRANSPORT", then blocks the calling thread for up to 5 seconds on the muxed
     * connection before starting DCUtR. The argument must be a SecureConnection or the cast
     * throws; a slow mux setup surfaces as TimeoutException, which reaches the caller.
     */
    private void initiateHolePunch(StreamSession secured)
            throws InterruptedException, ExecutionException, TimeoutException {
        SecureConnection connection = ((SecureConnection) secured);
        Objects.requireNonNull(connection);
        MuxedTransport transport = new MuxedTransport(connection.getStream(),
                connection.getSendCipher(), connection.getReceiveCipher());
        secured.setAttribute("TRANSPORT", transport);

        Logger.info(LOG_TAG, "Transport set to MuxedTransport, do hole punch initiate");

        MuxedConnection muxedConnection = MuxedConnection.create(transport).get(5, TimeUnit.SECONDS);
        DcutrHandler.initiate(muxedConnection);

    }

    public abstract Multiaddr getAddrs();

    public abstract SecurityModes.Mode getSecurityMode();


    /**
     * Routing depends on handleProtocol having stored "PROTOCOL" first; without it requireNonNull
     * throws before any dispatch.
     */
    @Override
    public void handleMessage(StreamSession stream, ByteBuffer data) throws Exception {

        String protocol = (String) stream.getAttribute("PROTOCOL");
        Logger.trace(LOG_TAG, "data streamId " + stream.getId() + " protocol " + protocol
                + " initiator " + stream.isInitiator());
        Objects.requireNonNull(protocol);
        switch (protocol) {
            case "/libp2p/dcutr": {
                // DCUtR replies are expected only on streams this side opened; they need the
                // remote peer recorded under "PEER".
                if (stream.isInitiator()) {
                    PeerId peerId = (PeerId) stream.getAttribute("PEER");
                    Objects.requireNonNull(peerId);
                    DcutrHandler.handleInboundWithPeer(keys, host, stream, peerId, data);
                } else {
                    throw new Exception("wrong initiator");
                }
                break;
            }
            case "/noise": {
                // This side is always the Noise responder here, so a Noise stream it opened is
                // rejected.
                if (stream.isInitiator()) {
                    throw new Exception("wrong initiator");
                } else {

                    NoiseCodec.HandshakeSession noiseState = getNoiseState(stream);

                    NoiseCodec.HandshakeOutput output =
                            noiseState.processMessage(data.array());

                    // A non-null payload is the handshake reply for the remote, sent with a length
                    // prefix so the remote can frame it.
                    byte[] payload = output.getPayload();
                    if (payload != null) {
                        stream.write(NoiseCodec.prefixLength(payload));
                    }
                    // Cipher states appear only once the handshake completes; from then on the
                    // stream's traffic goes through the secured factory.
                    CipherStatePair cipher = output.getCipherStates();
                    if (cipher != null) {
                        TlsStream tlsStream = (TlsStream) stream;
                        boolean skipMultiplexed = output.getMultiplexed();
                        SecuredConnectionFactory tlsTransportFactory =
                                new SecuredConnectionFactory(
                                        tlsStream.getRawConnection(),
                                        cipher.getSendState(),
                                        cipher.getReceiveState());

                        stream.setAttribute("TRANSPORT", tlsTransportFactory);
                        Logger.trace(LOG_TAG, "Transport set to SecuredTransport");
                        // When the handshake result reports multiplexing already agreed, hole
                        // punching starts at once instead of waiting for a "/mplex/6.7.0"
                        // negotiation.
                        if (skipMultiplexed) {
                            initiateHolePunch(SecureConnection.create(tlsTransportFactory));
                        }
                    }
                }
                break;
            }
            // The relay announces an incoming circuit. A message naming a peer is answered with
            // STATUS OK and the peer is remembered under "PEER" for the later Noise and DCUtR
            // steps; a message without a peer gets MALFORMED_MESSAGE. Data on a stop stream this
            // side opened is dropped.
            case "/libp2p/circuit/relay/0.2.0/stop":
                if (!stream.isInitiator()) {
                    StopMessage pbmsg = StopMessage.parseFrom(data.array());
                    Objects.requireNonNull(pbmsg);
                    if (pbmsg.hasPeer()) {
                        PeerId remote = PeerId.fromBytes(pbmsg.getPeer().getId().toByteArray());
                        StopMessage.Builder builder = StopMessage.newBuilder()
                                .setType(StopMessage.Type.STATUS);
                        builder.setStatus(Status.OK);

                        stream.setAttribute("PEER", remote);

                        // Better check here if in reservations?, else deny

                        stream.write(ByteUtils.encodeMessage(builder.build()));

                    } else {
                        StopMessage.Builder builder = StopMessage.newBuilder()
                                .setType(StopMessage.Type.STATUS);
                        builder.setStatus(Status.MALFORMED_MESSAGE);
                        stream.write(ByteUtils.encodeMessage(builder.build()));

                    }
                }
                break;
            // Only STATIC mode looks up the host's registered codecs; in any other mode every
            // unlisted protocol throws.
            default: {
                ProtocolCodec protocolCodec = null;
                if (getSecurityMode() == SecurityModes.Mode.STATIC) {
                    protocolCodec = host.getSession().getProtocol(protocol);
                }
                if (protocolCodec == null) {
                    throw new Exception("Protocol " + protocol + " not supported data " + data);
                }
                protocolCodec.start(stream);
            }
        }

    }

    /**
     * Stores the protocol before answering so handleMessage can route the data that follows; on
     * the responder side, echoing the protocol name accepts it.
     */
    @Override
    public void handleProtocol(StreamSession stream, String protocol) throws Exception {
        Logger.trace(LOG_TAG, "Protocol " + protocol + " streamId " + stream.getId()
                + " initiator " + stream.isInitiator());
        stream.setAttribute("PROTOCOL", protocol);
        switch (protocol) {
            // The remote opened DCUtR, so it is accepted by echo; on a stream this side opened,
            // the local addresses are sent to start the exchange.
            case "/libp2p/dcutr": {
                if (!stream.isInitiator()) {
                    stream.write(ByteUtils.encodeStrings("/libp2p/dcutr"));
                } else {
                    DcutrHandler.handleResponder(stream, getAddrs());
                }
                break;
            }
            case "/multistream/1.0.0": {
                if (!stream.isInitiator()) {
                    stream.write(ByteUtils.encodeStrings("/multistream/1.0.0"));
                }
                break;
            }
            // Only the responder sends identify. The set holds the built-in protocols plus, in
            // STATIC mode, every registered one, with duplicates collapsed; the acceptance echo is
            // written before the message, and a read is issued once that write completes.
            case "/ipfs/id/1.0.0": {

                if (!stream.isInitiator()) {
                    Set<String> list = new HashSet<>();
                    list.add("/libp2p/circuit/relay/0.2.0/stop");
                    list.add("/multistream/1.0.0");
                    list.add("/mplex/6.7.0");
                    list.add("/ipfs/id/1.0.0");
                    list.add("/noise");
                    list.add("/libp2p/dcutr");
                    if (getSecurityMode() == SecurityModes.Mode.STATIC) {
                        list.addAll(host.getSession().getProtocolNames());
                    }

                    IdentifyMessage identify = keys.createIdentifyMessage(list,
                            keys.getAddresses(), stream.getConnection().getRemoteMultiaddr());

                    stream.write(ByteUtils.encodeStrings("/ipfs/id/1.0.0"));
                    stream.write(ByteUtils.encodeMessage(identify)).thenApply(StreamSession::read);
                } else {
                    // On a stream this side opened, the remote's identify message is read instead.
                    stream.read();
                }
                break;
            }
            // After accepting Noise, the stream's transport becomes a handshake connection over
            // the raw TLS connection, so the following bytes are handled as handshake frames; the
            // stream must be a TlsStream.
            case "/noise": {
                if (stream.isInitiator()) {
                    throw new Exception("wrong initiator");
                } else {
                    stream.write(ByteUtils.encodeStrings("/noise"));
                    TlsStream tlsStream = (TlsStream) stream;
                    stream.setAttribute("TRANSPORT",
                            new HandshakeConnection(tlsStream.getRawConnection()));
                    Logger.trace(LOG_TAG, "Transport set to Handshake");
                }
                break;
            }
            // Accepting mplex is followed directly by hole punching, which casts this stream to
            // SecureConnection.
            case "/mplex/6.7.0": {
                if (stream.isInitiator()) {
                    throw new Exception("wrong initiator");
                } else {
                    stream.write(ByteUtils.encodeStrings("/mplex/6.7.0"));
                    initiateHolePunch(stream);
                }
                break;
            }
            case "/libp2p/circuit/relay/0.2.0/stop":
                if (stream.isInitiator()) {
                    throw new Exception("wrong initiator");
                } else {
                    stream.write(ByteUtils.encodeStrings("/libp2p/circuit/relay/0.2.0/stop"));
                }
                break;
            // An unknown protocol without a registered codec is refused with "na" on the responder
            // side; on a stream this side opened it throws instead.
            default: {

                ProtocolCodec protocolCodec = null;
                if (getSecurityMode() == SecurityModes.Mode.STATIC) {
                    protocolCodec = host.getSession().getProtocol(protocol);
                }
                if (protocolCodec != null) {
                    protocolCodec.start(stream);
                } else {
                    Logger.info(LOG_TAG, "Ignore " + protocol);
                    if (stream.isInitiator()) { // todo check this
                        Logger.info(LOG_TAG, "something wrong not " + protocol);
                        throw new Exception("wrong initiator");
                    } else {
                        stream.write(ByteUtils.encodeStrings("na"));
                    }
                }
                break;
            }
        }
    }

    /**
     * Stream termination is only logged here; nothing is closed.
     */
    @Override
    public void init(Stream stream) {
        Logger.info(LOG_TAG, "todo stream is terminated ");
    }


    /**
     * Any failure on a stream logs its message and closes that stream only, leaving the connection
     * open.
     */
    @Override
    public void onError(StreamSession stream, Throwable throwable) {
        Logger.info(LOG_TAG, throwable.getMessage());
        stream.close();

    }
}
