/*
 * Immutable link value naming one child by content id, name, size and numeric type. Instances come
 * only from create, which rejects a null cid or name.
 */
package net.p2p;

import java.util.Objects;

import multiaddr.ContentId;

public final class DagLink {

    private final ContentId cid;
    private final String name;
    private final long size;
    private final int type;

    private DagLink(ContentId cid, String name, long size, int type) {
        this.cid = cid;
        this.name = name;
        this.size = size;
        this.type = type;
    }

    public static DagLink create(ContentId cid, String name, long size, int type) {
        // equals calls cid.equals and name.equals directly, so these checks keep it from throwing.
        Objects.requireNonNull(cid);
        Objects.requireNonNull(name);
        return new DagLink(cid, name, size, type);
    }

    public ContentId getCid() {
        return cid;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public boolean isFile() {
        // Only type 1 counts as a file; every other value, including 0, returns false.
        return type == 1;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // Uses an exact class match rather than instanceof; because the class is final, the two
        // agree.
        if (o == null || DagLink.class != o.getClass()) {
            return false;
        }

        DagLink dagLink = (DagLink) o;
        return size == dagLink.size && type == dagLink.type && cid.equals(dagLink.cid) &&
                name.equals(dagLink.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(cid, name, size, type);
    }

    @Override
    public String toString() {
        return "Link{" + "cid='" + cid + '\'' + ", name='" + name + '\'' +
                ", size=" + size + ", type=" + type + '}';
    }
}
