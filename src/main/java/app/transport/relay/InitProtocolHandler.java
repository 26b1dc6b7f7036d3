/*
 * Runs the dialing side of a relayed connection: it asks the relay to CONNECT to the target, runs
 * a Noise handshake as initiator, negotiates mplex, and hands the resulting muxed transport to its
 * UpgradableConnection. While the connection is in init mode, both callbacks switch on the
 * "PROTOCOL" attribute and walk these steps in order: hop CONNECT in handleProtocol, hop STATUS
 * and the "/noise" proposal in handleMessage, Noise messages until cipher states appear, then the
 * "/mplex/6.7.0" acceptance that calls upgradeToMuxed. Once the connection's first newStream ends
 * init mode, inbound streams go to registered codecs and streams this side opened are forwarded to
 * the handler the connection stored for their id. Failures in init mode are reported back to the
 * connection so its pending connect finishes.
 */
package app.transport.relay;

import utils.ByteUtils;

import tls.TlsIdentity;
import tls.TlsStream;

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

import com.google.protobuf.ByteString;

import circuit.HopMessage;
import circuit.PeerInfoMessage;
import circuit.Status;

import channel.Stream;

import dcutr.DcutrHandler;

import logging.Logger;

import muxer.MuxedConnection;
import muxer.MuxedTransport;

import identify.IdentifyMessage;

import noise.CipherStatePair;
import noise.HandshakeConnection;
import noise.NoiseCodec;
import noise.SecureConnection;
import noise.SecuredConnectionFactory;

/**
 * One instance serves every stream of one UpgradableConnection, across both the init phase and the
 * later muxed phase.
 */
public final class InitProtocolHandler implements ProtocolHandler {
    private static final String LOG_TAG = "f";
    private final UpgradableConnection connection;
    /**
     * A single Noise initiator session shared by all streams this handler sees, created on first
     * use.
     */
    private NoiseCodec.HandshakeSession noiseState;

    public InitProtocolHandler(UpgradableConnection connection) {
        this.connection = connection;
    }

    /**
     * The session is keyed to the target peer of the connection and the local Noise key, and is
     * created only once.
     */
    private NoiseCodec.HandshakeSession getNoiseState()
            throws InvalidKeyException, NoSuchAlgorithmException {
        if (noiseState == null) {
            noiseState = NoiseCodec.createInitiator(connection.getPeerId(),
                    connection.getKeys().getNoiseKey());
        }
        return noiseState;
    }

    /**
     * The argument must be a SecureConnection. The local variable shadows the field, so
     * "this.connection" is needed to store the transport on the owning connection; without that
     * call its newStream fails on a null transport.
     */
    private void upgradeToMuxed(StreamSession stream) {
        SecureConnection connection = ((SecureConnection) stream);
        Objects.requireNonNull(connection);
        MuxedTransport transport = new MuxedTransport(connection.getStream(),
                connection.getSendCipher(),
                connection.getReceiveCipher());
        stream.setAttribute("TRANSPORT", transport);
        Logger.info(LOG_TAG, "Transport set to MuxedTransport");
        this.connection.setTransport(transport);
    }

