/*
 * Arbitrary-precision signed integers stored as 32-bit words, least significant first, in a fixed
 * 768-word array, with a used-word count and a sign flag. Every operation is a static method that
 * writes into a BigNat the caller supplies, so callers allocate working values and reuse them.
 * Bytes enter through fromBytes or readWords; values are then combined by signed add and subtract,
 * which rest on magnitude helpers, and by multiply, bitwise remainder (modPow), binary extended
 * Euclid (modInverse) and Montgomery multiplication. Several methods throw CryptoException when a
 * word count passes the 768-word capacity, and signed add and subtract briefly flip the sign flags
 * of their operands.
 */
package app.text;

public class BigNat {
    /**
     * Text for the CryptoException thrown when a word count or bit index exceeds the 768-word
     * capacity; it is decoded once, when the class loads.
     */
    public static final String rangeMessage = StringDecoder.xorDecode("", 0, 16, 117);
    /**
     * Text for the CryptoException thrown when a divisor or modulus is zero.
     */
    public static final String divisorMessage = StringDecoder.xorDecode("", 16, 16, 103);

    /**
     * The all-zero words array of this shared instance is the zero source for the arraycopy calls
     * in readWords and setToOne, so it must never be modified.
     */
    public static final BigNat ZERO = new BigNat(0);
    public static final BigNat ONE = new BigNat(1);

    /**
     * Number of meaningful words; words at or above it may hold stale data, and comparisons such
     * as isGreater assume leading zero words have been trimmed.
     */
    public int wordCount;
    /**
     * Capacity of 768 words, i.e. 24576 bits; words[0] holds the least significant 32 bits.
     */
    public int[] words = new int[768];
    /**
     * Sign of the value; the magnitude in words is the same for either sign.
     */
    public boolean positive;

    public BigNat() {
        // A default-constructed BigNat holds 1, which modInverse relies on for its starting
        // coefficient.
        this(1);
    }

    public BigNat(int initialValue) {
        // Higher words are already zero from array creation.
        words[0] = initialValue;
        wordCount = 1;
        positive = true;
    }

    // Fills the first 'count' words of a with random data and clears the remaining words
    public static void readWords(BigNat a, int count) throws CryptoException {
        // Each value also needs the word at index count, so count must stay below the capacity.
        if (count >= 768) throw new CryptoException(rangeMessage);

        StreamCipherBase rnd = RandomBytes.defaultRandomSource();
        byte[] intBuffer = new byte[4];

        for (int i = 0; i < count; i++) {
            RandomBytes.fillFrom(rnd, intBuffer, 0, intBuffer.length);
            // Each group of four random bytes is read as one big-endian 32-bit word.
            a.words[i] = (int) HeaderEncoder.readLongBigEndian(intBuffer, 0, 4);
        }
        a.wordCount = count;
        a.positive = true;
        // Clears everything above the new top so no stale words remain; the count is not trimmed,
        // so a random zero top word stays counted.
        System.arraycopy(BigNat.ZERO.words, 0, a.words, a.wordCount, 768 - a.wordCount);
    }

    // Convert big-endian bytes to int[] array
    public static void fromBytes(byte[] inBytes, BigNat dest) throws CryptoException {
        fromBytesRange(inBytes, 0, inBytes.length, dest);
    }

    public static void fromBytesRange(byte[] inBytes, int offset, int count, final BigNat dest) throws CryptoException {
        if (count >>> 2 > 768) throw new CryptoException(rangeMessage);

        // Full 4-byte groups first; count then tracks how many leading bytes remain unread.
        dest.wordCount = count >> 2;
        int i = 0;
        while (i < dest.wordCount) {
            // Groups are taken from the end of the range, because input is big-endian and words
            // are little-endian; for 6 bytes b0..b5 this gives words[0] = b2b3b4b5 and leaves
            // count = 2.
            dest.words[i] = (inBytes[offset + count - 4] & 0xFF) << 24
                            | (inBytes[offset + count - 3] & 0xFF) << 16
                            | (inBytes[offset + count - 2] & 0xFF) << 8
                            | (inBytes[offset + count - 1] & 0xFF);
            i++;
            count -= 4;
        }

        int bitsFilled = 0;
        // Leftover 1 to 3 leading bytes form a partial top word, and an empty range still yields
        // one zero word.
        if (count > 0 || dest.wordCount == 0) {
            dest.wordCount++;
            dest.words[dest.wordCount - 1] = 0;
            while (count > 0) {
                // Bytes are taken right to left at shifts 0, 8, 16; leftover b0 b1 gives words[1]
                // = b0 << 8 | b1.
                dest.words[dest.wordCount - 1] |= ((inBytes[offset + count - 1] & 0xFF) << bitsFilled)
                        | (dest.words[dest.wordCount - 1]);
                count--;
                bitsFilled += 8;
            }
        }
        // Verify if the last most-significant word is zero and adjust word count
        while (dest.words[dest.wordCount - 1] == 0 && dest.wordCount > 1) {
            dest.wordCount--;
        }
    }

