/*
 * Result of a NAT probe: the detected NAT type and, when one was found, an address.
 */
package net.p2p;

import multiaddr.Multiaddr;

public class NatProbeResult {
    private final NatType natType;

    private final Multiaddr address;

    public NatProbeResult(NatType natType, Multiaddr address) {
        this.natType = natType;
        this.address = address;
    }

    public Multiaddr getAddress() {
        return address;
    }

    public NatType getNatType() {
        return natType;
    }

    public boolean hasAddress() {
        // A null address is the only sign that none was found; toString then prints Success false.
        return address != null;
    }

    @Override
    public String toString() {
        return "Success " + hasAddress() +
                " Address " + getAddress() +
                " NatType " + getNatType();
    }


    public enum NatType {
        SYMMETRIC,
        RESTRICTED_CONE,
        UNKNOWN
    }
}
