/*
 * Raised to signal a TLS unsupported_extension alert with the caller's message.
 */
package tls.alert;

import tech.kwik.agent15.TlsConstants.AlertDescription;

public class UnsupportedExtensionAlert extends AlertException {
    public UnsupportedExtensionAlert(String message) {
        super(message, AlertDescription.unsupported_extension);
    }
}
