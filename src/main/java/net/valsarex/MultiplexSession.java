/*
 * Acts as a local libp2p session that owns a table of protocol codecs keyed by protocol id, built
 * from a Libp2pConfig. The constructor registers a fixed set of codecs (plaintext, identify, ping,
 * TLS and Kademlia) through the same validation that outside callers use. Incoming streams are
 * handled by the StreamHandler from getHandler, which looks codecs up by id. close releases the
 * record store and connections and marks the session closed, after which registerProtocol refuses
 * new codecs. The peer-finding, dialing, value and handle entry points all throw unconditionally.
 */
package net.valsarex;

import codec.PlaintextProtocol;

import dht.KademliaProtocol;
import dht.RecordStore;

import host.IdentifyProtocol;
import host.Libp2pConfig;
import host.PingProtocol;
import tls.TlsIdentity;

import logging.Logger;

import muxer.MuxerHandler;

import net.p2p.AbstractDialer;
import net.p2p.Cancellable;
import net.p2p.Connection;
import net.p2p.IpnsRecord;
import net.p2p.PeerBook;
import net.p2p.ProtocolCodec;
import net.p2p.ProtocolHandler;
import net.p2p.ValueStore;

import multiaddr.ContentId;
import multiaddr.Multiaddr;
import multiaddr.PeerId;
import multiaddr.PeerKey;

import security.TlsProtocol;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

public final class MultiplexSession extends AbstractDialer {

    private static final String TAG = "b";

    /**
     * The map is concurrent so that lookups from stream handlers can run while protocols are
     * registered.
     */
    private final Map<String, ProtocolCodec> protocols = new ConcurrentHashMap<>();
    /**
     * close sets this flag, and registerProtocol reads it to reject late registrations.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);
    private final ValueStore store;
    private final RecordStore recordStore;
    private final PeerBook peerBook;
    private final TlsIdentity identity;

    public MultiplexSession(Libp2pConfig libp2pConfig) {
        this.store = libp2pConfig.getStore();
        // Wraps the same store the config provides. This wrapper is the one handed to Kademlia and
        // closed in close.
        this.recordStore = new RecordStore(libp2pConfig.getStore());
        this.peerBook = libp2pConfig.getPeerBook();
        this.identity = libp2pConfig.getIdentity();

        // Every codec passes through registerProtocol, so an empty, unslashed or duplicate id
        // aborts construction as an IllegalStateException.
        try {
            registerProtocol(new PlaintextProtocol());
            registerProtocol(new IdentifyProtocol(libp2pConfig));
            registerProtocol(new PingProtocol(libp2pConfig));
            registerProtocol(new TlsProtocol(libp2pConfig, this));
            registerProtocol(new KademliaProtocol(recordStore));
        } catch (Throwable throwable) {
            throw new IllegalStateException(throwable);
        }
    }

    @Override
    public ValueStore getStore() {
        return store;
    }

    @Override
    public TlsIdentity getIdentity() {
        return identity;
    }


    @Override
    public Map<String, ProtocolCodec> getProtocols() {
        // Read-only view over the live map, so later registrations show up in it.
        return Collections.unmodifiableMap(protocols);
    }

    @Override
    public ProtocolHandler getHandler() {
        // Each call builds a fresh handler bound to this session.
        return new StreamHandler(this);
    }

    @Override
    public boolean isStarted() {
        // Always reports not started.
        return false;
    }

    /**
     * Rejects a closed session, a null id (NullPointerException), an empty id, an id not starting
     * with "/", and an id already present. For example, "/x/1.0.0" is added once, a second
     * "/x/1.0.0" fails, and "x/1.0.0" fails.
     */
    public void registerProtocol(ProtocolCodec protocol) throws Exception {
        if (isClosed()) {
            throw new IllegalStateException("Session is closed");
        }
        String id = protocol.getProtocolId();
        Objects.requireNonNull(id);

        if (id.isEmpty()) {
            throw new Exception("invalid protocol name");
        }

        if (!id.startsWith("/")) {
            throw new Exception("invalid protocol name");
        }
        if (protocols.containsKey(id)) {
            throw new Exception("protocol name already exists");
        }
        protocols.put(id, protocol);
    }


    @Override
    public void findPeers(Cancellable cancellable, Consumer<Multiaddr> callback,
                          ContentId contentId) {
        // This session does no discovery, so the call always throws.
        throw new RuntimeException("should not be invoked here");
    }

    @Override
    public PeerKey dial(Cancellable cancellable, ContentId cid) throws Exception {
        throw new Exception("should not be invoked here");
    }

    @Override
    public void close() {
        // Closes the record store before clearing connections. If the store's close throws, the
        // clear is skipped and the error is only logged. The finally block marks the session
        // closed either way.
        try {
            recordStore.close();
            connections.clear();

        } catch (Throwable throwable) {
            Logger.error(TAG, throwable);
        } finally {
            closed.set(true);
        }
    }

    @Override
    public void findPeersAndAddresses(Cancellable cancellable, Consumer<Multiaddr> callback,
                                      Consumer<PeerId> peerConsumer, ContentId contentId) {
        throw new RuntimeException("should not be invoked here");
    }


    public boolean isClosed() {
        return closed.get();
    }

    @Override
    public void findClosestPeers(Cancellable cancellable, Consumer<Multiaddr> callback,
                                 PeerId key) {
        throw new RuntimeException("should not be invoked here");
    }

    @Override
    public void putValue(Cancellable cancellable, Consumer<Multiaddr> callback,
                         byte[] key, byte[] value) {
        throw new RuntimeException("should not be invoked here");
    }

    @Override
    public void getValue(Cancellable cancellable, Consumer<IpnsRecord> callback, byte[] key) {
        throw new RuntimeException("should not be invoked here");
    }

    @Override
    public void handle(Connection connection, MuxerHandler muxerHandler) throws Exception {
        throw new Exception("should not be invoked here");
    }
}
