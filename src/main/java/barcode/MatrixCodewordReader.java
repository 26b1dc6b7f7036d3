/*
 * Reads the data codewords of a Data Matrix symbol from its module grid. The constructor checks
 * the size, looks up the zxing Version, and builds a copy of the grid with the one-module border
 * around each data region removed. readCodewords then walks that copy in diagonal sweeps and
 * assembles eight modules into each codeword through readUtahChar, or through one of four corner
 * readers when the walk reaches special positions. Every module it reads is marked in readBits, so
 * later sweeps skip positions that are already used, and readBit wraps coordinates that fall off
 * the top or left edge.
 */
package barcode;

import com.google.zxing.FormatException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.decoder.Version;

final class MatrixCodewordReader {

    private final Version version;
    private final BitMatrix matrix;
    /**
     * Same size as matrix. It records each module consumed so far, and readCodewords uses it to
     * avoid reading a position twice.
     */
    private final BitMatrix readBits;

    /**
     * The bitMatrix is rejected unless getHeight() is even and between 8 and 144.
     */
    MatrixCodewordReader(BitMatrix bitMatrix) throws FormatException {
        int dimension = bitMatrix.getHeight();
        if (dimension < 8 || dimension > 144 || (dimension & 1) != 0) {
            throw FormatException.getFormatInstance();
        }
        // Must run before extractDataRegion, which reads this.version to size and place the data
        // regions.
        this.version = buildVersion(bitMatrix);
        this.matrix = extractDataRegion(bitMatrix);
        this.readBits = new BitMatrix(matrix.getWidth(), matrix.getHeight());
    }

    /**
     * Each data region sits inside a frame one module wide, so it takes up size + 2 rows and
     * columns in the symbol. For a 10x10 symbol with one 8x8 region, rows and columns 1 to 8 are
     * copied to 0 to 7 and the frame is dropped. Throws IllegalArgumentException if the height
     * differs from the version's symbol size.
     */
    private BitMatrix extractDataRegion(BitMatrix bitMatrix) {
        int symbolSizeRows = this.version.getSymbolSizeRows();
        int symbolSizeColumns = this.version.getSymbolSizeColumns();
        if (bitMatrix.getHeight() != symbolSizeRows) {
            throw new IllegalArgumentException("Dimension of bitMatrix must match the version size" );
        }
        int dataRegionSizeRows = this.version.getDataRegionSizeRows();
        int dataRegionSizeColumns = this.version.getDataRegionSizeColumns();
        int numDataRegionsRow = symbolSizeRows / dataRegionSizeRows;
        int numDataRegionsColumn = symbolSizeColumns / dataRegionSizeColumns;
        int widthBlock = dataRegionSizeColumns * numDataRegionsColumn;
        int heightBlock = dataRegionSizeRows * numDataRegionsRow;
        BitMatrix blockData = new BitMatrix(widthBlock, heightBlock);
        for (int dataRegionRow = 0 ; dataRegionRow < numDataRegionsRow; ++dataRegionRow) {
            final int sizeDataRegionRow = dataRegionRow * dataRegionSizeRows;
            // Region k starts at k * (size + 2) + 1 in the symbol, skipping the frames of earlier
            // regions and its own leading frame line.
            final int mappingRowOffset = dataRegionRow * (dataRegionSizeRows + 2) + 1;
            for (int dataRegionColumn = 0; dataRegionColumn < numDataRegionsColumn; ++dataRegionColumn) {
                final int sizeDataRegionColumn = dataRegionColumn * dataRegionSizeColumns;
                final int mappingColumnOffset = dataRegionColumn * (dataRegionSizeColumns + 2) + 1;
                for (int i = 0; i < dataRegionSizeRows; ++i) {
                    final int readRowOffset = mappingRowOffset + i;
                    final int writeRowOffset = sizeDataRegionRow + i;
                    for (int j = 0; j < dataRegionSizeColumns; ++j) {
                        final int readColumnOffset = mappingColumnOffset + j;
                        if (bitMatrix.get(readColumnOffset, readRowOffset)) {
                            final int writeColumnOffset = sizeDataRegionColumn + j;
                            blockData.set(writeColumnOffset, writeRowOffset);
                        }
                    }
                }
            }
        }
        return blockData;
    }

