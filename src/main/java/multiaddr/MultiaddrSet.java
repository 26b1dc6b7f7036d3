/*
 * A HashSet of addresses, deduplicated through Multiaddr.equals and hashCode, returned by parseAll
 * and filterReachable.
 */
package multiaddr;

import java.util.HashSet;

public final class MultiaddrSet extends HashSet<Multiaddr> {
}
