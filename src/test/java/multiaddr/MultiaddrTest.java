/*
 * Tests Multiaddr in text and binary form, the checks that refuse malformed input, address
 * classification, the isAllowedFor filter, bulk parsing of listener lists, and building addresses
 * from socket addresses. Every address belongs to the fixed peer PEER, with RELAY as a second peer
 * for circuit addresses. addr appends PEER's /p2p component to the text, so every address has a
 * known owner.
 */
package multiaddr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import channel.ConnectionConfig;
import com.google.protobuf.ByteString;

public class MultiaddrTest {

    static PeerId peer(int seed) {
        // The id is 34 bytes: the SHA-256 multihash header (code 0x12, length 32), then a 32-byte
        // digest whose first byte is the seed. Each seed therefore gives a distinct peer id.
        byte[] id = new byte[34];
        id[0] = 0x12;
        id[1] = 32;
        id[2] = (byte) seed;
        return PeerId.fromBytes(id);
    }

    static final PeerId PEER = peer(1);
    static final PeerId RELAY = peer(2);

    static Multiaddr addr(String text) throws Exception {
        return Multiaddr.parse(text + "/p2p/" + PEER);
    }

    @Test
    public void textAndBinaryFormsRoundTrip() throws Exception {
        for (String text : new String[]{"/ip4/1.2.3.4/udp/4001/quic-v1",
                "/ip6/0:0:0:0:0:0:0:1/udp/65535/quic", "/dns4/example.com/udp/1/quic-v1",
                "/ip4/1.2.3.4/udp/4001/quic-v1/p2p/" + RELAY + "/p2p-circuit"}) {
            Multiaddr address = addr(text);
            // toString gives back the input text unchanged, including the long ip6 form, followed
            // by the owner's /p2p component.
            assertEquals(text + "/p2p/" + PEER, address.toString());
            assertEquals(address, Multiaddr.parse(address.toString()));
            // The binary form leaves out the owner, as the hex check below shows, so parseBuffer
            // takes the owner as its first argument.
            assertEquals(address, Multiaddr.parseBuffer(PEER, ByteBuffer.wrap(address.toBytes())));
            assertEquals(address, Multiaddr.parseBufferStrict(PEER, ByteBuffer.wrap(address.toBytes())));
            assertArrayEquals(address.getComponents(),
                    Multiaddr.parseComponents(Multiaddr.encodeComponents(address.getComponents())));
            MultiaddrSet set = new MultiaddrSet();
            set.add(address);
            set.add(Multiaddr.parse(address.toString()));
            // The set holds an address and its reparsed copy once, so the two are equal and hash
            // alike.
            assertEquals(1, set.size());
        }
        // the spec's binary form: ip4 (04) 1.2.3.4, udp (91 02) 4001 (0f a1), quic-v1 (cd 03)
        assertEquals("040102030491020fa1cd03",
                Hex.bytesToHex(addr("/ip4/1.2.3.4/udp/4001/quic-v1").toBytes()));
    }

    @Test
    public void malformedAddressesAreRefused() throws Exception {
        // These are refused: text without a leading slash, an empty ip4 value and a hostname given
        // as ip4.
        assertThrows(Exception.class, () -> Multiaddr.parse("ip4/1.2.3.4/udp/1/quic/p2p/" + PEER));
        assertThrows(Exception.class, () -> addr("/ip4//udp/1/quic"));
        assertThrows(Exception.class, () -> addr("/ip4/example.com/udp/1/quic"));
        // An address that ends after udp, without a quic component, throws NullPointerException.
        assertThrows(NullPointerException.class, () -> Multiaddr.parse("/ip4/1.2.3.4/udp/4111"));
        // Code 4 is followed by only two of the four ip4 bytes, so the binary form is truncated.
        assertThrows(IllegalStateException.class, () -> Multiaddr.parseComponents(new byte[]{4, 1, 2}));
        // an unknown code: strict reading refuses it, the other stops before it
        byte[] unknown = {4, 1, 2, 3, 4, 0x7f};
        assertThrows(Exception.class, () -> Multiaddr.parseBufferStrict(PEER, ByteBuffer.wrap(unknown)));
        assertEquals(2, Multiaddr.parseBuffer(PEER, ByteBuffer.wrap(unknown)).getComponents().length);
        // a trailing /p2p of the owner is dropped; of another peer, strict reading refuses it
        byte[] withOwner = addr("/ip4/1.2.3.4/udp/1/quic/p2p/" + PEER).toBytes();
        assertEquals(addr("/ip4/1.2.3.4/udp/1/quic"), Multiaddr.parseBuffer(PEER, ByteBuffer.wrap(withOwner)));
        assertThrows(Exception.class, () -> Multiaddr.parseBufferStrict(RELAY, ByteBuffer.wrap(withOwner)));
    }

