/*
 * Snapshot of what a remote peer reported: id, agent and version strings, listen addresses,
 * supported protocols and an observed address.
 */
package net.p2p;

import java.util.List;

import multiaddr.Multiaddr;
import multiaddr.MultiaddrSet;
import multiaddr.PeerId;

public class PeerInfo {
    private final MultiaddrSet addresses;
    private final Multiaddr observed;
    private final PeerId peerId;
    private final List<String> protocols;
    private final String version;
    private final String agent;


    public PeerInfo(PeerId peerId, String agent, String version, MultiaddrSet addresses,
                    List<String> protocols, Multiaddr observed) {
        this.agent = agent;
        this.version = version;
        this.addresses = addresses;
        // The list is stored as given, so it must be non-null for supportsProtocol to work, and
        // later changes by its owner show through.
        this.protocols = protocols;
        this.peerId = peerId;
        this.observed = observed;
    }

    public MultiaddrSet getAddresses() {
        return addresses;
    }

    public Multiaddr getObserved() {
        return observed;
    }

    public boolean supportsProtocol(String protocol) {
        // Uses exact string equality through List.contains, with no prefix or version matching.
        return protocols.contains(protocol);
    }

    public boolean isRelay() {
        // A peer counts as a relay only if it lists exactly this hop protocol id.
        return supportsProtocol("/libp2p/circuit/relay/0.2.0/hop");
    }

    @Override
    public String toString() {
        return "PeerInfo{ " +
                "peerId='" + peerId + '\'' +
                ", agent='" + agent + '\'' +
                ", version='" + version + '\'' +
                ", addresses=" + addresses +
                ", protocols=" + protocols +
                ", observed=" + observed +
                '}';
    }
}
