/*
 * Builds and caches static tables for arithmetic on 16-word field values: a base element
 * (tmpElement and unitBlock), a run of 448 elements, and 64 precomputed WorkBuffers entries.
 * ensureInitialized must run first, because buildElements starts from tmpElement and buildMatrices
 * starts from unitBlock. Each init method tests its table, takes its own lock and tests again, so
 * concurrent callers build the table once. buildMatrices derives generatorBits from the
 * LookupTable made by initTables. It then combines repeatedly doubled copies of unitBlock in
 * Gray-code order and divides each entry by its own factor.
 */
package app.text;

public class CipherTables {
    public static int codeLength;
    public static int dataLength;
    public static int errorCapacity;
    public static WorkBuffers[] matrices;
    public static StateBlock2[] elements;
    public static int[] generatorBits;
    public static LookupTable fieldParams;
    public static StateBlock2 workspace = new StateBlock2();
    public static StateBlock2 tmpElement = new StateBlock2();
    public static BlockState unitBlock = new BlockState();
    public static final int[] seedWords = {1420278541, -595116691, 1916432554, -560775795, 1361693039, 1001465014, -2093622250};
    public static Boolean initialized = Boolean.FALSE;
    public static Object initLock = new Object();
    public static Object matrixLock = new Object();
    public static Object elementLock = new Object();

    /**
     * The outer test skips the lock once setup is done, and the inner test stops a second thread
     * that waited on the lock from repeating it. unitBlock is loaded last, from the finished
     * tmpElement.
     */
    public static void ensureInitialized() throws CryptoException {
        if (!initialized) {
            synchronized (initLock) {
                if (!initialized) {
                    FieldArithmetic.initialize(workspace);
                    StateBlock2 b = tmpElement;
                    StateBlock2 ws = workspace;
                    FieldArithmetic.copy(b.roundKeys, ws.roundKeys);
                    FieldArithmetic.copy(b.work, ws.work);
                    FieldArithmetic.setOne(b.tmp);
                    FieldArithmetic.copy(b.buf, ws.roundKeys);
                    FieldArithmetic.copy(b.out, ws.work);
                    FieldArithmetic.load(unitBlock, tmpElement);
                    initialized = true;
                }
            }
        }
    }

    /**
     * An empty array counts as missing. The fixed sizes give h*m*t = 8*4*14 = 448, which clears
     * the 446 minimum, and 8 << 3 = 64 entries.
     */
    public static void initMatrices() throws CryptoException {
        if (matrices == null || matrices.length == 0) {
            synchronized (matrixLock) {
                if (matrices == null || matrices.length == 0) {
                    codeLength = 8;
                    dataLength = 4;
                    errorCapacity = 14;
                    matrices = buildMatrices(codeLength, dataLength, errorCapacity);
                }
            }
        }
    }

    public static void initElements() throws CryptoException {
        if (elements == null || elements.length == 0) {
            synchronized (elementLock) {
                if (elements == null || elements.length == 0) {
                    elements = buildElements();
                }
            }
        }
    }

