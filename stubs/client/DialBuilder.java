// Stand-in: part of the connection transport that the stack runs over (see README, "Stand-ins").
package client;

import java.net.ConnectException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import channel.ChannelEndpoint;
import channel.ChannelSession;
import channel.ConnectionConfig;
import channel.ResourceLimits;
import channel.Stream;

/**
 * Dials one ChannelSession. Without an endpoint it dials from a new socket of its own.
 */
public final class DialBuilder {

    private byte[] certificate;
    private byte[] privateKey;
    private InetSocketAddress address;
    private String protocol;
    private ResourceLimits limits;
    private Predicate<byte[]> trust = certificate -> true;
    private ConnectionConfig mode = ConnectionConfig.DIRECT;
    private int timeout = 5000;
    private ChannelEndpoint endpoint;

    public static DialBuilder builder() {
        return new DialBuilder();
    }

    public DialBuilder withCertificate(byte[] certificate) {
        this.certificate = certificate;
        return this;
    }

    public DialBuilder withPrivateKey(byte[] privateKey) {
        this.privateKey = privateKey;
        return this;
    }

    /**
     * The address to dial.
     */
    public DialBuilder withLocalAddress(InetSocketAddress address) {
        this.address = address;
        return this;
    }

    public DialBuilder withProtocol(String protocol) {
        this.protocol = protocol;
        return this;
    }

    public DialBuilder withConfig(ResourceLimits limits) {
        this.limits = limits;
        return this;
    }

    /**
     * Checks the remote's certificate; the dial fails when it answers false.
     */
    public DialBuilder withHandler(Predicate<byte[]> trust) {
        this.trust = trust;
        return this;
    }

    public DialBuilder withMode(ConnectionConfig mode) {
        this.mode = mode;
        return this;
    }

    /**
     * How long to wait for the remote's answer, in milliseconds.
     */
    public DialBuilder withTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    public DialBuilder withEndpoint(ChannelEndpoint endpoint) {
        this.endpoint = endpoint;
        return this;
    }

    /**
     * Dials; each stream of the session gets its consumer from streamConsumers.
     */
    public ChannelSession build(Function<Stream, Consumer<Stream.Data>> streamConsumers)
            throws ConnectException {
        ChannelEndpoint from = endpoint;
        if (from == null) {
            try {
                from = new ChannelEndpoint(new DatagramSocket(), certificate);
            } catch (SocketException exception) {
                throw new ConnectException(exception.getMessage());
            }
            try {
                ChannelSession session = from.connect(address, mode, trust, streamConsumers, timeout);
                session.onClose(from::close);
                return session;
            } catch (ConnectException exception) {
                from.close();
                throw exception;
            }
        }
        return from.connect(address, mode, trust, streamConsumers, timeout);
    }
}
