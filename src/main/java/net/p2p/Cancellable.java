package net.p2p;

public interface Cancellable {

    boolean isCancelled();

    /**
     * Without an override, the deadline is the largest long value, in effect none.
     */
    default long getDeadline() {
        return Long.MAX_VALUE;
    }
}
