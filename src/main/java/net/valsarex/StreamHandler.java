/*
 * Routes stream traffic to the session's protocol codecs, keyed by the protocol id stored on each
 * stream under the "PROTOCOL" attribute. handleProtocol must run first: it records the id and
 * starts the matching codec, or answers "na" when none is registered. Later frames reach
 * handleMessage, which looks up the same id and hands the data to that codec. A missing attribute
 * or an unknown codec goes to onError, which logs and closes the stream.
 */
package net.valsarex;

import utils.ByteUtils;

import app.libp2p.tls.DefaultTransport;

import logging.Logger;

import net.p2p.ProtocolCodec;
import net.p2p.ProtocolHandler;
import net.p2p.StreamSession;
import net.p2p.Transport;

import channel.Stream;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

public final class StreamHandler implements ProtocolHandler {


    private static final String TAG = "a";
    private final MultiplexSession session;


    public StreamHandler(MultiplexSession session) {
        this.session = session;
    }

    @Override
    public void handleMessage(StreamSession streamSession, ByteBuffer data) throws Exception {

        // The attribute is null if handleProtocol never ran on this stream.
        String protocolId = (String) streamSession.getAttribute("PROTOCOL");

        if (protocolId != null) {
            ProtocolCodec protocolCodec = session.getProtocol(protocolId);
            if (protocolCodec != null) {
                protocolCodec.processFrame(streamSession, data);
                return;
            }
        }
        onError(streamSession, new Exception("StreamHandler invalid protocol"));
    }


    @Override
    public void handleProtocol(StreamSession streamSession, String protocolId)
            throws IOException, GeneralSecurityException {

        // The id is stored even when no codec matches. A later frame on that stream therefore
        // finds no codec and ends in onError, which closes the stream.
        streamSession.setAttribute("PROTOCOL", protocolId);
        // received first stream streamSession, now look for protocol handler
        ProtocolCodec protocolCodec = session.getProtocol(protocolId);
        if (protocolCodec != null) {
           protocolCodec.start(streamSession);
        } else {
            Logger.debug(TAG, "Ignore " + protocolId);
            // ignoring this streamSession
            streamSession.write(ByteUtils.encode("na"));
        }
    }

    @Override
    public void init(Stream stream) {
        // nothing to do here
    }

    @Override
    public Transport getTransport(Stream stream) {
        return new DefaultTransport(stream);
    }

    @Override
    public void onError(StreamSession streamSession, Throwable throwable) {
        // Logs only the message, then closes the stream, so one failing stream does not affect the
        // others.
        Logger.debug(TAG, throwable.getMessage());
        streamSession.close();
    }


}