    // Returns 1-based bit 'bitNum' from a[]
    public static int getBit(BigNat a, int bitNum) {
        // bitNum 1 reads bit 0 of words[0] and bitNum 33 reads bit 0 of words[1]; no check against
        // wordCount is made.
        return (a.words[(bitNum - 1) >> 5] >>> ((bitNum - 1) & 0x1F)) & 1;
    }

    // Sets 0-based bit 'bitNum' in 'a' to 0 or 1, growing the word count if needed
    public static void setBit(BigNat a, int bitNum, boolean bit) throws CryptoException {
        if (a.wordCount > 768) throw new CryptoException(rangeMessage);

        int wordNo = bitNum >>> 5;
        if (wordNo >= 768) throw new CryptoException(rangeMessage);

        if (bit) {
            a.words[wordNo] |= (1 << (bitNum & 0x1F));
        } else {
            a.words[wordNo] &= ~(1 << (bitNum & 0x1F));
        }
        // Setting a bit above the top grows the count to include its word, but clearing a bit
        // never shrinks the count.
        if (wordNo >= a.wordCount) {
            a.wordCount = wordNo + 1;
        }
    }

    // Left-shift array a[] by one bit
    public static void shiftLeftOne(BigNat a) throws CryptoException {
        int i = a.wordCount;
        if (i >= 768) throw new CryptoException(rangeMessage);

        // Clears the word above the top so the bit carried out of the old top word lands in a
        // clean word.
        a.words[i] = 0;
        // Runs from the top down so each word reads its lower neighbour's top bit before that
        // neighbour is shifted.
        while (i >= 1) {
            a.words[i] = (a.words[i] << 1) | (a.words[i - 1] >>> 31);
            i--;
        }
        a.words[0] <<= 1;
        // The count grows only if a bit crossed into the new word: a single word 0x80000000
        // becomes words[1] = 1, words[0] = 0, wordCount 2.
        if (a.words[a.wordCount] != 0) a.wordCount++;
    }

    // Right-shift array a[] by one
    public static void shiftRightOne(BigNat a) throws CryptoException {
        int i = a.wordCount;
        if (i > 768) throw new CryptoException(rangeMessage);

        // Clears the word above the top so a zero is shifted into the top word's highest bit.
        a.words[i] = 0;

        i = 0;
        while (i < a.wordCount) {
            // Runs bottom up, each word taking its upper neighbour's lowest bit as its highest
            // bit.
            a.words[i] = (a.words[i] >>> 1) | (a.words[i + 1] << 31);
            i++;
        }
        i = a.wordCount;

        // A one-bit shift can empty only the top word, so at most one word is dropped.
        if (a.words[i - 1] == 0 && i > 1) a.wordCount--;
    }

