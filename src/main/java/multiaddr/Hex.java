/*
 * Converts bytes to lowercase two-character hex through a table built once at class load, and
 * parses even-length hex strings back into bytes.
 */
package multiaddr;

public class Hex {

    private static final String[] hexDigits = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d", "e", "f"};
    private static final String[] byteHexTable;

    static {
        byteHexTable = new String[256];

        // Generate the hex table once upon class loading
        for (int i = 0; i < 256; i++) {
            // High nibble first, then low nibble, so 171 becomes "ab".
            byteHexTable[i] = hexDigits[(i >> 4) & 0xF] + hexDigits[i & 0xF];
        }
    }

    public static String byteToHex(byte aByte) {
        // Lookup table implementation
        return byteHexTable[aByte & 0xFF];
    }

    public static String toHexString(byte[] digest) {
        return bytesToHex(digest);
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte aByte : bytes) {
            sb.append(byteToHex(aByte));
        }
        return sb.toString();
    }

    public static byte[] hexToBytes(String hexstr) {
        // Odd lengths are rejected. Each pair is parsed in base 16, so "ff" gives 255, cast to
        // byte -1; a non-hex pair makes Integer.parseInt throw NumberFormatException.
        if (hexstr.length() % 2 == 1) {
            throw new IllegalStateException("Must have an even number of hex digits to convert to bytes!");
        } else {
            byte[] b = new byte[hexstr.length() / 2];
            for (int i = 0; i < b.length; i++) {
                int index = i * 2;
                int v = Integer.parseInt(hexstr.substring(index, index + 2), 16);
                b[i] = (byte) v;
            }
            return b;
        }
    }
}
