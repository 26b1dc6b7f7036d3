/*
 * Holds the send and receive cipher states produced when a handshake splits. swap exchanges the
 * two roles in place, and destroy destroys both states, send first.
 */
package noise;

import com.southernstorm.noise.protocol.Destroyable;

public final class CipherStatePair implements Destroyable {
    private CipherState sendState;
    private CipherState receiveState;

    public CipherStatePair(CipherState sendState, CipherState receiveState) {
        this.sendState = sendState;
        this.receiveState = receiveState;
    }

    public CipherState getReceiveState() {
        return receiveState;
    }

    public CipherState getSendState() {
        return sendState;
    }

    /**
     * Swapping twice restores the original order.
     */
    public void swap() {
        CipherState temp = sendState;
        this.sendState = this.receiveState;
        this.receiveState = temp;
    }

    @Override
    public void destroy() {
        sendState.destroy();
        receiveState.destroy();
    }
}
