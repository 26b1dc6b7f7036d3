/*
 * Selects which IP families Multiaddr.isAllowedFor accepts; IPv4v6 skips the family check
 * entirely.
 */
package multiaddr;

public enum IpVersion {
    IPv4,
    IPv6,
    IPv4v6
}
