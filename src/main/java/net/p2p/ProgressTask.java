package net.p2p;

public interface ProgressTask extends Cancellable {

    void setProgress(int progress);

    /**
     * Tasks are retryable unless an implementation overrides this.
     */
    default boolean isRetryable() {
        return true;
    }
}
