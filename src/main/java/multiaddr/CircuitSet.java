/*
 * Wraps one protocol in a set so Multiaddr.containsAny can test for it.
 */
package multiaddr;

import java.util.Set;

import collect.CollectionUtils;

public final class CircuitSet {

    public static Set of(Object circuit) {
        return CollectionUtils.setOf(new Object[]{circuit});
    }
}