    /**
     * Each corner reader packs eight fixed module positions, split between the bottom-left and
     * top-right of the grid, into one byte, with the first position read as the highest bit.
     */
    private int readCorner1(int nbRows, int nbColumns) {
        int currentByte = 0;
        currentByte = (readBit(nbRows - 1, 0, nbRows, nbColumns) ? 1 : 0) << 1;
        currentByte = (readBit(nbRows - 1, 1, nbRows, nbColumns) ? currentByte | 1 : currentByte) << 1;
        currentByte = (readBit(nbRows - 1, 2, nbRows, nbColumns) ? currentByte | 1 : currentByte) << 1;
        currentByte = (readBit(0, nbColumns - 2, nbRows, nbColumns) ? currentByte | 1 : currentByte) << 1;
        currentByte = (readBit(0, nbColumns - 1, nbRows, nbColumns) ? currentByte | 1 : currentByte) << 1;
        currentByte = (readBit(1, nbColumns - 1, nbRows, nbColumns) ? currentByte | 1 : currentByte) << 1;
        currentByte = (readBit(2, nbColumns - 1, nbRows, nbColumns) ? currentByte | 1 : currentByte) << 1;
        currentByte = (readBit(3, nbColumns - 1, nbRows, nbColumns) ? currentByte | 1 : currentByte);
        return currentByte;
    }

    private int readCorner2(int nbRows, int nbColumns) {
        int currentByte = 0;
        currentByte = (readBit(nbRows - 3, 0, nbRows, nbColumns) ? 1 : 0) << 1;
        currentByte = (readBit(nbRows - 2, 0, nbRows, nbColumns) ? currentByte | 1 : currentByte) << 1;
        currentByte = (readBit(nbRows - 1, 0, nbRows, nbColumns) ? currentByte | 1 : currentByte) << 1;
        currentByte = (readBit(0, nbColumns - 4, nbRows, nbColumns) ? currentByte | 1 : currentByte) << 1;
        currentByte = (readBit(0, nbColumns - 3, nbRows, nbColumns) ? currentByte | 1 : currentByte) << 1;
        currentByte = (readBit(0, nbColumns - 2, nbRows, nbColumns) ? currentByte | 1 : currentByte) << 1;
        currentByte = (readBit(0, nbColumns - 1, nbRows, nbColumns) ? currentByte | 1 : currentByte) << 1;
        currentByte = (readBit(1, nbColumns - 1, nbRows, nbColumns) ? currentByte | 1 : currentByte);
        return currentByte;
    }

    private int readCorner3(int nbRows, int nbColumns) {
        int currentByte = 0;
        currentByte = (readBit(nbRows - 1, 0, nbRows, nbColumns) ? 1 : 0) << 1;
        currentByte = (readBit(nbRows - 1, nbColumns - 1, nbRows, nbColumns) ? currentByte | 1 : currentByte) << 1;
        currentByte = (readBit(0, nbColumns - 3, nbRows, nbColumns) ? currentByte | 1 : currentByte) << 1;
        currentByte = (readBit(0, nbColumns - 2, nbRows, nbColumns) ? currentByte | 1 : currentByte) << 1;
        currentByte = (readBit(0, nbColumns - 1, nbRows, nbColumns) ? currentByte | 1 : currentByte) << 1;
        currentByte = (readBit(1, nbColumns - 3, nbRows, nbColumns) ? currentByte | 1 : currentByte) << 1;
        currentByte = (readBit(1, nbColumns - 2, nbRows, nbColumns) ? currentByte | 1 : currentByte) << 1;
        currentByte = (readBit(1, nbColumns - 1, nbRows, nbColumns) ? currentByte | 1 : currentByte);
        return currentByte;
    }

    private int readCorner4(int nbRows, int nbColumns) {
        int currentByte = 0;
        currentByte = (readBit(nbRows - 3, 0, nbRows, nbColumns) ? 1 : 0) << 1;
        currentByte = (readBit(nbRows - 2, 0, nbRows, nbColumns) ? currentByte | 1 : currentByte) << 1;
        currentByte = (readBit(nbRows - 1, 0, nbRows, nbColumns) ? currentByte | 1 : currentByte) << 1;
        currentByte = (readBit(0, nbColumns - 2, nbRows, nbColumns) ? currentByte | 1 : currentByte) << 1;
        currentByte = (readBit(0, nbColumns - 1, nbRows, nbColumns) ? currentByte | 1 : currentByte) << 1;
        currentByte = (readBit(1, nbColumns - 1, nbRows, nbColumns) ? currentByte | 1 : currentByte) << 1;
        currentByte = (readBit(2, nbColumns - 1, nbRows, nbColumns) ? currentByte | 1 : currentByte) << 1;
        currentByte = (readBit(3, nbColumns - 1, nbRows, nbColumns) ? currentByte | 1 : currentByte);
        return currentByte;
    }

    /**
     * Coordinates below zero are wrapped to the opposite edge with an extra shift. For numRows 10
     * and row -1, r becomes 9 and c moves by 4 - (14 & 7), which is -2. Column wrapping runs after
     * row wrapping, so a shifted column can wrap too.
     */
    private boolean readBit(int row,
                            int column,
                            int numRows,
                            int numColumns) {
        int r = row;
        int c = column;
        if (r < 0) {
            r += numRows;
            c += 4 - ((numRows + 4) & 0x07);
        }
        if (c < 0) {
            c += numColumns;
            r += 4 - ((numColumns + 4) & 0x07);
        }

        // BitMatrix takes the column first. The module is marked as read even when its bit is 0.
        readBits.set(c, r);
        return matrix.get(c, r);
    }

