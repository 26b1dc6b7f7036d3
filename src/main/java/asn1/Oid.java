package asn1;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * BouncyCastle's object identifier, whose branches are of this type too.
 */
public class Oid extends ASN1ObjectIdentifier {

    public Oid(String identifier) {
        super(identifier);
    }

    @Override
    public Oid branch(String branchId) {
        return new Oid(getId() + "." + branchId);
    }
}
