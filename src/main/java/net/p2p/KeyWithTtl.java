/*
 * Pairs a content id with a ttl number; the class neither checks nor interprets the ttl.
 */
package net.p2p;

import multiaddr.ContentId;

public class KeyWithTtl {
    private final ContentId key;
    private final long ttl;

    public KeyWithTtl(ContentId key, long ttl) {
        this.key = key;
        this.ttl = ttl;
    }

    public ContentId getKey() {
        return key;
    }

    public long getTtl() {
        return ttl;
    }
}