    @Test
    public void classification() throws Exception {
        Multiaddr relayed = addr("/ip4/8.8.8.8/udp/1/quic-v1");
        // The public ip4 address with quic-v1 passes all of these checks, but isCircuitAddress at
        // the end is false because it has no /p2p-circuit.
        assertTrue(relayed.isIp4() && relayed.isRelayed() && relayed.isRelayAddress());
        assertTrue(relayed.isRoutable() && relayed.isGloballyRoutable() && !relayed.isLocal());
        Multiaddr quic = addr("/ip6/0:0:0:0:0:0:0:1/udp/1/quic");
        // Compared with the address above, the ip6 loopback with plain quic turns isRelayed false,
        // counts as local, and is not routable.
        assertTrue(quic.isIp6() && !quic.isRelayed() && quic.isRelayAddress() && quic.isLocal());
        assertFalse(quic.isRoutable());
        Multiaddr site = addr("/ip4/192.168.1.1/udp/1/quic");
        // A 192.168 private address is routable but not globally routable.
        assertTrue(site.isRoutable() && !site.isGloballyRoutable());
        Multiaddr dns = addr("/dns6/example.com/udp/1/quic");
        // A dns6 hostname counts as globally routable and not local.
        assertTrue(dns.isDns6() && dns.isHostnameBased() && dns.isGloballyRoutable() && !dns.isLocal());
        assertTrue(addr("/dnsaddr/example.com").isDnsAddr());
        assertFalse(relayed.isCircuitAddress());
    }

    @Test
    public void isAllowedForBranches() throws Exception {
        // The family must match: an ip6 address fails under IPv4, and a dns4 name fails under
        // IPv6.
        assertFalse(addr("/ip6/2001:0:0:0:0:0:0:1/udp/1/quic").isAllowedFor(IpVersion.IPv4, false));
        assertFalse(addr("/dns4/a.com/udp/1/quic").isAllowedFor(IpVersion.IPv6, false));
        assertTrue(addr("/dnsaddr/a.com").isAllowedFor(IpVersion.IPv4, true));
        assertTrue(addr("/dns/a.com/udp/1/quic").isAllowedFor(IpVersion.IPv4v6, true));
        // Without a quic component an address is refused, whether it is a name or an ip4 address.
        assertFalse(addr("/dns4/a.com/udp/1").isAllowedFor(IpVersion.IPv4, false));
        assertFalse(addr("/ip4/8.8.8.8/udp/1").isAllowedFor(IpVersion.IPv4, false));
        Multiaddr site = addr("/ip4/10.0.0.1/udp/1/quic-v1");
        // A private 10.x address passes when the second argument is false and fails when it is
        // true. Loopback fails even when it is false.
        assertTrue(site.isAllowedFor(IpVersion.IPv4, false));
        assertFalse(site.isAllowedFor(IpVersion.IPv4, true));
        assertFalse(addr("/ip4/127.0.0.1/udp/1/quic").isAllowedFor(IpVersion.IPv4, false));
    }

    @Test
    public void parseAllAndFilterReachable() throws Exception {
        Multiaddr good = addr("/ip4/8.8.8.8/udp/1/quic");
        List<ByteString> listeners = List.of(ByteString.copyFrom(good.toBytes()),
                ByteString.copyFrom(good.toBytes()), ByteString.copyFrom(new byte[]{4, 1}),
                ByteString.copyFrom(addr("/ip6/2001:0:0:0:0:0:0:1/udp/1/quic").toBytes()),
                ByteString.copyFrom(addr("/ip4/8.8.4.4/udp/1/quic/p2p/" + RELAY + "/p2p-circuit").toBytes()));
        // The duplicate collapses and the truncated entry is skipped. That leaves good, the ip6
        // address and the circuit address.
        assertEquals(3, Multiaddr.parseAll(PEER, listeners).size());
        // Under IPv4 with the flag true, the ip6 address and the circuit address drop out, leaving
        // only good.
        assertEquals(Set.of(good), Multiaddr.filterReachable(PEER, listeners, IpVersion.IPv4, true));
    }

    @Test
    public void construction() throws Exception {
        InetSocketAddress socket = new InetSocketAddress(InetAddress.getByName("8.8.8.8"), 4001);
        // DIRECT builds plain quic over udp, and getSocketAddress recovers the same socket
        // address.
        Multiaddr direct = Multiaddr.fromSocketAddress(ConnectionConfig.DIRECT, PEER, socket);
        assertEquals(addr("/ip4/8.8.8.8/udp/4001/quic"), direct);
        assertEquals(socket, direct.getSocketAddress());
        // RELAYED builds quic-v1 with the relay's /p2p and /p2p-circuit placed before the owner.
        Multiaddr circuit = Multiaddr.fromSocketAddressWithPeer(ConnectionConfig.RELAYED, PEER, RELAY, socket);
        assertEquals(addr("/ip4/8.8.8.8/udp/4001/quic-v1/p2p/" + RELAY + "/p2p-circuit"), circuit);
        assertEquals(RELAY, circuit.getCircuitPeerId());
        // toCircuit drops /p2p-circuit and the owner, leaving the relay's own address. A direct
        // address has no circuit and throws.
        assertEquals(Multiaddr.parse("/ip4/8.8.8.8/udp/4001/quic-v1/p2p/" + RELAY), circuit.toCircuit());
        assertThrows(Exception.class, direct::toCircuit);
        assertThrows(IllegalStateException.class, direct::getCircuitPeerId);
        Multiaddr twoPeers = addr("/ip4/8.8.8.8/udp/1/quic/p2p/" + RELAY + "/p2p/" + RELAY + "/p2p-circuit");
        // With two /p2p components before /p2p-circuit, getCircuitPeerId throws rather than
        // picking one.
        assertThrows(IllegalStateException.class, twoPeers::getCircuitPeerId);
        Multiaddr moved = Multiaddr.withAddress(direct, InetAddress.getByName("2001::1"));
        // withAddress returns the same instance, now ip6, so it changes direct in place.
        assertTrue(moved == direct && moved.isIp6());
        assertEquals(addr("/ip4/0.0.0.0/udp/9/quic"), Multiaddr.fromPort(ConnectionConfig.DIRECT, PEER, 9));
    }
}
