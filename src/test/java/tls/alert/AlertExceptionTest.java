/*
 * Checks that each TLS alert exception reports its alert description, and checks the message of
 * NoApplicationProtocolAlert.
 */
package tls.alert;

import org.junit.Test;
import tech.kwik.agent15.TlsConstants.AlertDescription;

import java.util.List;

import static org.junit.Assert.assertEquals;

public class AlertExceptionTest {

    @Test
    public void eachAlertCarriesItsDescription() {
        // Matched to expected by index, so the two arrays must keep the same order;
        // MissingExtensionAlert is the only one built without a message.
        AlertException[] alerts = {new BadCertificateAlert("m"), new CertificateUnknownAlert("m"),
                new DecodeErrorAlert("m"), new DecryptErrorAlert("m"), new HandshakeFailureAlert("m"),
                new IllegalParameterAlert("m"), new InternalErrorAlert("m"), new MissingExtensionAlert(),
                new UnexpectedMessageAlert("m"), new UnsupportedExtensionAlert("m"),
                new NoApplicationProtocolAlert(List.of("h3", "libp2p"))};
        AlertDescription[] expected = {AlertDescription.bad_certificate, AlertDescription.certificate_unknown,
                AlertDescription.decode_error, AlertDescription.decrypt_error, AlertDescription.handshake_failure,
                AlertDescription.illegal_parameter, AlertDescription.internal_error, AlertDescription.missing_extension,
                AlertDescription.unexpected_message, AlertDescription.unsupported_extension,
                AlertDescription.no_application_protocol};
        for (int i = 0; i < alerts.length; i++) {
            assertEquals(expected[i], alerts[i].getDescription());
        }
        // The protocols are joined with commas and no spaces after a fixed prefix.
        assertEquals("unsupported application protocol: h3,libp2p", alerts[10].getMessage());
    }
}
