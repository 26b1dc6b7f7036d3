/*
 * Checks MatrixCodewordReader against ZXing's Data Matrix encoder. For text of many lengths it
 * compares the codewords read back from each symbol with the data and error-correction codewords
 * ZXing computes for that text. It also checks that impossible matrix sizes are refused with
 * FormatException.
 */
package barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.FormatException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.datamatrix.encoder.ErrorCorrection;
import com.google.zxing.datamatrix.encoder.HighLevelEncoder;
import com.google.zxing.datamatrix.encoder.SymbolInfo;
import org.junit.Test;

import java.math.BigInteger;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class MatrixCodewordReaderTest {

    @Test
    public void readsTheCodewordsOfSquareAndRectangularSymbols() throws Exception {
        // A 10600-bit random number from a fixed seed gives a reproducible string of up to about
        // 3191 digits. The step 1 + n/6 grows with n, so small and large symbols are both covered
        // in few iterations.
        String digits = new BigInteger(10600, new Random(7)).toString();
        for (int n = 1; n < digits.length(); n += 1 + n / 6) {
            String text = digits.substring(0, n);
            // A requested size of 0 by 0 lets the writer choose the symbol size.
            BitMatrix symbol = new DataMatrixWriter().encode(text, BarcodeFormat.DATA_MATRIX, 0, 0);
            String encoded = HighLevelEncoder.encodeHighLevel(text);
            String expected = ErrorCorrection.encodeECC200(encoded, SymbolInfo.lookup(encoded.length()));
            byte[] codewords = new MatrixCodewordReader(symbol).readCodewords();
            // The failure message names the symbol's height and width, so a failing size is
            // visible directly.
            assertEquals(symbol.getHeight() + "x" + symbol.getWidth(), expected.length(), codewords.length);
            for (int i = 0; i < codewords.length; i++) {
                assertEquals(expected.charAt(i), codewords[i] & 0xff);
            }
        }
    }

    @Test
    public void refusesOddUnknownAndOutOfRangeSizes() {
        // The sizes are an odd height, an odd width, an even size Data Matrix does not define, one
        // below the smallest symbol and one above the largest.
        int[][] sizes = {{10, 9}, {11, 10}, {12, 10}, {6, 6}, {146, 146}};
        for (int[] size : sizes) {
            assertThrows(FormatException.class,
                    () -> new MatrixCodewordReader(new BitMatrix(size[0], size[1])));
        }
    }
}
