/*
 * Converts between byte arrays and base-58 text by repeated long division of a big-endian digit
 * array. Decoding divides base-58 digits by 256, and encoding divides base-256 bytes by 58, both
 * through divmodInPlace. Leading zero bytes map one-to-one to leading first-alphabet characters
 * and back.
 */
package multiaddr;

import java.util.Arrays;

public class Base58 {
    public static final char[] alphabet = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz".toCharArray();
    private static final char leadingChar;
    private static final int[] digitIndexes;

    static {
        leadingChar = alphabet[0];
        // Indexed by ASCII code, this table gives each character's digit, or -1 for characters
        // outside the alphabet. 128 entries cover every alphabet character.
        digitIndexes = new int[128];
        Arrays.fill(digitIndexes, -1);

        for (int i = 0; i < alphabet.length; i++) {
            digitIndexes[alphabet[i]] = i;
        }
    }

    public static byte[] decode(String input) throws Exception {
        if (input.length() == 0) {
            return new byte[0];
        } else {
            byte[] inputBytes = new byte[input.length()];

            int leadingZeros;
            for (leadingZeros = 0; leadingZeros < input.length(); ++leadingZeros) {
                char c = input.charAt(leadingZeros);
                // Characters at 128 or above would index past the table, so they are rejected
                // before the lookup.
                int digit = c < 128 ? digitIndexes[c] : -1;
                if (digit < 0) {
                    throw new Exception("InvalidCharacter in base 58");
                }

                inputBytes[leadingZeros] = (byte) digit;
            }

            // Counts leading zero digits, which are the first alphabet character; each becomes
            // exactly one zero byte in the output.
            for (leadingZeros = 0; leadingZeros < inputBytes.length && inputBytes[leadingZeros] == 0; ++leadingZeros) {
            }

            // The output never needs more bytes than the input has characters, so the input length
            // is enough room.
            byte[] decoded = new byte[input.length()];

            int j = decoded.length;
            // Each pass divides the remaining number by 256 and stores the remainder as the next
            // byte from the right. startAt moves past a digit once it has become zero. Example:
            // "2" (digit 1) gives remainder 1 in one pass, the digit becomes 0, and the output is
            // [1].
            for (int startAt = leadingZeros; startAt < inputBytes.length; ) {
                --j;
                decoded[j] = divmodInPlace(inputBytes, startAt, 58, 256);
                if (inputBytes[startAt] == 0) {
                    ++startAt;
                }
            }

            // Skips zero bytes left over from the division. The copy range then steps back
            // leadingZeros places into the untouched zero bytes, restoring exactly that many
            // leading zeros.
            while (j < decoded.length && decoded[j] == 0) {
                ++j;
            }

            return Arrays.copyOfRange(decoded, j - leadingZeros, decoded.length);
        }
    }

    // Divides the number held in num (from startAt on, digits in the given base) by divisor in place
    // and returns the remainder
    private static byte divmodInPlace(byte[] num, int startAt, int base, int divisor) {
        int rem = 0;

        for (int i = startAt; i < num.length; ++i) {
            // Masks the byte to 0..255. Since rem is below divisor and digit below base, temp
            // stays below divisor * base and fits in an int.
            int digit = num[i] & 255;
            int temp = rem * base + digit;
            num[i] = (byte) (temp / divisor);
            rem = temp % divisor;
        }

        return (byte) rem;
    }

    public static String encode(byte[] toEncode) {
        if (toEncode.length == 0) {
            return "";
        } else {
            int leadingZeros;
            for (leadingZeros = 0; leadingZeros < toEncode.length && toEncode[leadingZeros] == 0; ++leadingZeros) {
            }

            byte[] inputBytes = Arrays.copyOf(toEncode, toEncode.length);
            // Two characters per byte is always enough room, because one byte needs about 1.37
            // base-58 digits.
            char[] encoded = new char[inputBytes.length * 2];
            int j = encoded.length;

            for (int startAt = leadingZeros; startAt < inputBytes.length; ) {
                --j;
                encoded[j] = alphabet[divmodInPlace(inputBytes, startAt, 256, 58)];
                if (inputBytes[startAt] == 0) {
                    ++startAt;
                }
            }

            // Drops zero digits produced by the division. The loop below then writes one
            // first-alphabet character per leading zero byte. Example: [0, 1] encodes the 1 as "2"
            // and prepends one '1', giving "12".
            while (j < encoded.length && encoded[j] == leadingChar) {
                ++j;
            }

            while (true) {
                --leadingZeros;
                if (leadingZeros < 0) {
                    return new String(encoded, j, encoded.length - j);
                }

                --j;
                encoded[j] = leadingChar;
            }
        }
    }
}
