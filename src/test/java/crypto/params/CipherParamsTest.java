/*
 * Checks that CipherParams reads its two bound bytes as unsigned values and that equality and
 * hashing compare content, down into the nested short arrays.
 */
package crypto.params;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class CipherParamsTest {

    private static CipherParams params(int lower, short g) {
        return new CipherParams((byte) lower, (byte) 10, new short[][][]{{{1, 2}, {3}}},
                new short[][][]{{{4}}}, new short[][]{{5, 6}, {7}}, new short[]{8, g});
    }

    @Test
    public void readsBoundsUnsigned() {
        CipherParams params = params(200, (short) 9);
        assertEquals(200, params.getLowerBound());
        // The range is the second byte minus the unsigned first: 10 - 200 = -190.
        assertEquals(-190, params.getRange());
    }

    @Test
    public void equalParamsAreEqualAndHashAlike() {
        assertEquals(params(200, (short) 9), params(200, (short) 9));
        assertEquals(params(200, (short) 9).hashCode(), params(200, (short) 9).hashCode());
        // Only the final element of the last array differs, so equality looks inside the arrays
        // rather than comparing references.
        assertNotEquals(params(200, (short) 9), params(200, (short) 0));
    }
}
