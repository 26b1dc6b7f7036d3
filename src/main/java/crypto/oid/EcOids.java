/*
 * Declares the ANSI X9.62 elliptic-curve signature object identifiers, each built by branching
 * from its parent so the shared dotted prefix is written once.
 */
package crypto.oid;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public interface EcOids {

    ASN1ObjectIdentifier ansiX962 = new ASN1ObjectIdentifier("1.2.840.10045");
    ASN1ObjectIdentifier signatures = ansiX962.branch("4");
    ASN1ObjectIdentifier ecdsaSha1 = signatures.branch("1");
    ASN1ObjectIdentifier ecdsaSha2Family = signatures.branch("3");
    /**
     * Each branch appends one arc, so ecdsaSha224 resolves to 1.2.840.10045.4.3.1.
     */
    ASN1ObjectIdentifier ecdsaSha224 = ecdsaSha2Family.branch("1");
    ASN1ObjectIdentifier ecdsaSha256 = ecdsaSha2Family.branch("2");
    ASN1ObjectIdentifier ecdsaSha384 = ecdsaSha2Family.branch("3");
    ASN1ObjectIdentifier ecdsaSha512 = ecdsaSha2Family.branch("4");

}
