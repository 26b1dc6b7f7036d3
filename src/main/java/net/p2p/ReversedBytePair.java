/*
 * Holds two byte arrays exactly as passed, with no copying or reordering.
 */
package net.p2p;

public class ReversedBytePair {
    private final byte[] first;
    private final byte[] second;


    public ReversedBytePair(byte[] first, byte[] second) {
        this.first = first;
        this.second = second;
    }

    public byte[] getSecond() {
        return second;
    }

    public byte[] getFirst() {
        return first;
    }

}
