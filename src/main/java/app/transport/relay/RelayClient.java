/*
 * Sets up connections through a circuit relay peer in two ways. reserve dials the relay's circuit
 * address over a new SocketTransport built on a fresh DatagramSocket and runs identify. If the
 * relay offers hop service and reports an observed address that is neither a circuit nor a local
 * address, reserve hands the connection and the transport to an UpgradableConnection, which the
 * first inbound connection from the target peer later upgrades. connectViaRelay connects through
 * the Host and checks the peer in onHopResponse, then calls requestReservation, whose stream
 * handler negotiates the hop protocol, sends RESERVE and turns the STATUS reply into a
 * Reservation. On that asynchronous path, results and failures flow through one CompletableFuture,
 * while AtomicReferences carry the observed address and limit type back into the connection's
 * handler.
 */
package app.transport.relay;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import utils.ByteUtils;

import multiaddr.Multiaddr;
import multiaddr.PeerId;

import net.p2p.AbstractDialer;
import net.p2p.Connection;
import net.p2p.DhtConfig;
import net.p2p.Host;
import net.p2p.PeerInfo;
import net.p2p.ProtocolHandler;
import net.p2p.Reservation;
import net.p2p.StreamSession;

import java.net.ConnectException;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import circuit.HopMessage;
import circuit.Limit;
import circuit.ReservationInfo;
import circuit.Status;

import logging.Logger;

import channel.Stream;

import transport.SocketTransport;
import transport.TransportFactory;

import identify.Futures;

public class RelayClient {

    private static final String TAG = "n";
    private static String getLogTag() {
        return TAG;
    }


    public static UpgradableConnection reserve(@NonNull TransportFactory transportFactory,
                                               @NonNull AbstractDialer abstractDialer,
                                               @NonNull Multiaddr relay, @NonNull DhtConfig config)
            throws Exception {

        // The relay's own id comes from the circuit part of the address and must be present, while
        // targetPeerId is the peer that is expected to connect back inbound.
        PeerId relayPeerId = relay.getCircuitPeerId();
        Objects.requireNonNull(relayPeerId);

        PeerId targetPeerId = relay.getPeerId();
        Multiaddr multiaddr = relay.toCircuit();
        // Shared with the inbound callback, which may run on another thread. An inbound connection
        // that arrives before set() below finds null and is ignored.
        AtomicReference<UpgradableConnection> upgradable = new AtomicReference<>();
        DatagramSocket datagramSocket = new DatagramSocket();
        Consumer<Connection> handleInbound = (connection) ->
                handleInbound(targetPeerId, upgradable, connection);
        // The transport only routes connections to handleInbound. Accepted streams are dropped by
        // discardStream, and denyInbound answers false for every peer id.
        SocketTransport socketTransport = transportFactory.createTransport(datagramSocket, handleInbound,
                RelayClient::discardStream, RelayClient::denyInbound);
        Connection conn;
        try {
            conn = socketTransport.dial(socketTransport.getLocalIdentity().getPeerId(),
                    multiaddr, DhtConfig.create(15, true));
            // Identify is given at most 5 seconds. A timeout or failed identify lands in the first
            // catch below and becomes a ConnectException.
            PeerInfo info = Futures.identify(
                    transportFactory.getExecutor(), conn).get(5, TimeUnit.SECONDS);
            if (info.isRelay()) {
                Multiaddr observed = info.getObserved();
                if (observed.isCircuitAddress()) {
                    throw new ConnectException("Observed address is circuit address [abort]");
                }
                if (observed.isLocal()) {
                    throw new ConnectException("Observed address is local address [abort]");
                }

                // The UpgradableConnection takes over the connection and the transport, so on
                // success the transport is not shut down here.
                upgradable.set(new UpgradableConnection(conn, transportFactory, abstractDialer,
                        targetPeerId, relayPeerId, observed, config, socketTransport));

                return upgradable.get();
            } else {
                // A peer without hop support is closed, and the ConnectException that follows is
                // caught by the Throwable branch, which shuts the transport down.
                conn.close();
            }
            throw new ConnectException("No relay hop protocol [abort]");
        } catch (TimeoutException | ExecutionException e) {
            socketTransport.shutdown();
            throw new ConnectException(e.getMessage());
        } catch (Throwable e) {
            socketTransport.shutdown();
            throw e;
        }
    }

