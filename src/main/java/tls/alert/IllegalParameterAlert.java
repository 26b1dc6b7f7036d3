package tls.alert;

import tls.AlertDescription;

/**
 * Tags this exception with the illegal_parameter alert description.
 */
public class IllegalParameterAlert extends AlertException {
    public IllegalParameterAlert(String message) {
        super(message, AlertDescription.illegal_parameter);
    }

}
