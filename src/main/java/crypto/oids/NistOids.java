/*
 * Collects object identifiers under the NIST algorithms arc 2.16.840.1.101.3.4 for hash, AES and
 * signature algorithms. Each constant is built from its parent with branch, which appends one more
 * arc, so the constants mirror the numbering. For example, sha256 is hashAlgorithms plus 1, giving
 * 2.16.840.1.101.3.4.2.1. As interface fields, all of them are implicitly public, static and final
 * and are created once, when the interface is initialized.
 */
package crypto.oids;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public interface NistOids {

    ASN1ObjectIdentifier nistAlgorithms = new ASN1ObjectIdentifier("2.16.840.1.101.3.4");

    /**
     * Hash, extendable-output and MAC identifiers all sit under arc 2. The first four are not in
     * digest-size order: sha256 is 1, while sha224 is 4.
     */
    ASN1ObjectIdentifier hashAlgorithms = nistAlgorithms.branch("2");

    ASN1ObjectIdentifier sha256 = hashAlgorithms.branch("1");
    ASN1ObjectIdentifier sha384 = hashAlgorithms.branch("2");
    ASN1ObjectIdentifier sha512 = hashAlgorithms.branch("3");
    ASN1ObjectIdentifier sha224 = hashAlgorithms.branch("4");

    ASN1ObjectIdentifier sha512_224 = hashAlgorithms.branch("5");
    ASN1ObjectIdentifier sha512_256 = hashAlgorithms.branch("6");
    ASN1ObjectIdentifier sha3_224 = hashAlgorithms.branch("7");
    ASN1ObjectIdentifier sha3_256 = hashAlgorithms.branch("8");
    ASN1ObjectIdentifier sha3_384 = hashAlgorithms.branch("9");
    ASN1ObjectIdentifier sha3_512 = hashAlgorithms.branch("10");
    ASN1ObjectIdentifier shake128 = hashAlgorithms.branch("11");
    ASN1ObjectIdentifier shake256 = hashAlgorithms.branch("12");

    ASN1ObjectIdentifier hmacSha3_224 = hashAlgorithms.branch("13");
    ASN1ObjectIdentifier hmacSha3_256 = hashAlgorithms.branch("14");
    ASN1ObjectIdentifier hmacSha3_384 = hashAlgorithms.branch("15");
    ASN1ObjectIdentifier hmacSha3_512 = hashAlgorithms.branch("16");
    /**
     * The Len variants of SHAKE use arcs 17 and 18, separate from the plain shake128 and shake256
     * at 11 and 12.
     */
    ASN1ObjectIdentifier shake128Len = hashAlgorithms.branch("17");
    ASN1ObjectIdentifier shake256Len = hashAlgorithms.branch("18");
    ASN1ObjectIdentifier kmacShake128 = hashAlgorithms.branch("19");
    ASN1ObjectIdentifier kmacShake256 = hashAlgorithms.branch("20");

    /**
     * AES uses arc 1 and repeats the same eight modes for each key size, offset by 20: 128-bit at
     * 1 to 8, 192-bit at 21 to 28 and 256-bit at 41 to 48. So aes256Gcm is 46, the same position
     * in its group as aes128Gcm at 6.
     */
    ASN1ObjectIdentifier aesAlgorithms = nistAlgorithms.branch("1");
    ASN1ObjectIdentifier aes128Ecb = aesAlgorithms.branch("1");
    ASN1ObjectIdentifier aes128Cbc = aesAlgorithms.branch("2");
    ASN1ObjectIdentifier aes128Ofb = aesAlgorithms.branch("3");
    ASN1ObjectIdentifier aes128Cfb = aesAlgorithms.branch("4");
    ASN1ObjectIdentifier aes128Wrap = aesAlgorithms.branch("5");
    ASN1ObjectIdentifier aes128Gcm = aesAlgorithms.branch("6");
    ASN1ObjectIdentifier aes128Ccm = aesAlgorithms.branch("7");
    ASN1ObjectIdentifier aes128WrapPad = aesAlgorithms.branch("8");
    ASN1ObjectIdentifier aes192Ecb = aesAlgorithms.branch("21");
    ASN1ObjectIdentifier aes192Cbc = aesAlgorithms.branch("22");
    ASN1ObjectIdentifier aes192Ofb = aesAlgorithms.branch("23");
    ASN1ObjectIdentifier aes192Cfb = aesAlgorithms.branch("24");
    ASN1ObjectIdentifier aes192Wrap = aesAlgorithms.branch("25");
    ASN1ObjectIdentifier aes192Gcm = aesAlgorithms.branch("26");
    ASN1ObjectIdentifier aes192Ccm = aesAlgorithms.branch("27");
    ASN1ObjectIdentifier aes192WrapPad = aesAlgorithms.branch("28");
    ASN1ObjectIdentifier aes256Ecb = aesAlgorithms.branch("41");
    ASN1ObjectIdentifier aes256Cbc = aesAlgorithms.branch("42");
    ASN1ObjectIdentifier aes256Ofb = aesAlgorithms.branch("43");
    ASN1ObjectIdentifier aes256Cfb = aesAlgorithms.branch("44");
    ASN1ObjectIdentifier aes256Wrap = aesAlgorithms.branch("45");
    ASN1ObjectIdentifier aes256Gcm = aesAlgorithms.branch("46");
    ASN1ObjectIdentifier aes256Ccm = aesAlgorithms.branch("47");
    ASN1ObjectIdentifier aes256WrapPad = aesAlgorithms.branch("48");

    /**
     * Signatures use arc 3 in groups of four: DSA with SHA-2 at 1 to 4, DSA with SHA-3 at 5 to 8,
     * ECDSA with SHA-3 at 9 to 12 and RSA PKCS#1 with SHA-3 at 13 to 16.
     */
    ASN1ObjectIdentifier sigAlgorithms = nistAlgorithms.branch("3");
    ASN1ObjectIdentifier dsaSha224 = sigAlgorithms.branch("1");
    ASN1ObjectIdentifier dsaSha256 = sigAlgorithms.branch("2");
    ASN1ObjectIdentifier dsaSha384 = sigAlgorithms.branch("3");
    ASN1ObjectIdentifier dsaSha512 = sigAlgorithms.branch("4");
    ASN1ObjectIdentifier dsaSha3_224 = sigAlgorithms.branch("5");
    ASN1ObjectIdentifier dsaSha3_256 = sigAlgorithms.branch("6");
    ASN1ObjectIdentifier dsaSha3_384 = sigAlgorithms.branch("7");
    ASN1ObjectIdentifier dsaSha3_512 = sigAlgorithms.branch("8");
    ASN1ObjectIdentifier ecdsaSha3_224 = sigAlgorithms.branch("9");
    ASN1ObjectIdentifier ecdsaSha3_256 = sigAlgorithms.branch("10");
    ASN1ObjectIdentifier ecdsaSha3_384 = sigAlgorithms.branch("11");
    ASN1ObjectIdentifier ecdsaSha3_512 = sigAlgorithms.branch("12");
    ASN1ObjectIdentifier rsaPkcs1Sha3_224 = sigAlgorithms.branch("13");
    ASN1ObjectIdentifier rsaPkcs1Sha3_256 = sigAlgorithms.branch("14");
    ASN1ObjectIdentifier rsaPkcs1Sha3_384 = sigAlgorithms.branch("15");
    ASN1ObjectIdentifier rsaPkcs1Sha3_512 = sigAlgorithms.branch("16");

}