    /**
     * Returns at once. The future completes from the stream callbacks: onStreamOpened sends the
     * protocol header, handleProtocol sends RESERVE once the hop protocol is echoed, and
     * handleMessage or onError settles the result.
     */
    public static CompletableFuture<Reservation> requestReservation(
            @NonNull final TransportFactory transportFactory,
            @NonNull final Connection hopper, @NonNull final Multiaddr relayMultiaddr) {

        final CompletableFuture<Reservation> completableFuture = new CompletableFuture<>();

        hopper.newStream(new ProtocolHandler() {



            @Override
            public void init(@NonNull Stream stream) {
                // The guard keeps a reservation that is already completed, or already failed, from
                // being overwritten.
                if (!completableFuture.isDone()) {
                    completableFuture.completeExceptionally(new Throwable("stream terminated"));
                }
            }

            @Override
            public void handleProtocol(@NonNull StreamSession streamSession, @NonNull String s)
                    throws Exception {
                List<String> protocols = Arrays.asList("/multistream/1.0.0",
                        "/libp2p/circuit/relay/0.2.0/hop");
                // Both the multistream header and the hop protocol name are accepted as echoed
                // tokens. Only the hop token triggers the RESERVE write followed by a read of the
                // reply, and any other token fails the stream through the thrown exception.
                if (protocols.contains(s)) {
                    if (Objects.equals(s, "/libp2p/circuit/relay/0.2.0/hop")) {
                        streamSession.write(
                                ByteUtils.encodeMessage(HopMessage.newBuilder()
                                        .setType(HopMessage.Type.RESERVE).build()))
                                .thenApply(StreamSession::read);
                    }
                } else {
                    throw new Exception("Token " + s + " not supported");
                }
            }

            @Override
            public void handleMessage(@NonNull StreamSession streamSession, @NonNull ByteBuffer byteBuffer)
                    throws Exception {

                HopMessage hopMessage = HopMessage.parseFrom(byteBuffer.array());

                // Only a STATUS reply with Status.OK and a reservation field yields a Reservation.
                // Every other reply goes through onError, which closes the relay connection and
                // fails the future.
                if (hopMessage.getType() == HopMessage.Type.STATUS) {
                    if (hopMessage.getStatus() != Status.OK) {
                        onError(streamSession, new Exception(
                                hopMessage.getStatus().toString()));
                        return;
                    }
                    if (hopMessage.hasReservation()) {

                        ReservationInfo reservationInfo = hopMessage.getReservation();
                        Reservation.Limit limit = parseLimit(hopMessage);
                        Reservation reservation = new Reservation(transportFactory, limit, streamSession.getConnection(),
                                relayMultiaddr, reservationInfo);
                        for (Multiaddr multiaddr : reservation.getAddrs()) {
                            Logger.info(getLogTag(), "ipfs swarm connect " + multiaddr);
                        }
                        // Applied to the relay connection only after a reservation succeeds.
                        hopper.setTimeout(15);
                        completableFuture.complete(reservation);
                    } else {
                        onError(streamSession, new Exception("NO RESERVATION"));
                    }
                } else {
                    onError(streamSession, new Exception("NO RESERVATION"));
                }
            }

            @Override
            public void onError(@NonNull StreamSession streamSession, @NonNull Throwable throwable) {
                Logger.error(getLogTag(), throwable);
                streamSession.getConnection().close();
                completableFuture.completeExceptionally(throwable);
            }

        }).whenComplete(
                (streamSession, throwable) -> onStreamOpened(
                        completableFuture, streamSession, throwable));

        return completableFuture;
    }

    /**
     * Builds the limit from an optional field. With no limit, the result is STATIC with duration 0
     * and data 0. With a limit that has only a duration of 120, the result is LIMITED with
     * duration 120 and data 0.
     */
    @NonNull
    public static Reservation.Limit parseLimit(@NonNull HopMessage message) {
        Reservation.LimitType type = Reservation.LimitType.LIMITED;
        long duration = 0;
        long data = 0;
        if (message.hasLimit()) {
            Limit lim = message.getLimit();
            if (lim.hasDuration()) {
                duration = lim.getDuration();
            }
            if (lim.hasData()) {
                data = lim.getData();
            }
        } else {
            type = Reservation.LimitType.STATIC;
        }

        return new Reservation.Limit(duration, data, type);
    }

    /**
     * Only a connection from the target's own peer id counts. getAndSet(null) lets just the first
     * such connection upgrade; later ones find null and are ignored.
     */
    private static void handleInbound(@NonNull PeerId target,
                                      @NonNull AtomicReference<UpgradableConnection> reference,
                                      @NonNull Connection connection) {

        // Only a connection from the target's own peer id counts. getAndSet(null) lets just the
        // first such connection upgrade, and later ones find null and are ignored.
        if (Objects.equals(connection.getPeerId(), target)) {
            UpgradableConnection upgradable = reference.getAndSet(null);
            if (upgradable != null) {
                upgradable.upgradeConnection(connection);
            }
        }
    }


