package utils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public final class ByteUtils {

    private ByteUtils() {
    }

    /**
     * Unsigned, byte by byte; a shorter array that is a prefix of the other comes first.
     */
    public static int compare(byte[] left, byte[] right) {
        return java.util.Arrays.compareUnsigned(left, right);
    }

    /**
     * Writes value as an unsigned varint (7 bits a byte, least significant first).
     */
    public static void writeVarint(ByteArrayOutputStream out, long value) {
        while ((value & ~0x7FL) != 0) {
            out.write((int) ((value & 0x7F) | 0x80));
            value >>>= 7;
        }
        out.write((int) value);
    }

    /**
     * Reads an unsigned varint; throws IllegalStateException when the buffer ends inside it or it
     * runs past 63 bits.
     */
    public static long readVarint(ByteBuffer buffer) {
        long value = 0;
        for (int shift = 0; shift < 63; shift += 7) {
            if (!buffer.hasRemaining()) {
                throw new IllegalStateException("varint is truncated");
            }
            byte b = buffer.get();
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new IllegalStateException("varint is too long");
    }
}