    // Right-shift array a[] by shiftCount bits
    public static void shiftRightBits(BigNat a, int shiftCount) throws CryptoException {
        if (shiftCount == 0) return;

        int i = a.wordCount;
        if (i > 768) throw new CryptoException(rangeMessage);

        // Splits the shift into whole words and leftover bits, e.g. 37 gives one word and 5 bits.
        int resultShift = shiftCount & 0x1F;
        int wordCount = shiftCount >>> 5;

        // If every word is shifted out, the result is a single zero word.
        if (wordCount >= i) {
            a.wordCount = 1;
            a.words[0] = 0;
            return;
        }

        if (resultShift == 0) {
            i = 0;
            while (i < a.wordCount - wordCount) {
                a.words[i] = a.words[i + wordCount];
                i++;
            }
            a.wordCount -= wordCount;

        } else {
            i = 0;
            while (i < a.wordCount - wordCount - 1) {
                // Each result word joins the high bits of its source word with the low bits of the
                // next word up.
                a.words[i] = (a.words[i + wordCount] >>> resultShift) | (a.words[i + wordCount + 1] << (32 - resultShift));
                i++;
            }
            // The top result word has no upper neighbour, so it takes only the shifted top source
            // word.
            a.words[a.wordCount - wordCount - 1] = (a.words[a.wordCount - 1] >>> resultShift);

            // The top word may have emptied; one word is dropped then, but never the last
            // remaining word.
            if (a.words[a.wordCount - wordCount - 1] == 0 && a.wordCount - wordCount > 1) {
                a.wordCount -= (wordCount + 1);    // Resultant array is 1 words smaller on left side
            } else {
                a.wordCount -= wordCount;        // Resultant array is equal word-size as original
            }
        }
    }

    // Signed addition: result = a + b
    public static void add(BigNat a, BigNat b, BigNat result) throws CryptoException {
        if (a.wordCount > 768 || b.wordCount > 768) throw new CryptoException(rangeMessage);

        // Mixed signs are routed to subtract with b's flag cleared for the call; it is restored
        // afterwards unless b is also the result, whose sign subtract has already set.
        if (a.positive && !b.positive) {            // a + -b  = a - b
            b.positive = true;
            subtract(a, b, result);
            if (b != result) b.positive = false;
        } else if (!a.positive && b.positive) {    // -a + b  = b - a
            a.positive = true;
            subtract(b, a, result);
            if (a != result) a.positive = false;
        } else if (a.wordCount < b.wordCount) {
            addAbs(b, a, result);
        } else {
            addAbs(a, b, result);
        }
    }

    // Magnitude addition, assuming a has at least as many words as b
    public static void addAbs(BigNat a, BigNat b, BigNat result) {
        result.positive = true;
        int i = 0;
        long temp;
        boolean carrySet = false;
        int[] aA = a.words;
        int[] bA = b.words;
        int[] r = result.words;
        int aLen = a.wordCount;
        int bLen = b.wordCount;

        // temp carries between words: each step adds the high half of the previous 64-bit sum.
        temp = 0;
        while (i < bLen) {
            temp = (aA[i] & 0xFFFFFFFFL) + (bA[i] & 0xFFFFFFFFL) + (temp >>> 32);
            r[i] = (int) temp;
            i++;
        }
        // Records whether the last word shared with b overflowed.
        if ((temp >>> 32) != 0) carrySet = true;

        // The carry ripples up through a's words only while an increment wraps a word to zero.
        while (i < aLen && carrySet) {
            r[i] = aA[i] + 1;
            carrySet = (r[i] == 0);
            i++;
        }

        while (i < aLen) {
            r[i] = aA[i];
            i++;
        }
        // A carry left over past a's top word becomes a new top word of 1.
        if (carrySet) {
            result.words[aLen] = 1;
            result.wordCount = aLen + 1;
        } else {
            result.wordCount = aLen;
        }
        // Reached through add only with equal signs, so both negative means a negative sum.
        if (!a.positive && !b.positive) result.positive = false;
    }

    // Signed subtraction: result = a - b
    public static void subtract(BigNat a, BigNat b, BigNat result) throws CryptoException {
        // Each sign combination is reduced to an operation on non-negative operands; flags flipped
        // for the call are restored unless that object is the result.
        if (!a.positive && b.positive) {                // -a - b  = -(a + b)
            a.positive = true;
            add(a, b, result);
            a.positive = false;
            result.positive = false;
        } else if (a.positive && !b.positive) {        // a - -b  = a + b
            b.positive = true;
            add(a, b, result);
            b.positive = false;
            result.positive = true;
        } else if (!a.positive && !b.positive) {        // -a - -b = b - a
            a.positive = true;
            b.positive = true;
            subtract(b, a, result);
            if (b != result) b.positive = false;
            if (a != result) a.positive = false;
        } else {
            // Both non-negative: the larger magnitude goes first, and the difference is negative
            // when b is larger.
            if (isGreater(b, a)) {
                subtractAbs(b, a, result);
                result.positive = false;
            } else {
                subtractAbs(a, b, result);
            }
            if (!a.positive && !b.positive) result.positive = !result.positive;
        }
    }

