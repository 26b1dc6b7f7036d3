/*
 * Immutable name record holding a peer id, a record type, an end-of-life date, a sequence number
 * and value bytes.
 */
package net.p2p;

import java.util.Date;

import multiaddr.PeerId;

public class IpnsRecord {
    private final PeerId peerId;
    /**
     * type has no getter and is visible only through toString.
     */
    private final String type;
    private final long sequence;
    private final Date eol;
    private final byte[] value;


    /**
     * sequence is the last argument. The Date and byte array are stored as given, so later changes
     * by the caller show through.
     */
    public IpnsRecord(PeerId peerId, String type, Date eol, byte[] value, long sequence) {
        this.peerId = peerId;
        this.type = type;
        this.eol = eol;
        this.sequence = sequence;
        this.value = value;
    }


    public Date getEol() {
        return eol;
    }

    public PeerId getPeerId() {
        return peerId;
    }

    public long getSequence() {
        return sequence;
    }

    public byte[] getValue() {
        return value;
    }

    @Override
    public String toString() {
        // The value bytes are left out of the string.
        return "IpnsEntity{" +
                "peerId=" + peerId +
                ", type='" + type + '\'' +
                ", sequence=" + sequence +
                ", eol=" + eol +
                '}';
    }
}
