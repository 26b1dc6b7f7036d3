package tls.alert;

import tls.AlertDescription;
import tls.TlsException;

/**
 * Base for TLS failures that each carry one fixed alert description.
 */
public abstract class AlertException extends TlsException {

    private final AlertDescription description;

    public AlertException(String message, AlertDescription description) {
        super(message);
        this.description = description;
    }

    public AlertDescription getDescription() {
        return description;
    }

}
