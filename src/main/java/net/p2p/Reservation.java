/*
 * Holds a relay's reservation: the limit it set, the relay's address and the reservation info.
 * getAddrs parses the relay's listed addresses from the info, and getLimitType reports the limit
 * type.
 */
package net.p2p;

import circuit.ReservationInfo;
import multiaddr.Multiaddr;
import multiaddr.MultiaddrSet;
import p2p.SecurityModes;
import transport.TransportFactory;

/**
 * A reservation a relay granted on a connection: the relay's addresses and the limit it applies.
 */
public class Reservation {

    /**
     * These constants are also the SecurityModes.Mode values, so a limit's type doubles as a
     * connection's security mode.
     */
    public enum LimitType implements SecurityModes.Mode {
        STATIC,
        LIMITED
    }

    /**
     * Duration in seconds and data in bytes (0 when the relay sets none), and the limit type.
     */
    public static final class Limit implements SecurityModes.ModeUpdate {
        private final long duration;
        private final long data;
        private final LimitType type;

        public Limit(long duration, long data, LimitType type) {
            this.duration = duration;
            this.data = data;
            this.type = type;
        }

        public long getDuration() {
            return duration;
        }

        public long getData() {
            return data;
        }

        /**
         * The limit type serves as the mode a relay answer reports.
         */
        @Override
        public LimitType getMode() {
            return type;
        }
    }

    private final Limit limit;
    private final Multiaddr relay;
    private final ReservationInfo info;

    /**
     * The reservation granted on the connection to the relay at the given address.
     */
    public Reservation(TransportFactory transportFactory, Limit limit, Connection connection,
                       Multiaddr relay, ReservationInfo info) {
        this.limit = limit;
        this.relay = relay;
        this.info = info;
    }

    /**
     * The relay's addresses, as the reservation lists them.
     */
    public MultiaddrSet getAddrs() {
        // Each listed address is parsed with the relay's peer id, taken from the address the
        // reservation was made with.
        return Multiaddr.parseAll(relay.getPeerId(), info.getAddrsList());
    }

    public LimitType getLimitType() {
        return limit.getMode();
    }
}
