/*
 * Maps multiaddr protocol codes and names, and turns address components between text, binary and
 * socket forms. Text values go through parseAddress, and binary values through encode and read.
 * Both pair each protocol with its value by size: 0 means no value, a positive size a fixed number
 * of bytes, and -1 a varint length first. read also strips the trailing /p2p component of a known
 * peer. fromSocketAddress builds the component array for a local QUIC endpoint.
 */
package multiaddr;

import java.io.ByteArrayOutputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import channel.ConnectionConfig;
import utils.ByteUtils;

/**
 * The multiaddr protocols this library reads and writes, with the codes, names and address sizes
 * (in bits; -1 for a length-prefixed value) of the multiaddr table.
 */
public enum Protocol implements MultiaddrComponent {
    IP4(4, 32, "ip4"),
    IP6(41, 128, "ip6"),
    DNS(53, -1, "dns"),
    DNS4(54, -1, "dns4"),
    DNS6(55, -1, "dns6"),
    DNSADDR(56, -1, "dnsaddr"),
    UDP(273, 16, "udp"),
    P2P_CIRCUIT(290, 0, "p2p-circuit"),
    P2P(421, -1, "p2p"),
    QUIC(460, 0, "quic"),
    QUIC_V1(461, 0, "quic-v1");

    private final int code;
    private final int size;
    private final String name;

    Protocol(int code, int size, String name) {
        this.code = code;
        this.size = size;
        this.name = name;
    }

    /**
     * Returns null for a code this library does not know.
     */
    public static Protocol fromCode(int code) {
        // A linear search over the eleven constants; unlike fromName, an unknown value gives null
        // rather than an exception.
        for (Protocol protocol : values()) {
            if (protocol.code == code) {
                return protocol;
            }
        }
        return null;
    }

    public static Protocol fromName(String name) {
        for (Protocol protocol : values()) {
            if (protocol.name.equals(name)) {
                return protocol;
            }
        }
        throw new IllegalStateException("unknown protocol " + name);
    }

    public int addressSize() {
        return size;
    }

    public MultiaddrComponent parseAddress(String value) throws Exception {
        switch (this) {
            case IP4:
                // Only four dot-separated groups of one to three digits pass, so a hostname is
                // refused before getByName could look it up.
                if (!value.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
                    throw new UnknownHostException("not an ip4 address " + value);
                }
                return new IpAddress(InetAddress.getByName(value).getAddress());
            case IP6: {
                // a literal with ':' is parsed, never looked up
                InetAddress address = value.contains(":") ? InetAddress.getByName(value) : null;
                if (!(address instanceof Inet6Address)) {
                    throw new UnknownHostException("not an ip6 address " + value);
                }
                return new IpAddress(address.getAddress());
            }
            case UDP:
                // A non-numeric value throws NumberFormatException; 70000 passes parseInt and is
                // refused by Port.
                return new Port(Integer.parseInt(value));
            case P2P:
                // A value that is not a multihash makes decode return null, which becomes a
                // NullPointerException carrying the value in its message.
                return Objects.requireNonNull(PeerId.decode(value), "not a peer id " + value);
            case DNS:
            case DNS4:
            case DNS6:
            case DNSADDR:
                return new Hostname(value);
            default:
                // P2P_CIRCUIT, QUIC and QUIC_V1 carry no value and end up here.
                throw new IllegalStateException(name + " takes no address");
        }
    }