    /**
     * Returns the cached array when it is present. Otherwise it works on a copy, so tmpElement is
     * left unchanged. Entry 0 is that copy, and each of entries 1..447 is computed from the one
     * before from squares, sums and products of its coordinates, then stored as its own copy.
     */
    public static StateBlock2[] buildElements() throws CryptoException {
        if (elements != null && elements.length != 0) {
            return elements;
        }
        StateBlock2 tmpElement2 = new StateBlock2();
        FieldArithmetic.copyElement(tmpElement2, tmpElement);
        StateBlock2[] elements2 = new StateBlock2[448];
        for (int i = 0; i < elements2.length; i++) {
            elements2[i] = new StateBlock2();
        }
        FieldArithmetic.copyElement(elements2[0], tmpElement2);
        for (int i2 = 1; i2 <= elements2.length - 1; i2++) {
            int[] squareY = new int[16];
            int[] sumOfSquares = new int[16];
            int[] squareX = new int[16];
            FieldArithmetic.multiply(squareX, tmpElement2.roundKeys, tmpElement2.roundKeys);
            FieldArithmetic.multiply(squareY, tmpElement2.work, tmpElement2.work);
            FieldArithmetic.add(sumOfSquares, squareX, squareY);
            FieldArithmetic.add(tmpElement2.buf, tmpElement2.work, tmpElement2.roundKeys);
            FieldArithmetic.multiply(tmpElement2.out, tmpElement2.buf, tmpElement2.buf);
            FieldArithmetic.subtract(tmpElement2.buf, tmpElement2.out, sumOfSquares);
            FieldArithmetic.subtract(tmpElement2.out, squareY, squareX);
            FieldArithmetic.multiply(tmpElement2.roundKeys, tmpElement2.tmp, tmpElement2.tmp);
            FieldArithmetic.add(tmpElement2.tmp, tmpElement2.roundKeys, tmpElement2.roundKeys);
            FieldArithmetic.subtract(squareY, tmpElement2.tmp, sumOfSquares);
            FieldArithmetic.multiply(tmpElement2.tmp, sumOfSquares, squareY);
            FieldArithmetic.multiply(tmpElement2.roundKeys, squareY, tmpElement2.buf);
            FieldArithmetic.multiply(tmpElement2.work, sumOfSquares, tmpElement2.out);
            FieldArithmetic.copyElement(elements2[i2], tmpElement2);
        }
        return elements2;
    }