    @Override
    public void handleMessage(StreamSession stream, ByteBuffer data) throws Exception {
        String protocol = (String) stream.getAttribute("PROTOCOL");
        Logger.debug(LOG_TAG, "data streamId " + stream.getId() + " protocol " + protocol
                + " initiator " + stream.isInitiator());
        Objects.requireNonNull(protocol);

        // After init mode, inbound data is served only by a codec registered in STATIC mode. Data
        // on streams this side opened goes to the handler the connection recorded for that id, and
        // an unknown id throws.
        if (!connection.isInitMode()) {
            if (!stream.isInitiator()) {
                ProtocolCodec protocolCodec = null;
                if (connection.isStaticMode()) {
                    protocolCodec = connection.getRegistry().getProtocol(protocol);
                }
                if (protocolCodec == null) {
                    throw new Exception("Protocol " + protocol + " not supported data " + data);
                }
                protocolCodec.start(stream);
            } else {
                connection.getStream(stream.getId()).handleMessage(stream, data);
            }
        } else {
            switch (protocol) {
                // The relay's answer to our CONNECT: anything but a STATUS of OK throws with the
                // type or status name, which onError reports to the connection. On OK, the limits
                // parsed from the reply set the security mode, and Noise is proposed on the same
                // stream.
                case "/libp2p/circuit/relay/0.2.0/hop": {
                    if (!stream.isInitiator()) {
                        throw new Exception("wrong initiator " + protocol);
                    } else {
                        HopMessage pbmsg = HopMessage.parseFrom(data.array());
                        Objects.requireNonNull(pbmsg);
                        if (pbmsg.getType() ==
                                HopMessage.Type.STATUS) {
                            if (pbmsg.getStatus() == Status.OK) {

                                SecurityModes.ModeUpdate modeUpdate = RelayClient.parseLimit(pbmsg);
                                connection.setSecurityMode(modeUpdate);

                                stream.write(ByteUtils.encodeStrings("/multistream/1.0.0", "/noise"));
                            } else {
                                throw new Exception(pbmsg.getStatus().name());
                            }
                        } else {
                            throw new Exception(pbmsg.getType().name());
                        }
                    }
                    break;
                }
                case "/noise": {
                    if (!stream.isInitiator()) {
                        throw new Exception("wrong initiator " + protocol);
                    } else {
                        // Every Noise reply feeds the one shared session; a non-null payload is
                        // the next handshake message to send.
                        NoiseCodec.HandshakeSession noiseState = getNoiseState();
                        NoiseCodec.HandshakeOutput output =
                                noiseState.processMessage(data.array());
                        byte[] payload = output.getPayload();
                        if (payload != null) {
                            stream.write(NoiseCodec.prefixLength(payload));
                        }
                        CipherStatePair cipher = output.getCipherStates();
                        if (cipher != null) {

                            // Securing is refused if the stream is already secured or muxed, since
                            // the raw TLS connection below it is needed.
                            if (stream instanceof SecureConnection
                                    || stream instanceof MuxedConnection) {
                                throw new Exception("not excepted stream");
                            }

                            TlsStream tlsStream = (TlsStream) stream;
                            SecuredConnectionFactory tlsTransportFactory =
                                    new SecuredConnectionFactory(
                                            tlsStream.getRawConnection(),
                                            cipher.getSendState(),
                                            cipher.getReceiveState());

                            stream.setAttribute("TRANSPORT", tlsTransportFactory);
                            Logger.info(LOG_TAG, "Transport set to SecuredTransport");

                            SecureConnection secured =
                                    SecureConnection.create(tlsTransportFactory);

                            boolean skipMultiplex = output.getMultiplexed();

                            // Without multiplexing agreed in the handshake, mplex is proposed over
                            // the secured connection and the upgrade waits for its acceptance in
                            // handleProtocol; with it agreed, the upgrade happens at once.
                            if (!skipMultiplex) {
                                Logger.info(LOG_TAG, "skipMultiplex is false");
                                secured.write(ByteUtils.encodeStrings("/multistream/1.0.0",
                                        "/mplex/6.7.0"));
                            } else {
                                upgradeToMuxed(secured);
                            }
                        }
                    }
                    break;
                }
                // DCUtR data arrives on a stream the remote opened; it is handed over with the
                // connection so a direct link can replace the relayed one.
                case "/libp2p/dcutr": {
                    if (stream.isInitiator()) {
                        throw new Exception("wrong initiator " + protocol);
                    } else {
                        DcutrHandler.handleInbound(connection, stream, data);
                    }
                    break;
                }
                default: {
                    throw new Exception("Protocol " + protocol + " not supported data " + data);
                }
            }
        }

    }