    private static void discardStream(@NonNull Connection connection) {
        // nothing to discard
    }

    private static Boolean denyInbound(@NonNull PeerId peerId) {
        return false;
    }

    private static void onStreamOpened(@NonNull CompletableFuture<?> completableFuture,
                                       @Nullable StreamSession session,
                                       @Nullable Throwable exception) {
        // When exception is null, session is used directly. It opens negotiation by writing the
        // multistream header and the hop protocol name together.
        if (exception != null) {
            completableFuture.completeExceptionally(exception);
        } else {
            session.write(ByteUtils.encodeStrings("/multistream/1.0.0",
                    "/libp2p/circuit/relay/0.2.0/hop"));
        }
    }

    /**
     * Stores the granted limit type before completing the future, so the handler's getSecurityMode
     * already reports it by the time callers see the reservation.
     */
    private static void completeReservation(@NonNull CompletableFuture<Reservation> completableFuture,
                                            @NonNull AtomicReference<Reservation.LimitType> limitType,
                                            @Nullable Reservation reservation,
                                            @Nullable Throwable throwable) {
        if (throwable != null) {
            completableFuture.completeExceptionally(throwable);
        } else {
            limitType.set(reservation.getLimitType());
            completableFuture.complete(reservation);
        }

    }

    private static void onHopResponse(@NonNull CompletableFuture<Reservation> completableFuture,
                                      @NonNull AtomicReference<Multiaddr> observedAddress,
                                      @NonNull TransportFactory transportFactory,
                                      @NonNull Connection hopper,
                                      @NonNull Multiaddr relay,
                                      @NonNull AtomicReference<Reservation.LimitType> atomicLimitType,
                                      @Nullable PeerInfo peerInfo,
                                      @Nullable Throwable throwable) {

        // Called after identify. The relay must offer hop service and report an observed address
        // that is neither a circuit nor a local address. Only then is the address stored and a
        // reservation requested, and each rejection fails the future with its own message.
        if (throwable != null) {
            completableFuture.completeExceptionally(throwable);
        } else {
            if (peerInfo.isRelay()) {
                Multiaddr observed = peerInfo.getObserved();
                if (observed.isCircuitAddress()) {
                    completableFuture.completeExceptionally(
                            new Exception("Observed address is circuit address [abort]"));
                } else {
                    if (observed.isLocal()) {
                        completableFuture.completeExceptionally(
                                new Exception("Observed address is local address [abort]"));
                    } else {
                        observedAddress.set(observed);

                        requestReservation(transportFactory, hopper, relay).whenComplete(
                                (reservation, failure) ->
                                        completeReservation(completableFuture, atomicLimitType,
                                                reservation, failure));

                    }
                }

            } else {
                completableFuture.completeExceptionally(
                        new Exception("No relay hop protocol [abort]"));
            }
        }
    }

    /**
     * Connects to the relay, identifies it, then reserves a slot. The returned future completes
     * with the reservation or with the first failure in that chain.
     */
    public static CompletableFuture<Reservation> connectViaRelay(
            @NonNull TransportFactory transportFactory,
            @NonNull Host host, @NonNull Multiaddr multiaddr) {

        final CompletableFuture<Reservation> completableFuture = new CompletableFuture<>();
        // Stays LIMITED until completeReservation replaces it with the reservation's own type.
        AtomicReference<Reservation.LimitType> atomicLimitType =
                new AtomicReference<>(Reservation.LimitType.LIMITED);
        AtomicReference<Multiaddr> addrs = new AtomicReference<>();
        Connection hopper;
        try {
            hopper = host.connect(new AbstractProtocolHandler(transportFactory, host) {


                @Override
                public Multiaddr getAddrs() {
                    // Throws NullPointerException if the handler asks before onHopResponse has
                    // stored the observed address.
                    Multiaddr addr = addrs.get();
                    Objects.requireNonNull(addr);
                    return addr;
                }

                @Override
                public Reservation.LimitType getSecurityMode() {
                    return atomicLimitType.get();
                }

            }, multiaddr, new DhtConfig(3600, 4194304, 10000));

            Futures.identify(transportFactory.getExecutor(), hopper).whenComplete(
                    (peerInfo, throwable) -> onHopResponse(completableFuture, addrs,
                            transportFactory, hopper, multiaddr, atomicLimitType, peerInfo, throwable));

        } catch (Throwable throwable) {
            // Synchronous failures from connect are reported through the future instead of being
            // thrown to the caller.
            completableFuture.completeExceptionally(throwable);
        }


        return completableFuture;
    }
}
