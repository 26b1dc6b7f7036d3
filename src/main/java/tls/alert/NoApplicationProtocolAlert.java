/*
 * Raised to signal no_application_protocol. The message lists the offered protocols comma-joined,
 * so ["h2","x"] gives "unsupported application protocol: h2,x".
 */
package tls.alert;

import tech.kwik.agent15.TlsConstants.AlertDescription;

import java.util.List;

public class NoApplicationProtocolAlert extends AlertException {
    public NoApplicationProtocolAlert(List<String> protocols) {
        super("unsupported application protocol: " + String.join(",", protocols),
                AlertDescription.no_application_protocol);
    }
}