    /**
     * Stores the protocol first so later data can be routed. When init mode is over, streams the
     * remote opens look up the registry whatever the security mode and are refused with "na" when
     * no codec matches.
     */
    @Override
    public void handleProtocol(StreamSession stream, String protocol) throws Exception {
        Logger.debug(LOG_TAG, "Protocol " + protocol + " streamId " + stream.getId()
                + " initiator " + stream.isInitiator());
        stream.setAttribute("PROTOCOL", protocol);
        if (!connection.isInitMode()) {
            if (!stream.isInitiator()) {
                ProtocolCodec protocolCodec = connection.getRegistry().getProtocol(protocol);
                if (protocolCodec != null) {
                    protocolCodec.start(stream);
                } else {
                    stream.write(ByteUtils.encodeStrings("na"));
                }
                return;
            }
        } else {
            switch (protocol) {
                case "/multistream/1.0.0": {
                    if (!stream.isInitiator()) {
                        stream.write(ByteUtils.encodeStrings("/multistream/1.0.0"));
                    }
                    return;
                }
                // Only the responder sends identify, listing the built-in protocols plus
                // registered ones in STATIC mode. On a stream this side opened, the case breaks
                // out of the switch and is forwarded like any other own stream.
                case "/ipfs/id/1.0.0": {

                    if (!stream.isInitiator()) {
                        Set<String> list = new HashSet<>();
                        list.add("/multistream/1.0.0");
                        list.add("/mplex/6.7.0");
                        list.add("/libp2p/circuit/relay/0.2.0/hop");
                        list.add("/ipfs/id/1.0.0");
                        list.add("/noise");
                        list.add("/libp2p/dcutr");
                        if (connection.isStaticMode()) {
                            list.addAll(connection.getRegistry().getProtocolNames());
                        }

                        TlsIdentity keys = connection.getKeys();
                        IdentifyMessage identify = keys.createIdentifyMessage(list,
                                keys.getAddresses(), stream.getConnection().getRemoteMultiaddr());

                        stream.write(ByteUtils.encodeStrings("/ipfs/id/1.0.0"));
                        stream.write(ByteUtils.encodeMessage(identify)).thenApply(StreamSession::read);
                        return;
                    }
                    break;
                }
                case "/noise": {
                    if (!stream.isInitiator()) {
                        throw new Exception("wrong initiator " + protocol);
                    } else {
                        // This side speaks first in Noise: the first handshake message is sent
                        // with a length prefix, then the stream's transport becomes a handshake
                        // connection over the raw TLS connection, which requires a TlsStream.
                        NoiseCodec.HandshakeSession noiseState = getNoiseState();
                        byte[] data = noiseState.createFirstMessage();
                        stream.write(NoiseCodec.prefixLength(data));

                        TlsStream tlsStream = (TlsStream) stream;
                        stream.setAttribute("TRANSPORT",
                                new HandshakeConnection(tlsStream.getRawConnection()));
                        Logger.info(LOG_TAG, "Transport set to Handshake");
                    }
                    return;
                }
                // The remote's acceptance of mplex completes the chain; the stream here is the
                // secured connection from the Noise step.
                case "/mplex/6.7.0": {
                    if (!stream.isInitiator()) {
                        throw new Exception("wrong initiator " + protocol);
                    } else {
                        upgradeToMuxed(stream);
                    }
                    return;
                }
                // DCUtR must be opened by the remote; accepting it echoes the name so its data
                // reaches handleMessage.
                case "/libp2p/dcutr": {
                    if (!stream.isInitiator()) {
                        stream.write(ByteUtils.encodeStrings("/libp2p/dcutr"));
                    } else {
                        throw new Exception("wrong initiator " + protocol);
                    }
                    return;
                }
                // Accepting the hop protocol triggers the CONNECT request naming the target peer;
                // the relay's STATUS reply arrives in handleMessage.
                case "/libp2p/circuit/relay/0.2.0/hop": {

                    // just check if we are initiator
                    if (!stream.isInitiator()) {
                        throw new Exception("wrong initiator " + protocol);
                    } else {
                        // we are using Connect
                        HopMessage.Builder msgBuilder = HopMessage.newBuilder()
                                .setType(HopMessage.Type.CONNECT);

                        PeerInfoMessage peer = PeerInfoMessage.newBuilder()
                                .setId(ByteString.copyFrom(connection.getPeerId().toBytes())).build();

                        msgBuilder.setPeer(peer);

                        HopMessage msg = msgBuilder.build();
                        stream.write(ByteUtils.encodeMessage(msg));
                    }
                    return;
                }
                // In init mode any other protocol is refused with "na" regardless of which side
                // opened the stream.
                default: {

                    Logger.info(LOG_TAG, "Ignore " + protocol);
                    stream.write(ByteUtils.encodeStrings("na"));
                    return;
                }
            }
        }
        // streams opened by this side are handled by their own handler
        connection.getStream(stream.getId()).handleProtocol(stream, protocol);
    }

    /**
     * Termination of the stream closes the whole connection underneath it.
     */
    @Override
    public void init(Stream stream) {
        Logger.info(LOG_TAG, "stream terminated, here we can close the connection");
        stream.getConnection().close();
    }


    /**
     * In init mode an error closes the stream and fails the pending connect through reportError.
     * Afterwards, errors on streams this side opened go to their own handler, which must exist for
     * that id, and errors on others just close the stream.
     */
    @Override
    public void onError(StreamSession stream, Throwable throwable) {
        if (connection.isInitMode()) {
            Logger.info(LOG_TAG, "Init Mode " + throwable.getMessage());
            stream.close();
            connection.reportError(throwable);
        } else {
            if (stream.isInitiator()) {
                connection.getStream(stream.getId()).onError(stream, throwable);
            } else {
                Logger.info(LOG_TAG, throwable.getMessage());
                stream.close();
            }
        }
    }
}