    // Magnitude subtraction: result = |a| - |b|, assuming |a| >= |b|
    public static void subtractAbs(BigNat a, BigNat b, BigNat result) {
        // Equal magnitudes give zero, since setToOne clears the value.
        if (isEqual(a, b)) {
            setToOne(result);
            return;
        }
        int i;
        int bLen = b.wordCount;
        long temp;

        int[] r = result.words;
        int[] aA = a.words;
        int[] bA = b.words;

        boolean borrowSet = false;
        i = 0;
        temp = 0;
        while (i < bLen) {
            // The arithmetic shift of the previous difference yields -1 after a negative step,
            // serving as the borrow; 0 - 1 stores 0xFFFFFFFF and borrows -1.
            temp = (aA[i] & 0xFFFFFFFFL) - (bA[i] & 0xFFFFFFFFL) + (temp >> 32);
            r[i] = (int) temp;
            i++;
        }
        if ((temp >> 32) != 0) borrowSet = true;

        // The borrow keeps rippling while a decremented word wraps from 0 to 0xFFFFFFFF.
        while (i < a.wordCount && borrowSet) {
            r[i] = aA[i] - 1;
            borrowSet = (r[i] == -1);
            i++;
        }
        while (i < a.wordCount) {
            r[i] = aA[i];
            i++;
        }
        result.wordCount = a.wordCount;

        // The difference can be much shorter than a, so zero top words are trimmed.
        while (result.words[result.wordCount - 1] == 0 && result.wordCount > 1) {
            result.wordCount--;
        }
        result.positive = true;
    }

    // result = a * b
    public static void multiply(BigNat a, BigNat b, BigNat result) throws CryptoException {
        if (a.wordCount > 768 || b.wordCount > 768) throw new CryptoException(rangeMessage);

        // A zero operand yields zero via setToOne.
        if (isZero(a) || isZero(b)) {
            setToOne(result);
            return;
        }
        long temp = 0, cprev = 0;
        int i, j, t_lo;
        int resIndex = 0;
        int aWordCount = a.wordCount;
        int bWordCount = b.wordCount;
        int[] aWA = a.words;
        int[] bWA = b.words;
        int[] rWA = result.words;

        // First row: b times a[0], carrying between words; result must be a different object from
        // a and b, because rows overwrite result words while inputs are still read.
        for (j = 0; j < bWordCount; j++) {
            temp = (bWA[j] & 0xFFFFFFFFL) * (aWA[0] & 0xFFFFFFFFL) + cprev;
            rWA[resIndex++] = (int) temp;
            cprev = temp >>> 32;
        }
        // The first row's final carry becomes word bWordCount.
        rWA[resIndex] = (int) cprev;

        for (i = 1; i < aWordCount; i++) {
            temp = 0;
            t_lo = aWA[i];
            j = 0;
            resIndex = i;
            while (j < bWordCount) {
                // Product plus existing word plus carry peaks at (2^32-1)^2 + 2(2^32-1) = 2^64-1,
                // so the unsigned 64-bit sum never overflows.
                temp = (bWA[j] & 0xFFFFFFFFL) * (t_lo & 0xFFFFFFFFL) + (rWA[resIndex] & 0xFFFFFFFFL) + temp;
                rWA[resIndex++] = (int) temp;
                temp = temp >>> 32;
                j++;
            }
            // Row i's last carry lands just above its last written word, at index bWordCount + i.
            rWA[bWordCount + i] = (int) temp;
        }
        // The product fits in the sum of word counts; normalize then drops a zero top word.
        result.wordCount = aWordCount + bWordCount;
        // Positive exactly when the operand signs match.
        result.positive = !(a.positive ^ b.positive);
        normalize(result);
    }

    // Drops leading zero words, keeping at least one word
    public static void normalize(BigNat a) throws CryptoException {
        int i = a.wordCount;

        if (i > 768) throw new CryptoException(rangeMessage);

        // Scans down from the top but stops at index 0, so at least one word remains.
        i--;
        while (i > 0 && a.words[i] == 0) i--;
        a.wordCount = i + 1;
    }

    /**
     * Swaps the objects held in one-element arrays, which modInverse uses as rebindable references
     * so a temporary can become the live value without copying.
     */
    public static void swap(BigNat[] a, BigNat[] b) {
        BigNat c = a[0];
        a[0] = b[0];
        b[0] = c;
    }

