/*
 * Presents a relayed connection through the Connection interface and can later swap in a direct
 * one. connect opens the first relay stream with an InitProtocolHandler, proposes the hop protocol
 * and blocks until upgradeConnection or reportError completes the pending future. Until the
 * upgrade, newStream builds muxed streams over the MuxedTransport the handler stored and records
 * each stream's handler by id so the handler can forward later events; after it, every call goes
 * straight to the new delegate. The first newStream call also ends init mode, which changes how
 * InitProtocolHandler routes traffic.
 */
package app.transport.relay;

import utils.ByteUtils;

import tls.TlsIdentity;

import multiaddr.Multiaddr;
import multiaddr.PeerId;

import net.p2p.AbstractDialer;
import net.p2p.Connection;
import net.p2p.DhtConfig;
import net.p2p.Host;
import net.p2p.ProtocolHandler;
import p2p.SecurityModes;
import net.p2p.StreamSession;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import channel.ConnectionConfig;

import muxer.MuxedConnection;
import muxer.MuxedTransport;

public class UpgradableConnection implements Connection {
    /**
     * Holds the relayed connection at first and the direct one after upgradeConnection; almost
     * every Connection method forwards to whichever is current.
     */
    private final AtomicReference<Connection> delegate = new AtomicReference<>();
    private final Host transportPool;
    private final AbstractDialer registry;
    /**
     * Handlers of streams this side opened over the muxed transport, keyed by the muxed connection
     * id, so InitProtocolHandler can forward their events.
     */
    private final ConcurrentHashMap<Integer, ProtocolHandler> streamsById = new ConcurrentHashMap<>();
    /**
     * True until the first newStream call; InitProtocolHandler checks it to choose between the
     * setup switch and forwarding.
     */
    private final AtomicBoolean initMode = new AtomicBoolean(true);
    private final AtomicBoolean upgraded = new AtomicBoolean(false);
    private final PeerId targetPeerId;
    private final PeerId relayPeerId;
    private final TlsIdentity keys;
    private final Multiaddr observedAddress;
    private final DhtConfig relayConfig;
    private final AtomicReference<MuxedTransport> transport = new AtomicReference<>();
    /**
     * Starts LIMITED and changes only when the relay's hop STATUS is parsed; STATIC enables
     * registered protocols and keeps a failed connect from closing the connection.
     */
    private final AtomicReference<SecurityModes.Mode> securityMode =
            new AtomicReference<>(SecurityModes.Mode.LIMITED);
    /**
     * Set by connect; upgradeConnection and reportError throw if they run before connect.
     */
    private Consumer<Connection> onConnected;
    private Consumer<Throwable> onError;

    public UpgradableConnection(Connection connection, TlsIdentity keys,
                                AbstractDialer registry, PeerId target, PeerId relayPeerId,
                                Multiaddr observedAddress, DhtConfig relayConfig,
                                Host transportPool) {
        delegate.set(connection);
        this.keys = keys;
        this.registry = registry;

        this.targetPeerId = target;
        this.relayPeerId = relayPeerId;
        this.observedAddress = observedAddress;
        this.relayConfig = relayConfig;
        this.transportPool = transportPool;
    }


    /**
     * Records the handler only on success, so a failed dial leaves no entry for getStream to find.
     */
    private void completeDial(CompletableFuture<StreamSession> future,
                              ProtocolHandler stream, MuxedConnection con, Throwable throwable) {
        if (throwable != null) {
            future.completeExceptionally(throwable);
        } else {
            streamsById.put(con.getId(), stream);
            future.complete(con);
        }
    }

    @Override
    public int getId() {
        return delegate.get().getId();
    }

    /**
     * Also shuts down the transport pool, so this connection is not meant to be reused after
     * close.
     */
    @Override
    public void close() {
        delegate.get().close();
        streamsById.clear();
        transportPool.shutdown();
    }

    @Override
    public boolean isConnected() {
        return delegate.get().isConnected();
    }

    @Override
    public void setTimeout(int value) throws Exception {
        delegate.get().setTimeout(value);
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        return delegate.get().getRemoteAddress();
    }

