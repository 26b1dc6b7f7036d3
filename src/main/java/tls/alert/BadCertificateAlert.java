package tls.alert;

import tls.AlertDescription;

/**
 * Tags this exception with the bad_certificate alert description.
 */
public class BadCertificateAlert extends AlertException {
    public BadCertificateAlert(String message) {
        super(message, AlertDescription.bad_certificate);
    }
}