    // Returns true if a == 0
    public static boolean isZero(BigNat a) {
        // Fast path for an empty or single-zero value; otherwise every counted word is scanned,
        // since untrimmed values may have zero words.
        if (a.wordCount < 1 || (a.wordCount == 1 && a.words[0] == 0)) return true;
        int i = 0;
        while (i < a.wordCount) {
            if (a.words[i] != 0) return false;
            i++;
        }
        return true;
    }

    // Returns true if the 0-based bit 'bitIndex' of a is set
    public static boolean testBit(BigNat a, int bitIndex) {
        if (bitIndex < 0) return false;
        // No check against wordCount is made, so bits above the top read whatever the array holds.
        return (a.words[bitIndex >>> 5] & (1 << (bitIndex & 0x1F))) != 0;
    }

    // Returns true if |a| > |b|
    public static boolean isGreater(BigNat a, BigNat b) {
        // Equal counts compare from the top down to the first differing word, or word 0, as
        // unsigned values; signs are ignored.
        if (a.wordCount == b.wordCount) {
            int i = a.wordCount - 1;
            while (i > 0 && a.words[i] == b.words[i]) i--;
            return greaterSigned(a.words[i], b.words[i]);
        }
        // Different counts decide the result outright, which is correct only for trimmed values.
        return a.wordCount > b.wordCount;
    }

    // Returns true if a == b (a positive and a negative zero are equal)
    public static boolean isEqual(BigNat a, BigNat b) {
        int i = 0;
        if (a.wordCount != b.wordCount) return false;
        // Opposite signs are unequal unless both values are zero; counts must also match, so
        // untrimmed values never equal trimmed ones.
        if ((a.positive ^ b.positive) && !(isZero(a) && isZero(b))) return false;
        while (i < a.wordCount) {
            if (a.words[i] != b.words[i]) return false;
            i++;
        }
        return true;
    }

    // Returns true if a is even
    public static boolean isEven(BigNat a) {
        return (a.words[0] & 1) == 0;
    }

    // Sets a to 0
    public static void setToOne(BigNat a) {
        // Clears the full capacity and sets the count to 1; the sign flag is left unchanged.
        System.arraycopy(BigNat.ZERO.words, 0, a.words, 0, 768);
        a.wordCount = 1;
    }

    public static void copyFrom(BigNat dst, BigNat src) {
        // Copies the full capacity, so even words above the count match the source.
        System.arraycopy(src.words, 0, dst.words, 0, 768);
        dst.wordCount = src.wordCount;
        dst.positive = src.positive;
    }

    // Estimate the bitLength
    public static int bitLength(BigNat a) {
        // Skips zero top words, but never goes below index 1.
        int i = a.wordCount - 1;
        while (i > 1 && a.words[i] == 0) i--;

        int t = a.words[i];
        int bitLen = (i << 5);

        // greaterSigned(t, 0) holds while t is nonzero as an unsigned value, so this counts t's
        // significant bits; a top word 5 at index 1 gives 32 + 3 = 35.
        while (greaterSigned(t, 0)) {
            t >>>= 1;
            bitLen++;
        }
        return bitLen;
    }

    // Bitwise long division remainder: result = x mod y
    public static void modPow(BigNat x, BigNat y, BigNat result) throws CryptoException {
        if (x.wordCount > 768 || y.wordCount > 768 || y.wordCount > 768) {
            throw new CryptoException(rangeMessage);
        }
        if (isZero(y)) {
            throw new CryptoException(divisorMessage);
        }
        BigNat tmp = new BigNat();
        // The remainder starts at zero.
        setToOne(result);

        // Walks x's bits from the top (1-based index bitLength) down to 1, so each step computes
        // 2·result + bit and reduces it once; the value stays below 2y, so one subtraction is
        // enough. For x = 13, y = 5 it yields 1, 3, 1, 3.
        int i = bitLength(x);

        while (i >= 1) {
            shiftLeftOne(result);
            result.words[0] |= getBit(x, i);
            // if result >= y then subtract
            if (isGreater(result, y)) {
                subtract(result, y, tmp);
                copyFrom(result, tmp);
            } else if (isEqual(result, y)) {
                setToOne(result);
            }
            i--;
        }
    }

