package crypto.oids;

import asn1.Oid;

public interface NistOids {

    Oid nistAlgorithms = new Oid("2.16.840.1.101.3.4");

    Oid hashAlgorithms = nistAlgorithms.branch("2");

    Oid sha256 = hashAlgorithms.branch("1");
    Oid sha384 = hashAlgorithms.branch("2");
    Oid sha512 = hashAlgorithms.branch("3");
    Oid sha224 = hashAlgorithms.branch("4");

    Oid sha512_224 = hashAlgorithms.branch("5");
    Oid sha512_256 = hashAlgorithms.branch("6");
    Oid sha3_224 = hashAlgorithms.branch("7");
    Oid sha3_256 = hashAlgorithms.branch("8");
    Oid sha3_384 = hashAlgorithms.branch("9");
    Oid sha3_512 = hashAlgorithms.branch("10");
    Oid shake128 = hashAlgorithms.branch("11");
    Oid shake256 = hashAlgorithms.branch("12");

    Oid hashAlgorithm13 = hashAlgorithms.branch("13");
    Oid hashAlgorithm14 = hashAlgorithms.branch("14");
    Oid hashAlgorithm15 = hashAlgorithms.branch("15");
    Oid hashAlgorithm16 = hashAlgorithms.branch("16");
    Oid hashAlgorithm17 = hashAlgorithms.branch("17");
    Oid hashAlgorithm18 = hashAlgorithms.branch("18");
    Oid hashAlgorithm19 = hashAlgorithms.branch("19");
    Oid hashAlgorithm20 = hashAlgorithms.branch("20");

    Oid aesAlgorithms = nistAlgorithms.branch("1");
    Oid aes128Ecb = aesAlgorithms.branch("1");
    Oid aes128Cbc = aesAlgorithms.branch("2");
    Oid aes128Ofb = aesAlgorithms.branch("3");
    Oid aes128Cfb = aesAlgorithms.branch("4");
    Oid aes128Wrap = aesAlgorithms.branch("5");
    Oid aes128Gcm = aesAlgorithms.branch("6");
    Oid aes128Ccm = aesAlgorithms.branch("7");
    Oid aes128WrapPad = aesAlgorithms.branch("8");
    Oid aes192Ecb = aesAlgorithms.branch("21");
    Oid aes192Cbc = aesAlgorithms.branch("22");
    Oid aes192Ofb = aesAlgorithms.branch("23");
    Oid aes192Cfb = aesAlgorithms.branch("24");
    Oid aes192Wrap = aesAlgorithms.branch("25");
    Oid aes192Gcm = aesAlgorithms.branch("26");
    Oid aes192Ccm = aesAlgorithms.branch("27");
    Oid aes192WrapPad = aesAlgorithms.branch("28");
    Oid aes256Ecb = aesAlgorithms.branch("41");
    Oid aes256Cbc = aesAlgorithms.branch("42");
    Oid aes256Ofb = aesAlgorithms.branch("43");
    Oid aes256Cfb = aesAlgorithms.branch("44");
    Oid aes256Wrap = aesAlgorithms.branch("45");
    Oid aes256Gcm = aesAlgorithms.branch("46");
    Oid aes256Ccm = aesAlgorithms.branch("47");
    Oid aes256WrapPad = aesAlgorithms.branch("48");

    Oid sigAlgorithms = nistAlgorithms.branch("3");
    Oid sigAlgorithmsRef = sigAlgorithms;
    Oid sigAlgorithm1 = sigAlgorithmsRef.branch("1");
    Oid sigAlgorithm2 = sigAlgorithmsRef.branch("2");
    Oid sigAlgorithm3 = sigAlgorithmsRef.branch("3");
    Oid sigAlgorithm4 = sigAlgorithmsRef.branch("4");
    Oid sigAlgorithm5 = sigAlgorithmsRef.branch("5");
    Oid sigAlgorithm6 = sigAlgorithmsRef.branch("6");
    Oid sigAlgorithm7 = sigAlgorithmsRef.branch("7");
    Oid sigAlgorithm8 = sigAlgorithmsRef.branch("8");
    Oid sigAlgorithm9 = sigAlgorithmsRef.branch("9");
    Oid sigAlgorithm10 = sigAlgorithmsRef.branch("10");
    Oid sigAlgorithm11 = sigAlgorithmsRef.branch("11");
    Oid sigAlgorithm12 = sigAlgorithmsRef.branch("12");
    Oid sigAlgorithm13 = sigAlgorithmsRef.branch("13");
    Oid sigAlgorithm14 = sigAlgorithmsRef.branch("14");
    Oid sigAlgorithm15 = sigAlgorithmsRef.branch("15");
    Oid sigAlgorithm16 = sigAlgorithmsRef.branch("16");

}
