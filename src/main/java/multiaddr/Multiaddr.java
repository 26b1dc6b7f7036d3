/*
 * Represents a network address as an array of protocol and value components plus the owning peer
 * id. It converts to and from text, from binary through Protocol, and to and from socket
 * addresses. Accessors read fixed positions: component 0 is the protocol, 1 the host and 3 the
 * port. filterReachable parses raw listener bytes, drops circuit addresses and keeps those that
 * isAllowedFor accepts. Equality and hashing use the peer id and the contents of the component
 * array.
 */
package multiaddr;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import channel.ConnectionConfig;
import com.google.protobuf.ByteString;
import logging.Logger;

public final class Multiaddr {

    private final PeerId peerId;
    /**
     * The array is stored as passed, so later changes by the caller or by withAddress show through
     * in this instance.
     */
    private final MultiaddrComponent[] components;

    public Multiaddr(PeerId peerId, MultiaddrComponent[] components) {
        this.peerId = peerId;
        this.components = components;
    }

    /**
     * True for wildcard, link-local, loopback and site-local addresses, so private ranges such as
     * 192.168.x.x count as local.
     */
    public static boolean isLocalAddress(InetAddress address) {
        return address.isAnyLocalAddress() || address.isLinkLocalAddress() ||
                address.isLoopbackAddress() || address.isSiteLocalAddress();
    }

    public static byte[] encodeComponents(MultiaddrComponent[] multiaddr) {
        if (multiaddr == null) {
            throw new IllegalStateException("multiaddr can not be null");
        }
        return Protocol.encode(multiaddr);
    }

    /**
     * Overwrites components 0 and 1 of the given instance in place and returns that same object.
     * The array must have at least two entries.
     */
    public static Multiaddr withAddress(Multiaddr multiaddr, InetAddress inetAddress) {

        Protocol protocol = inetAddress instanceof Inet6Address ? Protocol.IP6 : Protocol.IP4;

        multiaddr.components[0] = protocol;
        multiaddr.components[1] = new MultiaddrComponent.IpAddress(inetAddress.getAddress());
        return multiaddr;
    }


    /**
     * Like isLocalAddress but without the site-local test, so private ranges such as 10.x.x.x are
     * not rejected here.
     */
    public static boolean isLoopbackOrLinkLocal(InetAddress address) {
        return address.isAnyLocalAddress() || address.isLinkLocalAddress() ||
                address.isLoopbackAddress();
    }


    public static Multiaddr parseBuffer(PeerId peerId, ByteBuffer span) throws UnknownHostException {
        // Passes false for the strict flag; parseBufferStrict is the same call with true.
        MultiaddrComponent[] multiaddr = Protocol.read(peerId, span, false);
        return new Multiaddr(peerId, multiaddr);
    }

    // Parses a textual address of the form /<protocol>/<value>/.../<peer protocol>/<peer id>
    public static Multiaddr parse(String address) throws Exception {
        String[] split = address.split("/");
        if (split.length == 0) {
            throw new Exception("Address has not a separator");
        }
        if (!split[0].isEmpty()) {
            throw new Exception("Address should start with separator '/'");
        }
        // skip last element which is peerId
        PeerId peerId = null;
        int protocolsEnd = split.length - 1;

        String last = split[protocolsEnd];
        // The last element is decoded as the peer id. Moving protocolsEnd back one more leaves the
        // peer protocol name out of the loop.
        protocolsEnd = protocolsEnd - 1;
        peerId = PeerId.decode(last);


        Objects.requireNonNull(peerId);

        // peer protocol is ignored
        MultiaddrComponent[] multiaddr = new MultiaddrComponent[protocolsEnd - 1];

        for (int i = 1; i < protocolsEnd; i++) { // start from 1, because 0 are separator
            String protocol = split[i];
            Protocol p = Protocol.fromName(protocol);
            multiaddr[i - 1] = p;
            // A protocol with a nonzero address size takes the next string as its value, stored in
            // the slot for that string's index minus one.
            if (p.addressSize() != 0) {
                i++;
                String value = split[i];
                if (value == null || value.isEmpty()) {
                    throw new Exception("Protocol requires address, but non provided!");
                }
                multiaddr[i - 1] = p.parseAddress(value);
            }
        }
        return new Multiaddr(peerId, multiaddr);
    }


    public static Multiaddr fromSocketAddress(ConnectionConfig transport, PeerId peerId,
                                              InetSocketAddress socketAddress) {
        MultiaddrComponent[] multiaddr = Protocol.fromSocketAddress(socketAddress, transport, null);
        return new Multiaddr(peerId, multiaddr);
    }

    public static Multiaddr fromSocketAddressWithPeer(ConnectionConfig transport, PeerId peerId,
                                                      PeerId circuit, InetSocketAddress socketAddress) {
        MultiaddrComponent[] multiaddr = Protocol.fromSocketAddress(socketAddress, transport, circuit);
        return new Multiaddr(peerId, multiaddr);
    }

