package tls.alert;

import tls.AlertDescription;

/**
 * Tags this exception with the decrypt_error alert description.
 */
public class DecryptErrorAlert extends AlertException {
    public DecryptErrorAlert(String message) {
        super(message, AlertDescription.decrypt_error);
    }
}