    // Binary extended Euclid: gcd = gcd(val, modulus), inverse = val^-1 mod modulus
    public static void modInverse(BigNat val, BigNat modulus, BigNat gcd, BigNat inverse) throws CryptoException {
        if (modulus.wordCount > 768 || val.wordCount > 768)
            throw new CryptoException(rangeMessage);
        if (isZero(modulus) || isZero(val))
            throw new CryptoException(divisorMessage);

        // Default construction makes each of these 1; cp keeps this as its starting value.
        BigNat x = new BigNat(),
                y = new BigNat(),
                p = new BigNat(),
                q = new BigNat(),
                s = new BigNat(),
                t = new BigNat();
        // One-element arrays let swap exchange the live coefficient with tmp.
        final BigNat[] tmp = {new BigNat()};
        final BigNat[] cp = {new BigNat()};
        final BigNat[] cq = {new BigNat()};
        final BigNat[] dp = {new BigNat()};
        final BigNat[] dq = {t};
        BigNat[] s_pt = {s};

        // x holds modulus and y holds val for the whole loop; p and q start as copies of them
        // after the shared factors of two are removed.
        copyFrom(x, modulus);
        copyFrom(y, val);

        // s gathers the factor of two shared by both inputs.
        s_pt[0].wordCount = 1;
        s_pt[0].words[0] = 1;

        // Strips common powers of two from x and y, doubling s for each.
        while (isEven(x) && isEven(y)) {
            shiftRightOne(x);
            shiftRightOne(y);
            shiftLeftOne(s_pt[0]);
        }
        copyFrom(p, x);
        copyFrom(q, y);

        // cq and dp start at zero and dq at one, so p = cp·x + cq·y and q = dp·x + dq·y hold from
        // the start and after each step.
        setToOne(cq[0]);
        setToOne(dp[0]);
        dq[0].wordCount = 1;
        dq[0].words[0] = 1;

        for (; ; ) {
            while (isEven(p)) {
                shiftRightOne(p);
                if (isEven(cp[0]) && isEven(cq[0])) {
                    shiftRightOne(cp[0]);
                    shiftRightOne(cq[0]);
                } else {
                    // When cp or cq is odd, adding y to cp and subtracting x from cq keeps cp·x +
                    // cq·y unchanged, so the pair can be halved along with p.
                    add(cp[0], y, tmp[0]);
                    swap(cp, tmp);
                    shiftRightOne(cp[0]);
                    subtract(cq[0], x, tmp[0]);
                    swap(cq, tmp);
                    shiftRightOne(cq[0]);
                }
            }
            while (isEven(q)) {
                shiftRightOne(q);
                if (isEven(dp[0]) && isEven(dq[0])) {
                    shiftRightOne(dp[0]);
                    shiftRightOne(dq[0]);
                } else {
                    // The same adjustment keeps q = dp·x + dq·y while q is halved.
                    add(dp[0], y, tmp[0]);
                    swap(dp, tmp);
                    shiftRightOne(dp[0]);
                    subtract(dq[0], x, tmp[0]);
                    swap(dq, tmp);
                    shiftRightOne(dq[0]);
                }
            }
            // The larger of p and q loses the smaller, and its coefficient pair loses the other
            // pair, preserving both relations.
            if (isGreater(p, q) || isEqual(p, q)) {
                subtract(p, q, p);
                subtract(cp[0], dp[0], tmp[0]);
                swap(cp, tmp);
                subtract(cq[0], dq[0], tmp[0]);
                swap(cq, tmp);
            } else {
                subtract(q, p, q);
                subtract(dp[0], cp[0], tmp[0]);
                swap(dp, tmp);
                subtract(dq[0], cq[0], tmp[0]);
                swap(dq, tmp);
            }
            if (isZero(p)) {
                // When p reaches zero, q is the odd part of the gcd, and multiplying by s restores
                // the shared power of two.
                multiply(s_pt[0], q, tmp[0]);
                swap(s_pt, tmp);
                // swap may have moved s into another object, so the local name is rebound to the
                // live one.
                if (s_pt[0] != s) s = s_pt[0];

                // dq satisfies dq·val ≡ q modulo x; adding modulus until it is non-negative gives
                // the returned inverse.
                while (!dq[0].positive) {
                    add(dq[0], modulus, tmp[0]);
                    swap(tmp, dq);
                }
                if (t != dq[0]) t = dq[0];
                copyFrom(gcd, s);
                copyFrom(inverse, t);
                return;
            }
        }
    }