    public static MultiaddrSet parseAll(PeerId pid, List<ByteString> listeners) {
        MultiaddrSet multiaddrs = new MultiaddrSet();
        for (ByteString listener : listeners) {
            // Listeners that fail to parse are skipped, so the set can be smaller than the list;
            // equal addresses collapse into one.
            try {
                Multiaddr address = Multiaddr.parseBuffer(pid, listener.asReadOnlyByteBuffer());
                multiaddrs.add(address);
            } catch (Throwable throwable) {
                // cannot be parsed, not necessary to add
            }
        }
        return multiaddrs;
    }


    public static MultiaddrSet filterReachable(PeerId pid, List<ByteString> listeners,
                                               IpVersion ipVersion, boolean localFilter) {

        MultiaddrSet result = new MultiaddrSet();
        MultiaddrSet addresses = Multiaddr.parseAll(pid, listeners);
        for (Multiaddr multiaddr : addresses) {
            // ignore if circuit and determine whether the address is allowed for the given ip versioon
            if (!multiaddr.isCircuitAddress() && multiaddr.isAllowedFor(ipVersion, localFilter)) {
                result.add(multiaddr);
            }
        }
        return result;
    }

    public static Multiaddr parseBufferStrict(PeerId peerId, ByteBuffer span) throws UnknownHostException {
        MultiaddrComponent[] multiaddr = Protocol.read(peerId, span, true);
        return new Multiaddr(peerId, multiaddr);
    }


    /**
     * Any failure from Protocol.decode, checked or not, is rethrown wrapped in
     * IllegalStateException.
     */
    public static MultiaddrComponent[] parseComponents(byte[] data) {
        if (data == null) {
            throw new IllegalStateException("data can not be null");
        }
        try {
            return Protocol.decode(data);
        } catch (Throwable throwable) {
            throw new IllegalStateException(throwable);
        }
    }


    /**
     * Collects the components that are themselves PeerId instances; getCircuitPeerId uses this to
     * find the peer inside a circuit address.
     */
    private List<PeerId> getPeerIdComponents() {
        List<PeerId> result = new ArrayList<>();
        for (MultiaddrComponent component : components) {
            if (component instanceof PeerId) {
                result.add((PeerId) component);
            }
        }
        return result;
    }

    public static Multiaddr fromPort(ConnectionConfig transport, PeerId peerId,
                                     int port) throws Exception {
        InetSocketAddress socketAddress = AnySocketAddress.of(port);
        return fromSocketAddress(transport, peerId, socketAddress);
    }

    private boolean containsAny(Set<MultiaddrComponent> set) {
        for (MultiaddrComponent component : components) {
            if (set.contains(component)) {
                return true;
            }
        }
        return false;
    }

    public boolean isDns6() {
        return Objects.equals(components[0], Protocol.DNS6);
    }

    public boolean isDnsAddr() {
        return Objects.equals(components[0], Protocol.DNSADDR);
    }

    public boolean isIp4() {
        return Objects.equals(components[0], Protocol.IP4);
    }

    public boolean isIp6() {
        return Objects.equals(components[0], Protocol.IP6);
    }


    /**
     * True when any component equals QUIC_V1; toCircuit uses this to choose RELAYED transport.
     */
    public boolean isRelayed() {
        return containsAny(RelaySet.of(Protocol.QUIC_V1));
    }

    /**
     * First rejects the other family when one is requested. Then it accepts dnsaddr
     * unconditionally, accepts other DNS names only with a QUIC or QUIC_V1 component, and accepts
     * IP addresses only with such a component and a routable host. With local set, site-local
     * hosts are also refused. Example: a 192.168.x.x address with QUIC_V1 passes when local is
     * false and fails when it is true.
     */
    public boolean isAllowedFor(IpVersion ipversion, boolean local) {

        // First check whether we permit or deny based on the address variant
        if (ipversion == IpVersion.IPv4) {
            if (isIp6() || isDns6()) { // wanting IPV4 address
                return false;
            }

        } else if (ipversion == IpVersion.IPv6) {
            if (isIp4() || isDns4()) { // wanting IPV6 address
                return false;
            }
        }
        // The DNS checks run before the routability tests, so hostnames, which getInetAddress
        // refuses, never reach them.
        if (isDnsAddr()) {
            return true;
        }
        if (isDns()) {
            return isRelayAddress();
        }

        if (isDns4()) {
            return isRelayAddress();
        }

        if (isDns6()) {
            return isRelayAddress();
        }

        if (isRelayAddress()) {
            if (local) {
                return isGloballyRoutable();
            }
            return isRoutable();
        }

        return false;
    }

    public boolean isDns4() {
        return Objects.equals(components[0], Protocol.DNS4);
    }

    public boolean isDns() {
        return Objects.equals(components[0], Protocol.DNS);
    }

