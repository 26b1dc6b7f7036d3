/*
 * Base for peers that dial remote multiaddresses over TLS and track the resulting connections.
 * dial calls newConnection, which configures a DialBuilder from the subclass identity, the target
 * address and the DHT config. dial then wraps the session in a SecureConnection and adds it to the
 * shared connections set. Subclasses supply the identity, store, protocol map and handler, and
 * every stream the builder reports gets a fresh Handler around getHandler().
 */
package net.p2p;

import java.io.Closeable;
import java.net.ConnectException;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import app.libp2p.tls.PeerTrustManager;
import app.libp2p.tls.SecureConnection;
import channel.ChannelSession;
import channel.ConnectionConfig;
import channel.Stream;
import client.DialBuilder;
import framing.Handler;
import logging.Logger;
import multiaddr.Multiaddr;
import tls.TlsIdentity;

public abstract class AbstractDialer implements Closeable, PeerLookup, ConnectionHandler {
    private static final String LOG_TAG = "u";
    /**
     * These counters are static, so they are shared by every dialer in the process, and they only
     * change while debug logging is enabled.
     */
    private static final AtomicInteger failureCount = new AtomicInteger(0);
    private static final AtomicInteger successCount = new AtomicInteger(0);
    /**
     * A concurrent set lets dials on different threads add to it without extra locking.
     * getConnections exposes this live set, not a copy.
     */
    protected final Set<Connection> connections = ConcurrentHashMap.newKeySet();


    private ChannelSession newConnection(Multiaddr address, DhtConfig dhtConfig)
            throws ConnectException {


        TlsIdentity tlsIdentity = getIdentity();
        // Fails with NullPointerException before any builder work if the subclass has no identity
        // yet.
        Objects.requireNonNull(tlsIdentity);
        // Relayed addresses select ConnectionConfig.RELAYED and all others select DIRECT.
        DialBuilder builder = DialBuilder.builder()
                .withCertificate(tlsIdentity.getCertificate())
                .withPrivateKey(tlsIdentity.getPrivateKey())
                .withLocalAddress(address.getSocketAddress())
                .withProtocol("libp2p")
                .withConfig(dhtConfig)
                .withHandler(new PeerTrustManager(address.getPeerId()))
                .withMode(address.isRelayed() ? ConnectionConfig.RELAYED : ConnectionConfig.DIRECT);
        // local addresses get a short timeout
        DialBuilder dialBuilder = address.isLocal() ? builder.withTimeout(100) : builder;
        return dialBuilder.build((stream) -> createWrapper(stream));
    }

    private Consumer createWrapper(Stream stream) {
        return new Handler(getHandler());
    }

    public SecureConnection dial(Multiaddr address, DhtConfig dhtConfig)
            throws InterruptedException, ConnectException, TimeoutException {

        long start = System.currentTimeMillis();
        boolean success = false;
        // If newConnection throws, the try block is never entered, so neither counter moves and
        // nothing is logged for that attempt.
        ChannelSession connection = newConnection(address, dhtConfig);
        try {
            connection.setAttribute("REMOTE_PEER", address.getPeerId());
            connection.setTimeout(5);

            success = true;

            SecureConnection secureConnection = new SecureConnection(connection);
            connections.add(secureConnection);

            return secureConnection;
        } finally {
            // Counter updates sit inside the debug check, so with debug off the totals stay at
            // zero. For example, after three good dials and one failure, the line shows Success
            // true (3,1) plus the elapsed milliseconds.
            if (Logger.isDebugEnabled()) {
                if (success) {
                    successCount.incrementAndGet();
                } else {
                    failureCount.incrementAndGet();
                }
                Logger.debug(LOG_TAG, " Success " + success +
                        " (" + successCount.get() + "," + failureCount.get() + ") " +
                        " Address " + address +
                        " Time " + (System.currentTimeMillis() - start));
            }

        }

    }

    public abstract ValueStore getStore();

    public abstract TlsIdentity getIdentity();

    public ProtocolCodec getProtocol(String protocol) {
        return getProtocols().get(protocol);
    }

    public Set<String> getProtocolNames() {
        // Returns a copy of the key set, so callers may change it without touching the subclass
        // map.
        return new HashSet<>(getProtocols().keySet());
    }

    public abstract Map<String, ProtocolCodec> getProtocols();

    public abstract ProtocolHandler getHandler();

    public Set<Connection> getConnections() {
        return connections;
    }

    public abstract boolean isStarted();
}
