/*
 * Defines the value components of a multiaddr: raw IP bytes, a hostname and a port number. Each is
 * a small holder compared by content. Protocol writes and reads them in binary form, and prints
 * them joined by slashes through their toString.
 */
package multiaddr;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * One part of a multiaddr: a Protocol, or the value that follows it (an IpAddress, a Hostname,
 * a Port or a PeerId).
 */
public interface MultiaddrComponent {

    final class IpAddress implements MultiaddrComponent {
        /**
         * Raw network-order bytes, 4 for IPv4 and 16 for IPv6, held as given without a copy.
         */
        private final byte[] address;

        public IpAddress(byte[] address) {
            this.address = address;
        }

        public byte[] getAddress() {
            return address;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof IpAddress && Arrays.equals(address, ((IpAddress) o).address);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(address);
        }

        @Override
        public String toString() {
            try {
                // getByAddress does no lookup; it throws only when the array is neither 4 nor 16
                // bytes long, and that surfaces as IllegalStateException.
                return InetAddress.getByAddress(address).getHostAddress();
            } catch (UnknownHostException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }

    final class Hostname implements MultiaddrComponent {
        private final String name;

        public Hostname(String name) {
            this.name = name;
        }

        byte[] toBytes() {
            // UTF-8 bytes, which Protocol.encode writes after a varint length.
            return name.getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Hostname && name.equals(((Hostname) o).name);
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }

        @Override
        public String toString() {
            return name;
        }
    }

    final class Port implements MultiaddrComponent {
        private final int port;

        public Port(int port) {
            // Only 0 to 65535 fit the two bytes a port is written in; 70000 or -1 throws here.
            if (port < 0 || port > 0xFFFF) {
                throw new IllegalStateException("port out of range " + port);
            }
            this.port = port;
        }

        public int getPort() {
            return port;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Port && port == ((Port) o).port;
        }

        @Override
        public int hashCode() {
            return port;
        }

        @Override
        public String toString() {
            return Integer.toString(port);
        }
    }
}
