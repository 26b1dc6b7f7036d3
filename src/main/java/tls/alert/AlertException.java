/*
 * Base for TLS protocol exceptions that carry an alert description. The subclasses shown here each
 * fix one description in their constructor.
 */
package tls.alert;

import tech.kwik.agent15.TlsConstants.AlertDescription;
import tech.kwik.agent15.TlsProtocolException;

public abstract class AlertException extends TlsProtocolException {

    private final AlertDescription description;

    public AlertException(String message, AlertDescription description) {
        super(message);
        this.description = description;
    }

    public AlertDescription getDescription() {
        return description;
    }

}
