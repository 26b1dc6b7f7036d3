/*
 * Names the security modes and the interface for reporting one; the mode constants are the
 * Reservation limit types themselves.
 */
package p2p;

import net.p2p.Reservation;

/**
 * The security mode of a relayed connection: the limit type of its reservation.
 */
public final class SecurityModes {

    private SecurityModes() {
    }

    /**
     * STATIC (no limit: the session's own protocols are served) or LIMITED.
     */
    public interface Mode {
        /**
         * Mode.STATIC is Reservation.LimitType.STATIC, so modes compare by identity with ==.
         */
        Mode STATIC = Reservation.LimitType.STATIC;
        Mode LIMITED = Reservation.LimitType.LIMITED;
    }

    /**
     * What a relay's answer says of the mode.
     */
    public interface ModeUpdate {
        Mode getMode();
    }
}
