/*
 * Raised to signal a TLS certificate_unknown alert with the caller's message.
 */
package tls.alert;

import tech.kwik.agent15.TlsConstants.AlertDescription;

public class CertificateUnknownAlert extends AlertException {
    public CertificateUnknownAlert(String message) {
        super(message, AlertDescription.certificate_unknown);
    }
}