    // Montgomery multiplication of a and b modulo n over nLen words; n0 is the per-word reduction factor
    public static void montgomeryMultiply(BigNat a, BigNat b, BigNat n, int n0, int nLen, BigNat result) throws CryptoException {
        // Sanity checks
        if (a.wordCount > 768 || b.wordCount > 768 || n.wordCount > 768 || nLen >= 768)
            throw new CryptoException(rangeMessage);
        if (isZero(n)) throw new CryptoException(divisorMessage);

        int i, j;

        // Clear result[]
        j = 0;
        // Clears nLen words plus one overflow word above them.
        while (j < nLen + 1) {
            result.words[j] = 0;
            j++;
        }
        int b0 = b.words[0];
        // Each outer step adds a[i] * b + m * n and shifts the sum right by one word
        i = 0;
        while (i < nLen) {
            int aWord = a.words[i];
            // m is computed with 32-bit wraparound; the low word of a[i]·b + m·n + result becomes
            // zero only when n0·n.words[0] ≡ -1 mod 2^32.
            int m = (aWord * b0 + result.words[0]) * n0;
            long aLong = aWord & 0xFFFFFFFFL;
            long ab = aLong * (b.words[0] & 0xFFFFFFFFL);
            long mLong = m & 0xFFFFFFFFL;
            long mn = mLong * (n.words[0] & 0xFFFFFFFFL);
            // The low word of this sum is dropped (it is zero by the choice of m); only its carry
            // and the high halves of both products carry on.
            long carry = (((ab & 0xFFFFFFFFL) + (mn & 0xFFFFFFFFL) + (result.words[0] & 0xFFFFFFFFL)) >>> 32)
                    + (ab >>> 32) + (mn >>> 32);
            // The carry can exceed 32 bits, so it is held as low and high words.
            int carryLo = (int) carry;
            int carryHi = (int) (carry >>> 32);

            j = 1;
            while (j < nLen) {
                ab = aLong * (b.words[j] & 0xFFFFFFFFL);
                mn = mLong * (n.words[j] & 0xFFFFFFFFL);
                long sum = (ab & 0xFFFFFFFFL) + (mn & 0xFFFFFFFFL) + (result.words[j] & 0xFFFFFFFFL)
                        + (carryLo & 0xFFFFFFFFL);
                // Writing to index j-1 performs the one-word right shift for this step.
                result.words[j - 1] = (int) sum;
                carry = (sum >>> 32) + (ab >>> 32) + (mn >>> 32) + (carryHi & 0xFFFFFFFFL);
                carryLo = (int) carry;
                carryHi = (int) (carry >>> 32);
                j++;
            }
            // The old overflow word plus the carry fills the two top positions.
            long top = (result.words[nLen] & 0xFFFFFFFFL) + (carryLo & 0xFFFFFFFFL);
            result.words[nLen - 1] = (int) top;
            result.words[nLen] = (int) ((top >>> 32) + (carryHi & 0xFFFFFFFFL));
            i++;
        }
        // After trimming, one conditional subtraction brings the sum below n; with inputs below n
        // the result is a·b·2^(-32·nLen) mod n.
        result.wordCount = nLen + 1;
        normalize(result);
        if (isGreater(result, n) || isEqual(result, n))
            subtract(result, n, result);
        // The count is set back to nLen, so the result keeps nLen words even when top words are
        // zero.
        result.wordCount = nLen;
    }

    // Returns true if x > y when both are read as unsigned ints
    public static boolean greaterSigned(int x, int y) {
        // XOR with both sign tests flips the signed comparison exactly when one operand has its
        // top bit set; x = -1, y = 1 gives false ^ true ^ false = true.
        return (x > y) ^ (x < 0) ^ (y < 0);
    }

    // Returns true if x < y when both are read as unsigned ints
    public static boolean lessSigned(int x, int y) {
        // Uses the same sign-flip trick: x = 1, y = -1 gives false ^ false ^ true = true.
        return (x < y) ^ (x < 0) ^ (y < 0);
    }
}
