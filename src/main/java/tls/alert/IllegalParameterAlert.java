/*
 * Raised to signal a TLS illegal_parameter alert with the caller's message.
 */
package tls.alert;

import tech.kwik.agent15.TlsConstants.AlertDescription;

public class IllegalParameterAlert extends AlertException {
    public IllegalParameterAlert(String message) {
        super(message, AlertDescription.illegal_parameter);
    }

}
