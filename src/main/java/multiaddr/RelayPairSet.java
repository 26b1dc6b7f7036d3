/*
 * Builds a two-element protocol set that Multiaddr.isRelayAddress matches against its components.
 */
package multiaddr;

import java.util.Set;

import collect.CollectionUtils;

public final class RelayPairSet {

    public static Set of(Object first, Object second) {
        return CollectionUtils.setOf(new Object[]{first, second});
    }
}