    /**
     * Hostname-based addresses count as routable without resolution. Any failure reading the IP is
     * logged and yields false.
     */
    public boolean isGloballyRoutable() {
        try {
            if (isHostnameBased()) {
                return true;
            }
            return !isLocalAddress(getInetAddress());
        } catch (Throwable throwable) {
            Logger.error(Multiaddr.class.getSimpleName(), toString());
        }
        return false;
    }

    public boolean isRoutable() {
        try {
            if (isHostnameBased()) {
                return true;
            }
            return !isLoopbackOrLinkLocal(getInetAddress());

        } catch (Throwable throwable) {
            Logger.error(Multiaddr.class.getSimpleName(), toString());
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Multiaddr multiaddr = (Multiaddr) o;
        // Component arrays are compared element by element, so separate instances with equal
        // contents are equal.
        return Objects.equals(peerId, multiaddr.peerId) && Arrays.equals(components, multiaddr.components);
    }

    public byte[] toBytes() {
        return Protocol.encode(components);
    }

    @Override
    public int hashCode() {
        return Objects.hash(Arrays.hashCode(components), peerId);
    }

    public String getHost() {
        // Returns the string form of component 1, whatever its type.
        return components[1].toString();
    }

    /**
     * Hostname components throw instead of being resolved. IP components become an InetAddress
     * built from their raw bytes with no lookup, and any other type throws.
     */
    public InetAddress getInetAddress() throws UnknownHostException {
        MultiaddrComponent component = components[1];
        if (component instanceof MultiaddrComponent.Hostname) {
            throw new UnknownHostException("host must be resolved first");
        }
        if (component instanceof MultiaddrComponent.IpAddress) {
            MultiaddrComponent.IpAddress addressComponent = (MultiaddrComponent.IpAddress) component;
            Objects.requireNonNull(addressComponent);
            return InetAddress.getByAddress(addressComponent.getAddress());
        }
        throw new UnknownHostException("unknown host");
    }

    public InetSocketAddress getSocketAddress() {
        // The InetSocketAddress constructor tries to resolve the host string it is given.
        return new InetSocketAddress(getHost(), getPort());
    }


    public PeerId getPeerId() {
        return peerId;
    }

    public int getPort() {
        try {
            // The port is expected at index 3. A short array or a component of another type
            // throws, which is logged and rethrown.
            MultiaddrComponent component = components[3];
            Objects.requireNonNull(component);
            return ((MultiaddrComponent.Port) component).getPort();
        } catch (Throwable throwable) {
            Logger.error(Multiaddr.class.getSimpleName(), toString());
            throw throwable;
        }
    }

    /**
     * Builds a new address for the single PeerId inside this circuit address, keeping this
     * address's host and port. It uses RELAYED transport when a QUIC_V1 component is present and
     * DIRECT otherwise.
     */
    public Multiaddr toCircuit() throws Exception {
        if (!isCircuitAddress()) {
            throw new Exception("not a circuit address");
        }
        PeerId circuitPeerId = getCircuitPeerId();
        Objects.requireNonNull(circuitPeerId);

        InetSocketAddress socketAddress = getSocketAddress();
        Objects.requireNonNull(socketAddress);
        ConnectionConfig transport = ConnectionConfig.DIRECT;
        if (isRelayed()) {
            transport = ConnectionConfig.RELAYED;
        }
        return Multiaddr.fromSocketAddress(transport, circuitPeerId,
                socketAddress);
    }

    public PeerId getCircuitPeerId() {
        if (!isCircuitAddress()) {
            throw new IllegalStateException("no circuit address");
        }
        List<PeerId> circuitPeer = getPeerIdComponents();
        // Exactly one embedded peer id is required; zero or several are logged and rejected.
        if (circuitPeer.size() != 1) {
            Logger.error(Multiaddr.class.getSimpleName(), toString());
            throw new IllegalStateException("no valid circuit address");
        }
        return circuitPeer.get(0);
    }

    public MultiaddrComponent[] getComponents() {
        return components;
    }

    @Override
    public String toString() {
        // Appends the P2P protocol and the peer id after the formatted components, so the peer id
        // is the last path element, which is where parse reads it.
        return Protocol.format(components) + "/" +
                Protocol.P2P + "/" + peerId;
    }

    public boolean isRelayAddress() {
        return containsAny(RelayPairSet.of(Protocol.QUIC, Protocol.QUIC_V1));
    }

    public boolean isHostnameBased() {
        // These four DNS variants are the cases in which getInetAddress throws instead of
        // returning an address.
        return isDnsAddr() || isDns() || isDns4() || isDns6();
    }

    public boolean isLocal() {
        try {
            return isLocalAddress(getInetAddress());
        } catch (Throwable throwable) {
            Logger.error(Multiaddr.class.getSimpleName(), toString());
        }
        return false;
    }

    public boolean isCircuitAddress() {
        // True when any component equals P2P_CIRCUIT.
        return containsAny(CircuitSet.of(Protocol.P2P_CIRCUIT));
    }
}
