package tls.alert;

import tls.AlertDescription;

/**
 * Tags this exception with the certificate_unknown alert description.
 */
public class CertificateUnknownAlert extends AlertException {
    public CertificateUnknownAlert(String message) {
        super(message, AlertDescription.certificate_unknown);
    }
}
