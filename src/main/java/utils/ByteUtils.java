/*
 * Static helpers for the byte formats the transports exchange: unsigned varints, length-prefixed
 * frames built from them, multistream-select tokens, protobuf messages, and the two-byte length in
 * front of encrypted frames. Encoders write into a ByteArrayOutputStream and return a new array.
 * Readers consume from a ByteBuffer and advance its position, so callers must read a buffer's
 * frames in order.
 */
package utils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.google.protobuf.MessageLite;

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
        // The loop runs while bits remain above the low seven. For example, 300 becomes 0xAC (low
        // bits 0x2C plus the continuation bit) and then 0x02. The unsigned shift lets a negative
        // value reach zero and end the loop too.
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
        // Each byte adds seven bits at the next shift, and a set top bit means more bytes follow.
        // Shifts 0 to 56 allow nine bytes, so a ninth byte whose top bit is still set ends in the
        // too-long exception.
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

    /**
     * Multistream-select tokens: each as an unsigned varint length, the text and a newline.
     */
    public static byte[] encodeStrings(String... tokens) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String token : tokens) {
            // The newline is inside the framed payload, so "/a" becomes the length byte 3 followed
            // by "/a\n".
            out.writeBytes(encodeFrame((token + "\n").getBytes(StandardCharsets.UTF_8)));
        }
        return out.toByteArray();
    }

    public static byte[] encode(String token) {
        return encodeStrings(token);
    }

    /**
     * A message as an unsigned varint length and its bytes.
     */
    public static byte[] encodeMessage(MessageLite message) {
        return encodeFrame(message.toByteArray());
    }

    /**
     * Bytes as one plain frame: an unsigned varint length and the bytes.
     */
    public static byte[] encodeFrame(byte[] bytes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeVarint(out, bytes.length);
        out.writeBytes(bytes);
        return out.toByteArray();
    }

    /**
     * Cuts the buffer's remaining bytes into the varint-length-prefixed frames they hold.
     */
    public static List<ByteBuffer> splitFrames(ByteBuffer buffer) {
        List<ByteBuffer> frames = new ArrayList<>();
        while (buffer.hasRemaining()) {
            // A zero length yields an empty frame. The length check reports a frame that runs past
            // the buffer as truncated, instead of letting buffer.get throw
            // BufferUnderflowException.
            int length = readPlainLength(buffer);
            if (length > buffer.remaining()) {
                throw new IllegalStateException("frame is truncated");
            }
            byte[] frame = new byte[length];
            buffer.get(frame);
            frames.add(ByteBuffer.wrap(frame));
        }
        return frames;
    }

    /**
     * Reads the unsigned varint length in front of a plain frame.
     */
    public static int readPlainLength(ByteBuffer buffer) {
        return (int) readVarint(buffer);
    }

    /**
     * Reads the 2-byte big-endian length in front of a Noise frame.
     */
    public static int readEncryptedLength(ByteBuffer buffer) {
        // The 0xFFFF mask reads the short as unsigned, so the bytes ff ff give 65535 rather than
        // -1. getShort throws BufferUnderflowException when fewer than two bytes remain.
        return buffer.getShort() & 0xFFFF;
    }
}
