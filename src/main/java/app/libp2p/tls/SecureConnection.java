/*
 * Adapts a ChannelSession to the Connection interface, forwarding id, close, state, timeout,
 * address and config straight to the session. The remote peer id is not stored; each call derives
 * it from the session's remote certificate. The remote multiaddr is built from the config, that id
 * and the remote socket address. A new stream gets a framing Handler around the given protocol,
 * and the returned StreamSession is whatever that protocol's Transport gives for the stream. Two
 * connections are equal only when they wrap the same session.
 */
package app.libp2p.tls;

import java.net.InetSocketAddress;
import java.util.concurrent.CompletableFuture;

import channel.ChannelSession;
import channel.ConnectionConfig;
import channel.Stream;
import framing.Handler;
import multiaddr.Multiaddr;
import multiaddr.PeerId;
import net.p2p.Connection;
import net.p2p.ProtocolHandler;
import net.p2p.StreamSession;
import tls.TlsIdentity;

/**
 * A connection over a transport session; the remote's peer id comes from its certificate.
 */
public class SecureConnection implements Connection {

    private final ChannelSession session;

    public SecureConnection(ChannelSession session) {
        this.session = session;
    }

    @Override
    public int getId() {
        return session.getId();
    }

    @Override
    public void close() {
        session.close();
    }

    @Override
    public boolean isConnected() {
        return session.isConnected();
    }

    @Override
    public void setTimeout(int timeout) {
        session.setTimeout(timeout);
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        return session.getRemoteAddress();
    }

    @Override
    public Multiaddr getRemoteMultiaddr() {
        return Multiaddr.fromSocketAddress(getConfig(), getPeerId(), getRemoteAddress());
    }

    @Override
    public PeerId getPeerId() {
        return TlsIdentity.peerIdOf(session.getRemoteCertificate());
    }

    /**
     * Opens a stream whose frames go to the given handler.
     */
    @Override
    public CompletableFuture<StreamSession> newStream(ProtocolHandler protocol) {
        // A closed session is never asked for a stream; the caller gets an already failed future
        // instead.
        if (!isConnected()) {
            return CompletableFuture.failedFuture(new IllegalStateException("connection closed"));
        }
        Stream stream = session.createStream(new Handler(protocol));
        // Completes at once, with no negotiation here. The protocol's Transport alone decides what
        // kind of session the caller receives.
        return CompletableFuture.completedFuture(protocol.getTransport(stream).getSession());
    }

    @Override
    public ConnectionConfig getConfig() {
        return session.getConfig();
    }

    @Override
    public boolean equals(Object o) {
        // Equality by session identity stays consistent with hashCode: equal wrappers hold one
        // session object and so one hash.
        return o instanceof SecureConnection && session == ((SecureConnection) o).session;
    }

    @Override
    public int hashCode() {
        return session.hashCode();
    }
}
