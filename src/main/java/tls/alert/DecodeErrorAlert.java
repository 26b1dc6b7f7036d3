/*
 * Raised to signal a TLS decode_error alert with the caller's message.
 */
package tls.alert;

import tech.kwik.agent15.TlsConstants.AlertDescription;

public class DecodeErrorAlert extends AlertException {
    public DecodeErrorAlert(String message) {
        super(message, AlertDescription.decode_error);
    }
}
