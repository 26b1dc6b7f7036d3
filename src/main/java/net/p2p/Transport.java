/*
 * Describes a stream's transport stage and builds readers that size the next buffer from a length
 * prefix.
 */
package net.p2p;

import java.nio.ByteBuffer;
import java.util.Objects;

import utils.ByteUtils;

public interface Transport {

    public static BufferReader createReader(final Transport transport) {
        // The type is read on each call, not when the reader is built, so one reader follows the
        // transport through its stages.
        return (buffer) -> {

            switch (transport.getType()) {

                case PLAIN: {
                    return readPlain(buffer);
                }
                case HANDSHAKE:
                case SECURED:
                // The three non-plain stages share the encrypted length format.
                case MUXED: {
                    return readEncrypted(buffer);
                }
                default: {
                    // Unreachable for the current constants; a new TransportType without a case
                    // here fails at read time.
                    throw new IllegalStateException("not supported transport reader");
                }
            }

        };
    }

    private static ByteBuffer readPlain(ByteBuffer buffer) {
        Objects.requireNonNull(buffer);
        int len = ByteUtils.readPlainLength(buffer);
        // The returned buffer is empty but sized to len, and the caller must fill it.
        return ByteBuffer.allocate(len);
    }

    private static ByteBuffer readEncrypted(ByteBuffer buffer) {
        Objects.requireNonNull(buffer);

        int len = ByteUtils.readEncryptedLength(buffer);

        return ByteBuffer.allocate(len);
    }


    StreamSession getSession();

    TransportType getType();

    enum TransportType {
        PLAIN,
        HANDSHAKE,
        SECURED,
        MUXED
    }

}