    /**
     * Builds one codeword from eight modules around the anchor (row, column): two from row - 2,
     * three from row - 1 and three from the anchor's row, with the highest bit first. The anchor
     * is the bottom-right module, and neighbours that fall off the edge are wrapped by readBit.
     */
    private int readUtahChar(int row, int column, int numRows, int numColumns) {
        int currentByte = 0;
        currentByte = (readBit(row - 2, column - 2, numRows, numColumns) ? 1 : 0) << 1;
        currentByte = (readBit(row - 2, column - 1, numRows, numColumns) ? currentByte | 1 : currentByte) << 1;
        currentByte = (readBit(row - 1, column - 2, numRows, numColumns) ? currentByte | 1 : currentByte) << 1;
        currentByte = (readBit(row - 1, column - 1, numRows, numColumns) ? currentByte | 1 : currentByte) << 1;
        currentByte = (readBit(row - 1, column, numRows, numColumns) ? currentByte | 1 : currentByte) << 1;
        currentByte = (readBit(row, column - 2, numRows, numColumns) ? currentByte | 1 : currentByte) << 1;
        currentByte = (readBit(row, column - 1, numRows, numColumns) ? currentByte | 1 : currentByte) << 1;
        currentByte = (readBit(row, column, numRows, numColumns) ? currentByte | 1 : currentByte);
        return currentByte;
    }

    private static Version buildVersion(BitMatrix bitMatrix) throws FormatException {
        return Version.getVersionForDimensions(bitMatrix.getHeight(), bitMatrix.getWidth());
    }

    Version getVersion() {
        return version;
    }

    /**
     * Walks the grid in diagonal zigzag sweeps, starting at row 4, column 0, and fills one byte
     * per codeword. The walk must yield exactly the version's total codeword count, or a FormatException is
     * thrown.
     */
    byte[] readCodewords() throws FormatException {
        final byte[] codewords = new byte[version.getTotalCodewords()];
        int codewordCount = 0;

        // The walk begins at row 4, column 0, the first anchor that the first upward sweep uses.
        int row = 4;
        int column = 0;

        int numRows = matrix.getHeight();
        int numColumns = matrix.getWidth();

        boolean corner1Read = false;
        boolean corner2Read = false;
        boolean corner3Read = false;
        boolean corner4Read = false;

        // Read all of the codewords
        do {
            // Check the four corner cases
            if ((row == numRows) && (column == 0) && !corner1Read) {
                codewords[codewordCount++] = (byte) readCorner1(numRows, numColumns);
                row -= 2;
                column += 2;
                corner1Read = true;
            } else if ((row == numRows - 2) && (column == 0) && ((numColumns & 0x03) != 0) &&
                    !corner2Read) {
                codewords[codewordCount++] = (byte) readCorner2(numRows, numColumns);
                row -= 2;
                column += 2;
                corner2Read = true;
            } else if ((row == numRows + 4) && (column == 2) && ((numColumns & 0x07) == 0) &&
                    !corner3Read) {
                codewords[codewordCount++] = (byte) readCorner3(numRows, numColumns);
                row -= 2;
                column += 2;
                corner3Read = true;
            } else if ((row == numRows - 2) && (column == 0) && ((numColumns & 0x07) == 4) &&
                    !corner4Read) {
                codewords[codewordCount++] = (byte) readCorner4(numRows, numColumns);
                row -= 2;
                column += 2;
                corner4Read = true;
            } else  {
                // Sweep upward diagonally to the right
                do {
                    // Anchors outside the grid are skipped but still advance the walk. Anchors
                    // already marked in readBits were consumed by a corner or an earlier codeword.
                    if ((row < numRows) && (column >= 0) && !readBits.get(column, row)) {
                        codewords[codewordCount++] = (byte) readUtahChar(row, column, numRows, numColumns);
                    }
                    row -= 2;
                    column += 2;
                } while ((row >= 0) && (column < numColumns));

                // After the upward sweep, this moves the anchor to where the downward sweep
                // starts.
                row += 1;
                column += 3;

                // Sweep downward diagonally to the left
                do {
                    if ((row >= 0) && (column < numColumns) && !readBits.get(column, row)) {
                        codewords[codewordCount++] = (byte) readUtahChar(row, column, numRows, numColumns);
                    }
                    row += 2;
                    column -= 2;
                } while ((row < numRows) && (column >= 0));

                // This shifts the anchor to start the next upward sweep. The outer loop stops only
                // once both row and column have passed their limits.
                row += 3;
                column += 1;

            }
        } while ((row < numRows) || (column < numColumns));

        // A walk that yields fewer codewords than the version requires means the grid does not
        // match the version, so it is rejected.
        if (codewordCount != version.getTotalCodewords()) {
            throw FormatException.getFormatInstance();
        }
        return codewords;
    }

}
