/*
 * Skeleton for binary-to-text codecs: subclasses supply encodeBlock, decodeBlock and isInAlphabet,
 * and write their output into a growable buffer held in a per-call Context. encode and decodeRange
 * each create a fresh Context. They call the block method once with the data and once with length
 * -1 to mark the end, then copy the buffered bytes out through readResults. ensureBufferSize grows
 * the buffer before writes, and readResults drops it once it has been fully read.
 */
package multiaddr;

import java.nio.charset.StandardCharsets;

public abstract class BaseNCodec {
    @Deprecated
    protected final byte pad = 61;
    protected final byte separator;
    protected final int chunkSize;

    protected BaseNCodec(int chunkSize, int lineLength, byte separator) {
        boolean useChunking = chunkSize > 0 && lineLength > 0;
        // Chunking is off (0) unless both chunk size and line length are positive. Otherwise the
        // size is rounded down to a multiple of 8, so 76 becomes 72.
        this.chunkSize = useChunking ? chunkSize / 8 * 8 : 0;
        this.separator = separator;
    }

    /**
     * Tab, line feed, carriage return and space count as whitespace.
     */
    protected static boolean isWhiteSpace(byte byteToCheck) {
        switch (byteToCheck) {
            case 9:
            case 10:
            case 13:
            case 32:
                return true;
            default:
                return false;
        }
    }

    /**
     * The first call allocates the default-size buffer and resets both positions. Later calls
     * double the length, keeping the contents and positions.
     */
    private byte[] resizeBuffer(BaseNCodec.Context context) {
        byte[] b;
        if (null == context.buffer) {
            context.buffer = new byte[this.getDefaultBufferSize()];
            context.writePos = 0;
            context.readPos = 0;
        } else {
            b = new byte[context.buffer.length * 2];
            System.arraycopy(context.buffer, 0, b, 0, context.buffer.length);
            context.buffer = b;
        }

        return context.buffer;
    }

    /**
     * Gives the number of bytes written but not yet read, or 0 when no buffer exists.
     */
    int available(Context context) {
        return context.buffer != null ? context.writePos - context.readPos : 0;
    }

    protected int getDefaultBufferSize() {
        return 8192;
    }

    /**
     * True as soon as one byte is the pad or in the alphabet. Null or empty input gives
     * false.
     */
    protected boolean containsAlphabetOrPad(byte[] arrayOctet) {
        if (arrayOctet == null) {
            return false;
        } else {
            for (int i = 0; i < arrayOctet.length; ++i) {
                byte element = arrayOctet[i];
                if (pad == element || this.isInAlphabet(element)) {
                    return true;
                }
            }

            return false;
        }
    }


    abstract void encodeBlock(byte[] input, int length, BaseNCodec.Context context);

    public byte[] encodeString(String s) {
        return encode(s.getBytes(StandardCharsets.UTF_8));
    }

    public byte[] encode(byte[] pArray) {
        // Null or empty input is returned as is, without calling encodeBlock.
        if (pArray != null && pArray.length != 0) {
            Context context = new Context();
            this.encodeBlock(pArray, pArray.length, context);
            // Length -1 marks the end of input, so the subclass can flush any partial block kept
            // in the context.
            this.encodeBlock(pArray, -1, context);
            byte[] buf = new byte[context.writePos];
            this.readResults(buf, buf.length, context);
            return buf;
        } else {
            return pArray;
        }
    }

    abstract void decodeBlock(byte[] input, int offset, int length, BaseNCodec.Context context);

    public byte[] decode(byte[] pArray) {
        if (pArray != null && pArray.length != 0) {
            return decodeRange(pArray, 0, pArray.length);
        } else {
            return pArray;
        }
    }

    public byte[] decodeRange(byte[] pArray, int offset, int length) {
        if (pArray != null && pArray.length != 0) {
            Context context = new Context();
            this.decodeBlock(pArray, offset, length, context);
            this.decodeBlock(pArray, offset, -1, context);
            // The result is sized to the unread part of the buffer.
            byte[] result = new byte[context.writePos - context.readPos];
            this.readResults(result, result.length, context);
            return result;
        } else {
            return pArray;
        }
    }

    protected abstract boolean isInAlphabet(byte value);

    protected byte[] ensureBufferSize(int size, BaseNCodec.Context context) {
        // Keeps the current buffer when size more bytes fit after writePos; otherwise resizeBuffer
        // allocates or doubles it.
        return null != context.buffer && context.buffer.length >= context.writePos + size ? context.buffer : this.resizeBuffer(context);
    }

    void readResults(byte[] b, int count, Context context) {
        if (null != context.buffer) {
            // At most count bytes are copied to the start of b. Once all are read the buffer is
            // dropped, so available returns 0.
            int len = Math.min(this.available(context), count);
            System.arraycopy(context.buffer, context.readPos, b, 0, len);
            context.readPos += len;
            if (context.readPos >= context.writePos) {
                context.buffer = null;
            }

        }
    }

    /**
     * Holds the mutable state of one encode or decode call: read and write positions into buffer,
     * a bit accumulator, the line position and an end-of-input flag. The block methods and the
     * buffer helpers share it.
     */
    static class Context {
        int readPos;
        long bitAccumulator;
        byte[] buffer;
        int writePos;
        int currentLine;
        int lineLength;
        boolean eof;

        Context() {
        }
    }
}
