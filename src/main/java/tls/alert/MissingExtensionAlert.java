/*
 * Raised to signal a TLS missing_extension alert. The no-argument form uses the message "missing
 * extension".
 */
package tls.alert;

import tech.kwik.agent15.TlsConstants.AlertDescription;

public class MissingExtensionAlert extends AlertException {
    public MissingExtensionAlert() {
        super("missing extension", AlertDescription.missing_extension);
    }

    public MissingExtensionAlert(String message) {
        super(message, AlertDescription.missing_extension);
    }
}
