/*
 * Maps an input buffer to an output buffer; Transport.createReader builds implementations.
 */
package net.p2p;

import java.nio.ByteBuffer;

public interface BufferReader {
    ByteBuffer read(ByteBuffer buffer);
}