    /**
     * Returns null, not an exception, when a size is below 1 or h*m*t is below 446. k keeps that
     * product for the bit arithmetic below.
     */
    public static WorkBuffers[] buildMatrices(int h, int m, int t) throws CryptoException {
        int k;
        if (h < 1 || m < 1 || t < 1 || (k = h * m * t) < 446) {
            return null;
        }
        BlockState blockState = new BlockState();
        BlockState blockState2 = new BlockState();
        CipherContext context = new CipherContext();
        int[] vectorTmp = new int[16];
        if (fieldParams == null) {
            initTables();
        }
        FieldArithmetic.copyBlock(blockState, unitBlock);
        int levels = m - 1;
        CipherContext[] contexts = new CipherContext[levels];
        for (int i2 = 0; i2 < contexts.length; i2++) {
            contexts[i2] = new CipherContext();
        }
        // There is one entry per row and per combination of the m-1 levels: h=8 and m=4 give
        // levels=3 and count = 8 << 3 = 64.
        int count = h << levels;
        int[][] factors = new int[count][];
        int[][] inverses = new int[count][];
        WorkBuffers[] tempRegs = new WorkBuffers[count];
        for (int i3 = 0; i3 < tempRegs.length; i3++) {
            tempRegs[i3] = new WorkBuffers();
        }
        for (int i4 = 0; i4 < factors.length; i4++) {
            factors[i4] = new int[16];
            inverses[i4] = new int[16];
        }
        int[] aArr = new int[28];
        // With k=448 this is 448/32+1 = 15 words. All words start as -1, and the top one gains 1
        // << (448 % 32) = 1, which makes it 0.
        int lfsrSize = (k / 32) + 1;
        if (lfsrSize >= 14) {
            int[] aArr2 = new int[lfsrSize];
            for (int i5 = 0; i5 < lfsrSize; i5++) {
                aArr2[i5] = -1;
            }
            int lfsrSize2 = lfsrSize - 1;
            aArr2[lfsrSize2] = (int) (aArr2[lfsrSize2] + (1 << (k % 32)));
            FieldArithmetic.reduceModulo(aArr2, lfsrSize, 0, fieldParams);
            // gR and gSR are 0 and 14 in some order, chosen by the low bit of the reduced first
            // word. If that bit is 1, the reduced words fill the upper half of aArr and mixWords
            // writes the lower half; if it is 0, the halves are swapped.
            int gR = (aArr2[0] & 1) * 14;
            int gSR = (~aArr2[0] & 1) * 14;
            for (int i6 = 0; i6 <= 13; i6++) {
                aArr[gR + i6] = aArr2[i6];
            }
            FieldArithmetic.mixWords(aArr, gSR, aArr2, 14, fieldParams.table, fieldParams.count, -1);
            if (fieldParams.offset > 0) {
                int size = (gSR + fieldParams.size) - 1;
                aArr[size] = (int) (aArr[size] + (1 << fieldParams.offset));
            }
            generatorBits = aArr;
            int row = 0;
            int lastRow;
            // For each level, blockState2 collects the block as it stood when that level began.
            // The block is doubled t times per level in all: once before being saved in contexts,
            // and t-1 times after. The last level of the last row breaks before any doubling.
            while (row <= (lastRow = h - 1)) {
                for (int level = 0; level <= levels; level++) {
                    if (level > 0) {
                        FieldArithmetic.toContext(context, blockState);
                        FieldArithmetic.addContext(blockState2, context);
                    } else {
                        FieldArithmetic.copyBlock(blockState2, blockState);
                    }
                    if (level == levels && row == lastRow) {
                        break;
                    }
                    FieldArithmetic.doubleBlock(blockState);
                    if (level < levels) {
                        FieldArithmetic.toContext(contexts[level], blockState);
                    }
                    for (int round = 0; round <= t - 2; round++) {
                        FieldArithmetic.doubleBlock(blockState);
                    }
                }
                // Walks the entries of this row in Gray code order, changing one level per step
                int step = 0;
                while (true) {
                    int gray = step ^ (step >>> 1);
                    int nextRow = row + 1;
                    // The base index has the low level bits all set, so XOR with gray fills this
                    // row from the top of its range. For row 0, gray 0,1,3,2,6,7,5,4 gives indexes
                    // 7,6,4,5,1,0,2,3.
                    int index = ((nextRow << levels) - 1) ^ gray;
                    FieldArithmetic.toContext(context, blockState2);
                    FieldArithmetic.copyBuffers(tempRegs[index], context.state);
                    FieldArithmetic.copy(factors[index], context.words);
                    if (step >= (1 << levels) - 1) {
                        row = nextRow;
                        break;
                    }
                    int next = step + 1;
                    step = next;
                    // Consecutive Gray codes differ in one bit, and the loop turns that bit into
                    // its position. For example, step 1 to 2 gives codes 1 and 3, so changed is 2
                    // and bit is 1.
                    int changed = next ^ (next >>> 1) ^ gray;
                    int bit = 0;
                    while (changed > 1) {
                        changed >>>= 1;
                        bit++;
                    }
                    // If the changed bit was set in the previous code, contexts[bit] is combined
                    // through addContext. Otherwise the inline arithmetic below combines the two.
                    // Step 2 to 3 has codes 3 and 2 with bit 0 set, so it takes addContext.
                    if ((gray & (1 << bit)) > 0) {
                        FieldArithmetic.addContext(blockState2, contexts[bit]);
                        continue;
                    }
                    CipherContext h2 = contexts[bit];
                    int[] product = new int[16];
                    FieldArithmetic.multiply(product, blockState2.keyC, h2.words);
                    System.arraycopy(product, 0, blockState2.keyC, 0, product.length);
                    WorkBuffers buffers = h2.state;
                    int[] partA = new int[16];
                    int[] partB = new int[16];
                    FieldArithmetic.subtract(partB, blockState2.keyB, blockState2.keyA);
                    FieldArithmetic.multiply(partA, buffers.work, partB);
                    FieldArithmetic.add(partB, blockState2.keyA, blockState2.keyB);
                    FieldArithmetic.multiply(blockState2.keyB, buffers.state, partB);
                    FieldArithmetic.multiply(partB, blockState2.keyE, blockState2.keyD);
                    FieldArithmetic.multiply(blockState2.keyA, buffers.temp, partB);
                    FieldArithmetic.add(blockState2.keyE, partA, blockState2.keyB);
                    FieldArithmetic.subtract(blockState2.keyD, blockState2.keyB, partA);
                    FieldArithmetic.add(blockState2.keyB, blockState2.keyA, blockState2.keyC);
                    FieldArithmetic.subtract(partA, blockState2.keyC, blockState2.keyA);
                    FieldArithmetic.multiply(blockState2.keyC, partA, blockState2.keyB);
                    FieldArithmetic.multiply(blockState2.keyA, blockState2.keyB, blockState2.keyD);
                    FieldArithmetic.multiply(blockState2.keyB, partA, blockState2.keyE);
                }
            }
            // Inverts all factors with a single field inversion
            int[] inverse = new int[16];
            // At first each inverses[i] holds the product of f0..f(i-1), and inverses[0] holds the
            // product of all factors, which is inverted once. Walking j down from count-1, the
            // running inverse times the prefix gives 1/f(j). The running inverse times f(j) then
            // drops that factor, so inverses[0] ends as 1/f0.
            if (count != 0) {
                if (count == 1) {
                    FieldArithmetic.invert(inverses[0], factors[0]);
                } else {
                    FieldArithmetic.copy(inverses[1], factors[0]);
                    for (int i10 = 1; i10 <= count - 2; i10++) {
                        FieldArithmetic.multiply(inverses[i10 + 1], inverses[i10], factors[i10]);
                    }
                    int j = count - 1;
                    FieldArithmetic.multiply(inverses[0], inverses[j], factors[j]);
                    FieldArithmetic.invert(inverse, inverses[0]);
                    System.arraycopy(inverse, 0, inverses[0], 0, inverse.length);
                    for (; j >= 1; j--) {
                        FieldArithmetic.multiply(inverse, inverses[j], inverses[0]);
                        System.arraycopy(inverse, 0, inverses[j], 0, inverse.length);
                        FieldArithmetic.multiply(inverse, inverses[0], factors[j]);
                        System.arraycopy(inverse, 0, inverses[0], 0, inverse.length);
                    }
                }
            }
            // Each entry's state, work and temp are multiplied by the inverse of that entry's own
            // factor and then normalized.
            for (int i12 = 0; i12 <= count - 1; i12++) {
                FieldArithmetic.multiply(vectorTmp, tempRegs[i12].state, inverses[i12]);
                FieldArithmetic.normalize(vectorTmp);
                System.arraycopy(vectorTmp, 0, tempRegs[i12].state, 0, vectorTmp.length);
                FieldArithmetic.multiply(vectorTmp, tempRegs[i12].work, inverses[i12]);
                FieldArithmetic.normalize(vectorTmp);
                System.arraycopy(vectorTmp, 0, tempRegs[i12].work, 0, vectorTmp.length);
                FieldArithmetic.multiply(vectorTmp, tempRegs[i12].temp, inverses[i12]);
                FieldArithmetic.normalize(vectorTmp);
                System.arraycopy(vectorTmp, 0, tempRegs[i12].temp, 0, vectorTmp.length);
            }
            // The table is returned only when isZero reports 0 for inverses[0]. Any other result
            // throws CryptoException.
            if (FieldArithmetic.isZero(inverses[0]) == 0) {
                return tempRegs;
            }
            throw new CryptoException(StringTable.formatThreeInts(18, 18, 76));
        }
        throw new CryptoException(StringTable.formatThreeInts(0, 18, 53));
    }

    /**
     * Creates the LookupTable from the seven seedWords only when none exists yet.
     */
    public static void initTables() {
        if (fieldParams == null) {
            int length = seedWords.length;
            fieldParams = new LookupTable(14, 30, length, seedWords);
        }
    }
}
