/*
 * Raised to signal a TLS unexpected_message alert with the caller's message.
 */
package tls.alert;

import tech.kwik.agent15.TlsConstants.AlertDescription;

public class UnexpectedMessageAlert extends AlertException {
    public UnexpectedMessageAlert(String message) {
        super(message, AlertDescription.unexpected_message);
    }
}
