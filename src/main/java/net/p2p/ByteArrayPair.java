/*
 * Immutable holder of two byte arrays, stored as given, so the caller and this object share them.
 */
package net.p2p;

public class ByteArrayPair {
    private final byte[] first;
    private final byte[] second;

    public ByteArrayPair(byte[] first, byte[] second) {
        this.first = first;
        this.second = second;
    }

    public byte[] getFirst() {
        return first;
    }

    public byte[] getSecond() {
        return second;
    }
}
