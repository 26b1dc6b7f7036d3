/*
 * Holds a set of signature-scheme parameters: two unsigned byte bounds, the range derived from
 * them, and several short-array polynomial and matrix parts. The constructor keeps the array
 * references it is given, and the getters return those same arrays, so callers share them. equals
 * and hashCode both cover every field, including the derived range.
 */
package crypto.params;

import org.bouncycastle.pqc.crypto.rainbow.util.RainbowUtil;

import org.bouncycastle.util.Arrays;

public class CipherParams {

    private int lowerBound;
    private int upperBound;

    private int range;
    private short[][][] polyA;
    private short[][][] polyB;
    private short[][] matrixF;

    private short[] vectorG;

    /**
     * Each bound is masked with 0xff so it reads as unsigned, for example (byte) -56 becomes 200.
     * The range is upper minus lower, so lower 10 and upper 5 give -5.
     */
    public CipherParams(byte lowerBound, byte upperBound, short[][][] polyA,
                        short[][][] polyB, short[][] matrixF, short[] vectorG) {
        this.lowerBound = lowerBound & 0xff;
        this.upperBound = upperBound & 0xff;
        this.range = this.upperBound - this.lowerBound;

        this.polyA = polyA;
        this.polyB = polyB;
        this.matrixF = matrixF;
        this.vectorG = vectorG;
    }

    public short[][][] getPolyA() {
        return polyA;
    }

    public short[][][] getPolyB() {
        return polyB;
    }

    public short[] getVectorG() {
        return vectorG;
    }

    public short[][] getMatrixF() {
        return matrixF;
    }

    public int getRange() {
        return range;
    }

    @Override
    public boolean equals(Object o) {
        // Matches only when o is a non-null CipherParams. The arrays are then compared with
        // RainbowUtil.equals rather than by reference.
        if (!(o == null || !(o instanceof CipherParams))) {
            CipherParams cipherParams = (CipherParams) o;
            return lowerBound == cipherParams.getLowerBound()
                    && upperBound == cipherParams.getUpperBound()
                    && range == cipherParams.getRange()
                    && RainbowUtil.equals(polyA, cipherParams.getPolyA())
                    && RainbowUtil.equals(polyB, cipherParams.getPolyB())
                    && RainbowUtil.equals(matrixF, cipherParams.getMatrixF())
                    && RainbowUtil.equals(vectorG, cipherParams.getVectorG());
        }
        return false;
    }

    public int getLowerBound() {
        return lowerBound;
    }

    public int getUpperBound() {
        return upperBound;
    }

    @Override
    public int hashCode() {
        // Starts from lowerBound, then multiplies by 37 and adds each next field in turn. For
        // lower 1, upper 2 and range 1, the value is 1*37+2=39, then 39*37+1=1444, before the
        // array hashes are mixed in.
        int result = lowerBound;
        result = 37 * result + upperBound;
        result = 37 * result + range;
        result = 37 * result + Arrays.hashCode(polyA);
        result = 37 * result + Arrays.hashCode(polyB);
        result = 37 * result + Arrays.hashCode(matrixF);
        result = 37 * result + Arrays.hashCode(vectorG);
        return result;
    }
}
