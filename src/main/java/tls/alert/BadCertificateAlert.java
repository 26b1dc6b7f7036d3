/*
 * Raised to signal a TLS bad_certificate alert with the caller's message.
 */
package tls.alert;

import tech.kwik.agent15.TlsConstants.AlertDescription;

public class BadCertificateAlert extends AlertException {
    public BadCertificateAlert(String message) {
        super(message, AlertDescription.bad_certificate);
    }
}
