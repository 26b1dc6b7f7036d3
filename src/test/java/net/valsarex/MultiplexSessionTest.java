/*
 * Integration test of MultiplexSession over the channel transport on loopback. B listens on a
 * ChannelEndpoint whose streams feed B's session handler. A dials it once before all tests, so
 * every test shares one connection and one pair of sessions and must leave them open. Tests open
 * raw streams on that connection, negotiate a protocol with multistream tokens through open, and
 * read B's answers from an Answers queue. The replies checked come from B's built-in protocols:
 * ping, Kademlia over B's MemoryValueStore, and the TLS and plaintext key exchanges.
 */
package net.valsarex;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import app.libp2p.tls.SecureConnection;
import channel.ChannelEndpoint;
import channel.ChannelSession;
import channel.ConnectionConfig;
import channel.Stream;
import codec.Exchange;
import com.google.protobuf.ByteString;
import crypto.PublicKey;
import dht.MemoryValueStore;
import dht.Message;
import dht.Record;
import framing.Handler;
import host.Libp2pConfig;
import host.PingProtocol;
import identify.Futures;
import multiaddr.Multiaddr;
import multiaddr.PeerKey;
import net.p2p.*;
import tls.TlsIdentity;
import utils.ByteUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.net.ConnectException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.*;

public class MultiplexSessionTest {

    /**
     * 32 bytes, sent as one frame that the ping protocol echoes; also used as a payload that no
     * key exchange accepts.
     */
    static final byte[] PING = "0123456789abcdef0123456789abcdef".getBytes();
    /**
     * Generated once for the class; B's endpoint presents B's certificate, and A dials B's peer
     * id.
     */
    static final TlsIdentity idA = TlsIdentity.generate(), idB = TlsIdentity.generate();
    /**
     * Completed by B's endpoint with the session it accepts when A dials; the first test opens
     * B-to-A streams on it.
     */
    static final CompletableFuture<ChannelSession> inbound = new CompletableFuture<>();
    /**
     * Runs the identify exchange in the first test; shut down after all tests.
     */
    static final ExecutorService executor = Executors.newSingleThreadExecutor();
    static MultiplexSession sessionA, sessionB;
    static ChannelEndpoint endpointB;
    static Connection connection;

    /**
     * Each session gets its own MemoryValueStore, so values put over the connection land only in
     * B's store.
     */
    static MultiplexSession session(TlsIdentity identity) {
        return new MultiplexSession(new Libp2pConfig(new MemoryValueStore(), null, identity));
    }

    @BeforeClass
    public static void dial() throws Exception {
        sessionB = session(idB);
        // Port 0 picks a free loopback port, which dial reads back through getLocalAddress.
        endpointB = new ChannelEndpoint(new DatagramSocket(0, InetAddress.getLoopbackAddress()),
                idB.getCertificate());
        // Must run before A dials: the endpoint answers a HELLO with CLOSE while it has no inbound
        // consumer. Every certificate is admitted here, so the refusals in these tests come from
        // the dialing side.
        endpointB.accept(stream -> new Handler(sessionB.getHandler()), cert -> true,
                inbound::complete);
        sessionA = session(idA);
        // The address names B's peer id at B's endpoint; the true flag turns the DHT on, as the
        // refusal test shows by passing false.
        connection = sessionA.dial(Multiaddr.fromSocketAddress(ConnectionConfig.DIRECT,
                idB.getPeerId(), endpointB.getLocalAddress()), DhtConfig.create(15, true));
    }

    @AfterClass
    public static void close() {
        // Closes A's session, then the connection, then B's endpoint, ending the shared state once
        // every test has run.
        sessionA.close();
        connection.close();
        endpointB.close();
        executor.shutdown();
    }

    /** What comes back on a stream: tokens as text, frames as bytes, its end as "end". */
    static class Answers implements ProtocolHandler {
        /**
         * Holds byte[] frames, String tokens, "end" and Throwables in arrival order, so a test
         * asserts them one at a time.
         */
        final BlockingQueue<Object> queue = new LinkedBlockingQueue<>();
        StreamSession session;

        public void handleMessage(StreamSession s, ByteBuffer data) {
            // Copies the remaining bytes into a fresh array, so the queued frame does not change
            // if the buffer is reused.
            byte[] bytes = new byte[data.remaining()];
            data.get(bytes);
            queue.add(bytes);
        }

        public void handleProtocol(StreamSession s, String protocol) {
            queue.add(protocol);
        }

        public void init(Stream stream) {
            queue.add("end");
        }

        public void onError(StreamSession s, Throwable throwable) {
            queue.add(throwable);
        }

        Object next() throws InterruptedException {
            // Gives null after 5 seconds, so a missing answer fails the next assertion instead of
            // hanging the test.
            return queue.poll(5, SECONDS);
        }

        byte[] frame() throws InterruptedException {
            // A token, "end" or an error in this place throws ClassCastException, which also fails
            // the test.
            return (byte[]) next();
        }

        void send(byte[] data) {
            // Valid only once open has set session.
            session.write(data);
        }
    }

    /** Opens a stream, asks for the protocol and checks the answer: "na", then the protocol. */
    static Answers open(Connection on, String protocol) throws Exception {
        Answers answers = new Answers();
        // With protocol null nothing is negotiated, and the caller sends the first bytes itself.
        answers.session = on.newStream(answers).get(5, SECONDS);
        if (protocol != null) {
            // The multistream header and the protocol name go out in one write.
            answers.send(ByteUtils.encodeStrings("/multistream/1.0.0", protocol));
            assertEquals("na", answers.next());
            assertEquals(protocol, answers.next());
        }
        return answers;
    }

