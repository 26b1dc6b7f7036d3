package crypto.oid;

import asn1.TbsCertificate;

public interface EcOids {

    /**
     * Arcs follow ANSI X9.62; for example, ecdsaSha256 is 1.2.840.10045.4.3.2.
     */
    TbsCertificate ansiX962 = new TbsCertificate("1.2.840.10045");
    TbsCertificate signatures = ansiX962.branch("4");
    TbsCertificate ecdsaSha1 = signatures.branch("1");
    TbsCertificate ecdsaSha2Family = signatures.branch("3");
    TbsCertificate ecdsaSha224 = ecdsaSha2Family.branch("1");
    TbsCertificate ecdsaSha256 = ecdsaSha2Family.branch("2");
    TbsCertificate ecdsaSha384 = ecdsaSha2Family.branch("3");
    TbsCertificate ecdsaSha512 = ecdsaSha2Family.branch("4");

}