    /**
     * Before the upgrade, the address is built from the relay's socket address plus the target and
     * relay peer ids, since the delegate's own address is the relay's.
     */
    @Override
    public Multiaddr getRemoteMultiaddr() {
        if (upgraded.get()) {
            return delegate.get().getRemoteMultiaddr();
        }
        return Multiaddr.fromSocketAddressWithPeer(delegate.get().getConfig(), targetPeerId, relayPeerId,
                delegate.get().getRemoteAddress());
    }


    @Override
    public PeerId getPeerId() {
        return targetPeerId;
    }

    /**
     * Before the upgrade, setTransport must have run, or requireNonNull throws; each call creates
     * a new MuxedConnection over the same transport and completes the future when it is ready.
     */
    @Override
    public CompletableFuture<StreamSession> newStream(ProtocolHandler stream) {

        if (upgraded.get()) {
            return delegate.get().newStream(stream);
        } else {
            CompletableFuture<StreamSession> future = new CompletableFuture<>();
            // in this step the mode is changed
            initMode.set(false);

            MuxedConnection.create(Objects.requireNonNull(transport.get())).whenComplete(
                    (muxedConnection, throwable) ->
                            completeDial(future, stream, muxedConnection, throwable));

            return future;
        }
    }


    @Override
    public ConnectionConfig getConfig() {
        return delegate.get().getConfig();
    }

    public TlsIdentity getKeys() {
        return keys;
    }

    public Multiaddr getObservedAddress() {
        return observedAddress;
    }

    public DhtConfig getRelayConfig() {
        return relayConfig;
    }

    public Host getTransportPool() {
        return transportPool;
    }

    public AbstractDialer getRegistry() {
        return registry;
    }

    /**
     * Throws for an id with no recorded handler instead of returning null.
     */
    public ProtocolHandler getStream(int streamId) {
        return Objects.requireNonNull(streamsById.get(streamId));
    }

    public boolean isInitMode() {
        return initMode.get();
    }

    public boolean isStaticMode() {
        return securityMode.get() == SecurityModes.Mode.STATIC;
    }

    public void setSecurityMode(SecurityModes.ModeUpdate modeUpdate) {
        this.securityMode.set(modeUpdate.getMode());
    }

    public void reportError(Throwable throwable) {
        Objects.requireNonNull(onError);
        onError.accept(throwable);
    }

    /**
     * Waits at most 30 seconds. On timeout or reported failure, a connection already in STATIC
     * mode is returned as is and stays relayed, while any other mode closes it and throws
     * ConnectException; an interrupt always closes it.
     */
    public Connection connect() throws InterruptedException, ConnectException {
        CompletableFuture<Connection> future = new CompletableFuture<>();
        onConnected = future::complete;
        onError = future::completeExceptionally;

        delegate.get().newStream(new InitProtocolHandler(this)).whenComplete(
                (muxed, throwable) -> negotiateHop(future, muxed, throwable));

        try {
            return future.get(30, TimeUnit.SECONDS);
        } catch (TimeoutException | ExecutionException throwable) {
            if (!isStaticMode()) {
                close();
                throw new ConnectException(throwable.getMessage());
            }
            return this;
        } catch (InterruptedException e) {
            close();
            throw e;
        }

    }

    /**
     * The old delegate is closed and the upgrade flag is set before the pending connect completes,
     * so callers resume with the direct connection already in place.
     */
    public void upgradeConnection(Connection connection) {
        Objects.requireNonNull(connection);
        Connection obsolete = delegate.getAndSet(connection);
        obsolete.close();
        upgraded.set(true);
        Objects.requireNonNull(onConnected);
        onConnected.accept(connection);
    }

    /**
     * Proposes the hop protocol on the first relay stream; InitProtocolHandler answers its
     * acceptance by sending CONNECT. A failed stream open fails connect directly.
     */
    private static void negotiateHop(CompletableFuture<Connection> future,
                                     StreamSession stream, Throwable throwable) {
        if (throwable != null) {
            future.completeExceptionally(throwable);
        } else {
            stream.write(ByteUtils.encodeStrings("/multistream/1.0.0",
                    "/libp2p/circuit/relay/0.2.0/hop"));
        }
    }

    /**
     * Called by InitProtocolHandler once Noise and mplex are done; newStream depends on it.
     */
    public void setTransport(MuxedTransport transport) {
        this.transport.set(transport);
    }
}