    /**
     * A's connection list holds the dialed connection. Identify reports B's id, the Kademlia
     * protocol and an observed address that is local, since both ends are on loopback. Then B
     * opens a stream to A by wrapping its accepted channel session in SecureConnection, and A's
     * ping echoes the frame.
     */
    @Test
    public void dialIdentifiesAndRoutesThePeersStreams() throws Exception {
        assertTrue(sessionA.getConnections().contains(connection));
        PeerInfo info = Futures.identify(executor, connection).get(5, SECONDS);
        assertTrue(info.toString().contains(idB.getPeerId().toString()));
        assertTrue(info.supportsProtocol("/ipfs/kad/1.0.0"));
        assertTrue(info.getObserved().isLocal());

        // B's stream to A goes to A's protocols
        Answers ping = open(new SecureConnection(inbound.get(5, SECONDS)), "/ipfs/ping/1.0.0");
        ping.send(ByteUtils.encodeFrame(PING));
        assertArrayEquals(PING, ping.frame());
    }

    /**
     * A dials B's address but names A's own peer id; B's certificate does not match that id, and
     * with the DHT off the dial fails with ConnectException.
     */
    @Test
    public void dialRefusesAnotherPeersKeyWithTheDhtOff() {
        assertThrows(ConnectException.class, () -> sessionA.dial(Multiaddr.fromSocketAddress(
                ConnectionConfig.DIRECT, idA.getPeerId(), endpointB.getLocalAddress()), DhtConfig.create(15, false)));
    }

    /**
     * A name must start with a slash and must not clash with a built-in one. A fresh session has
     * five protocols, so one more makes six, and a closed session refuses any registration with
     * IllegalStateException.
     */
    @Test
    public void registerProtocolRefusals() throws Exception {
        MultiplexSession session = session(idA);
        assertEquals("invalid protocol name", assertThrows(Exception.class,
                () -> session.registerProtocol(codec("ping"))).getMessage());
        assertEquals("protocol name already exists", assertThrows(Exception.class,
                () -> session.registerProtocol(codec("/ipfs/ping/1.0.0"))).getMessage());
        session.registerProtocol(codec("/x/1.0.0"));
        assertEquals(6, session.getProtocols().size());
        session.close();
        assertThrows(IllegalStateException.class, () -> session.registerProtocol(codec("/y")));
    }

    static ProtocolCodec codec(String id) {
        // Only the id is overridden, so the null argument never matters for registration.
        return new PingProtocol(null) {
            @Override
            public String getProtocolId() {
                return id;
            }
        };
    }

    /**
     * Without negotiation, an unknown protocol is answered "na" twice, once after the header and
     * once for the name; a data frame sent before any protocol ends the stream.
     */
    @Test
    public void unknownProtocolAndDataBeforeAnyProtocol() throws Exception {
        Answers unknown = open(connection, null);
        unknown.send(ByteUtils.encodeStrings("/multistream/1.0.0", "/nope/1.0.0"));
        assertEquals("na", unknown.next());
        assertEquals("na", unknown.next());

        Answers early = open(connection, null);
        early.send(ByteUtils.encodeFrame(PING));
        assertEquals("end", early.next());
    }

    /**
     * The record value is A's public key and the record key its CID. B first has no record, then
     * echoes the PUT unchanged, then returns the stored value.
     */
    @Test
    public void kademliaGetMissingThenPutAndGet() throws Exception {
        PublicKey key = PeerKey.parsePublicKey(idA.getCertificate());
        ByteString cid = ByteString.copyFrom(PeerKey.fromPublicKey(key).getCid().toBytes());
        Message get = Message.newBuilder().setType(Message.MessageType.GET_VALUE).setKey(cid).build();
        Message put = Message.newBuilder().setType(Message.MessageType.PUT_VALUE).setKey(cid)
                .setRecord(Record.newBuilder().setKey(cid).setValue(key.toByteString())).build();

        Answers kad = open(connection, "/ipfs/kad/1.0.0");
        kad.send(ByteUtils.encodeMessage(get));
        assertFalse(Message.parseFrom(kad.frame()).hasRecord());
        kad.send(ByteUtils.encodeMessage(put));
        assertEquals(put, Message.parseFrom(kad.frame()));
        kad.send(ByteUtils.encodeMessage(get));
        assertEquals(key.toByteString(), Message.parseFrom(kad.frame()).getRecord().getValue());
    }

    /**
     * The TLS exchange sends B's certificate unasked, and a frame that is not a valid certificate
     * ends the stream. The plaintext exchange sends B's id; echoing it back with A's key, so that
     * id and key disagree, also ends the stream.
     */
    @Test
    public void keyExchangesSendTheKeyAndRefuseWrongOnes() throws Exception {
        Answers tls = open(connection, "/tls/1.0.0");
        assertArrayEquals(idB.getCertificate(), tls.frame());
        tls.send(ByteUtils.encodeFrame(PING));
        assertEquals("end", tls.next());

        Answers plain = open(connection, "/plaintext/2.0.0");
        Exchange exchange = Exchange.parseFrom(plain.frame());
        assertArrayEquals(idB.getPeerId().toBytes(), exchange.getId().toByteArray());
        plain.send(ByteUtils.encodeMessage(exchange.toBuilder()
                .setPubkey(PeerKey.parsePublicKey(idA.getCertificate())).build()));
        assertEquals("end", plain.next());
    }
}
