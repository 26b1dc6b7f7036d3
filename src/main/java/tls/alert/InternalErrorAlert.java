/*
 * Raised to signal a TLS internal_error alert with the caller's message.
 */
package tls.alert;

import tech.kwik.agent15.TlsConstants.AlertDescription;

public class InternalErrorAlert extends AlertException {
    public InternalErrorAlert(String message) {
        super(message, AlertDescription.internal_error);
    }
}
