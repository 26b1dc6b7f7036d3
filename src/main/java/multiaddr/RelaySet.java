/*
 * Builds a one-element set that Multiaddr.isRelayed matches against its components.
 */
package multiaddr;

import java.util.Set;

import collect.CollectionUtils;

public final class RelaySet {

    public static Set of(Object relay) {
        return CollectionUtils.setOf(new Object[]{relay});
    }
}
