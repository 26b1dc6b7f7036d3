/*
 * Pins the object identifiers in NistOids and EcOids to Bouncy Castle's constants, and sha256 to
 * its dotted text, so a wrong arc in either table fails here.
 */
package crypto.oids;

import crypto.oid.EcOids;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class OidsTest {

    @Test
    public void arcsMatchTheStandardIdentifiers() {
        assertEquals("2.16.840.1.101.3.4.2.1", NistOids.sha256.getId());
        assertEquals(NISTObjectIdentifiers.id_sha3_512, NistOids.sha3_512);
        assertEquals(NISTObjectIdentifiers.id_aes256_GCM, NistOids.aes256Gcm);
        assertEquals(X9ObjectIdentifiers.ecdsa_with_SHA256, EcOids.ecdsaSha256);
        assertEquals(X9ObjectIdentifiers.ecdsa_with_SHA1, EcOids.ecdsaSha1);
    }
}