    public static byte[] encode(MultiaddrComponent[] components) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (MultiaddrComponent component : components) {
            if (component instanceof Protocol) {
                ByteUtils.writeVarint(out, ((Protocol) component).code);
            } else if (component instanceof IpAddress) {
                // IP bytes go out raw with no length, since the reader knows 4 or 16 from the
                // protocol size.
                out.writeBytes(((IpAddress) component).getAddress());
            } else if (component instanceof Port) {
                int port = ((Port) component).getPort();
                // The port is written big-endian, and write keeps only the low 8 bits: port 4001
                // (0x0FA1) becomes 0x0F 0xA1.
                out.write(port >> 8);
                out.write(port);
            } else {
                // Any other component must be a PeerId or a Hostname; another type fails the cast
                // with ClassCastException.
                byte[] value = component instanceof PeerId ? ((PeerId) component).toBytes()
                        : ((Hostname) component).toBytes();
                ByteUtils.writeVarint(out, value.length);
                out.writeBytes(value);
            }
        }
        return out.toByteArray();
    }

    public static MultiaddrComponent[] decode(byte[] data) throws UnknownHostException {
        return read(null, ByteBuffer.wrap(data), true);
    }

    /**
     * Reads components to the end of the buffer. A trailing /p2p component naming the given peer
     * is dropped, as the peer id is held apart. Strict reading refuses an unknown protocol code and
     * a trailing /p2p component of another peer; otherwise reading stops before an unknown code.
     */
    public static MultiaddrComponent[] read(PeerId peer, ByteBuffer buffer, boolean strict)
            throws UnknownHostException {
        List<MultiaddrComponent> components = new ArrayList<>();
        while (buffer.hasRemaining()) {
            int code = (int) ByteUtils.readVarint(buffer);
            Protocol protocol = fromCode(code);
            if (protocol == null) {
                if (strict) {
                    throw new UnknownHostException("unknown protocol code " + code);
                }
                // Non-strict reading keeps the components read so far and leaves the rest of the
                // buffer unread.
                break;
            }
            components.add(protocol);
            if (protocol.size != 0) {
                components.add(protocol.readAddress(buffer));
            }
        }
        int last = components.size() - 1;
        if (last > 0 && components.get(last - 1) == P2P) {
            if (components.get(last).equals(peer)) {
                components = components.subList(0, last - 1);
            } else if (strict && peer != null) {
                throw new UnknownHostException("address of another peer " + components.get(last));
            }
        }
        return components.toArray(new MultiaddrComponent[0]);
    }

    private MultiaddrComponent readAddress(ByteBuffer buffer) throws UnknownHostException {
        // Sizes are in bits, so ip4 reads 4 bytes, ip6 16 and udp 2; the length-prefixed kinds
        // read a varint first.
        int length = size > 0 ? size / 8 : (int) ByteUtils.readVarint(buffer);
        // A varint too large for int may wrap negative when cast, so both bounds are checked
        // before allocating.
        if (length < 0 || length > buffer.remaining()) {
            throw new UnknownHostException(name + " value is truncated");
        }
        byte[] value = new byte[length];
        buffer.get(value);
        switch (this) {
            case IP4:
            case IP6:
                return new IpAddress(value);
            case UDP:
                // Rebuilds the big-endian port that encode wrote; masking stops sign extension of
                // bytes above 0x7F.
                return new Port(((value[0] & 0xFF) << 8) | (value[1] & 0xFF));
            case P2P:
                return new PeerId(value);
            default:
                return new Hostname(new String(value, StandardCharsets.UTF_8));
        }
    }

    public static String format(MultiaddrComponent[] components) {
        StringBuilder builder = new StringBuilder();
        for (MultiaddrComponent component : components) {
            builder.append('/').append(component);
        }
        return builder.toString();
    }

    /**
     * ip4 or ip6, udp, then quic (DIRECT) or quic-v1 (RELAYED); with a circuit peer the address
     * goes on as /p2p/circuit/p2p-circuit.
     */
    public static MultiaddrComponent[] fromSocketAddress(InetSocketAddress address,
                                                         ConnectionConfig transport, PeerId circuit) {
        InetAddress inetAddress = address.getAddress();
        // The socket address must be resolved, since a null InetAddress fails here; any address
        // that is not IPv4 is labelled ip6.
        List<MultiaddrComponent> components = new ArrayList<>(List.of(
                inetAddress instanceof Inet4Address ? IP4 : IP6,
                new IpAddress(inetAddress.getAddress()),
                UDP, new Port(address.getPort()),
                transport == ConnectionConfig.RELAYED ? QUIC_V1 : QUIC));
        if (circuit != null) {
            components.addAll(List.of(P2P, circuit, P2P_CIRCUIT));
        }
        return components.toArray(new MultiaddrComponent[0]);
    }

    @Override
    public String toString() {
        return name;
    }
}
