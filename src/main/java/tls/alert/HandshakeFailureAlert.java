/*
 * Raised to signal a TLS handshake_failure alert with the caller's message.
 */
package tls.alert;

import tech.kwik.agent15.TlsConstants.AlertDescription;

public class HandshakeFailureAlert extends AlertException {
    public HandshakeFailureAlert(String message) {
        super(message, AlertDescription.handshake_failure);
    }
}
