/*
 * Raised to signal a TLS decrypt_error alert with the caller's message.
 */
package tls.alert;

import tech.kwik.agent15.TlsConstants.AlertDescription;

public class DecryptErrorAlert extends AlertException {
    public DecryptErrorAlert(String message) {
        super(message, AlertDescription.decrypt_error);
    }
}
