/*
 * Derives a requested number of bytes from the keys bytes and passwd with a hash engine named by
 * hashName, driven by a 64-byte diversifier block that is all ones or all twos in the two helpers.
 * Salt and password are each repeated to a multiple of 64 bytes and joined. Each round hashes the
 * diversifier and then that joined data, rehashes the result once per extra iteration and appends
 * it to the output. It then adds the expanded digest into every 64-byte block of the data before
 * the next round. The output is cut to the requested length.
 */
package app.text;

public class KeyDerivation {
    public byte[] keys = new byte[0];
    public String hashName = StringDecoder.xorDecode("", 0, 3, 70);
    public String passwd = "";

    /**
     * i is the iteration count and i2 the number of output bytes, as deriveBytes uses them.
     */
    public byte[] deriveKeyOnes(int i, int i2) throws Exception {
        byte[] bArr = new byte[64];
        for (int i3 = 0; i3 < 64; i3++) {
            bArr[i3] = 1;
        }
        return deriveBytes(i, bArr, i2);
    }

    public byte[] deriveKeyTwos(int i, int i2) throws Exception {
        byte[] bArr = new byte[64];
        for (int i3 = 0; i3 < 64; i3++) {
            bArr[i3] = 2;
        }
        return deriveBytes(i, bArr, i2);
    }

    public final byte[] deriveBytes(int i, byte[] bArr, int i2) throws Exception {
        byte[] passwdBytes;
        CipherHandle newCipherEngine = RandomBytes.newCipherEngine(this.hashName);
        // Bytes produced per round, taken as the engine's mode field divided by 8; this sets how
        // many rounds are needed.
        int i3 = newCipherEngine.mode / 8;
        byte[] bArr2 = this.keys;
        if (bArr2 == null || bArr2.length == 0) {
            bArr2 = SdkStreamBase.emptyBytes;
        } else {
            // Rounds the length up to a multiple of 64, e.g. 20 bytes becomes 64 and 65 becomes
            // 128; the loop fills it by repeating the keys from the start.
            int length = (int) (Math.ceil(bArr2.length / 64.0d) * 64.0d);
            byte[] bArr3 = new byte[length];
            for (int i4 = 0; i4 < length; i4++) {
                byte[] bArr4 = this.keys;
                bArr3[i4] = bArr4[i4 % bArr4.length];
            }
            bArr2 = bArr3;
        }
        if (this.passwd.length() == 0) {
            passwdBytes = SdkStreamBase.emptyBytes;
        } else {
            // Two bytes per character plus two more for a terminator, e.g. a 3-character password
            // gives an 8-byte buffer whose trailing bytes stay zero.
            byte[] bArr5 = new byte[(this.passwd.length() + 1) << 1];
            byte[] bytes = this.passwd.getBytes(ErrorMessages.formatPartSixteen(3, 8, 34));
            System.arraycopy(bytes, 0, bArr5, 0, bytes.length);
            passwdBytes = bArr5;
        }
        if (passwdBytes == null || passwdBytes.length == 0) {
            passwdBytes = SdkStreamBase.emptyBytes;
        } else {
            int length2 = (int) (Math.ceil(passwdBytes.length / 64.0d) * 64.0d);
            byte[] bArr6 = new byte[length2];
            for (int i5 = 0; i5 < length2; i5++) {
                bArr6[i5] = passwdBytes[i5 % passwdBytes.length];
            }
            passwdBytes = bArr6;
        }
        ByteAccumulator byteAccumulator = new ByteAccumulator();
        byteAccumulator.append(bArr2);
        byteAccumulator.append(passwdBytes);
        byte[] byteArray = byteAccumulator.toByteArray();
        // Round count rounded up, e.g. 32 bytes from a 20-byte digest needs 2 rounds and 40 bytes
        // of digest, and the final copy trims them to 32.
        int ceil = (int) Math.ceil((double) i2 / i3);
        byte[] bArr7 = SdkStreamBase.emptyBytes;
        for (int i6 = 0; i6 < ceil; i6++) {
            newCipherEngine.init();
            newCipherEngine.update(bArr, 0, bArr.length);
            System.arraycopy(bArr, 0, bArr, 0, bArr.length);
            newCipherEngine.doFinal(byteArray, 0, byteArray.length);
            bArr2 = newCipherEngine.output;
            // With an iteration count of 1 or less the single hash is kept; each extra count
            // rehashes the previous digest.
            for (int i7 = 1; i7 < i; i7++) {
                newCipherEngine.init();
                bArr2 = newCipherEngine.processAll(bArr2);
            }
            byte[] bArr8 = new byte[64];
            for (int i8 = 0; i8 < 64; i8++) {
                // Repeats the digest to fill exactly 64 bytes, the amount added to each data
                // block.
                bArr8[i8] = bArr2[i8 % bArr2.length];
            }
            // Add the hash block plus one to every 64-byte block of the input
            for (int i9 = 0; i9 < byteArray.length / 64; i9++) {
                int i10 = 1;
                for (int i11 = 63; i11 >= 0; i11--) {
                    int i12 = (i9 * 64) + i11;
                    // The carry starts at 1 and moves each byte sum's overflow into the byte to
                    // its left, so each block acts as a big-endian number taken modulo 2^512.
                    int i13 = (byteArray[i12] & 255) + (bArr8[i11] & 255) + i10;
                    byteArray[i12] = (byte) i13;
                    i10 = i13 >> 8;
                }
            }
            // Appends this round's digest to the output gathered so far.
            byte[] copyBytes = HeaderEncoder.copyBytes(bArr7);
            bArr7 = new byte[copyBytes.length + bArr2.length];
            System.arraycopy(copyBytes, 0, bArr7, 0, copyBytes.length);
            System.arraycopy(bArr2, 0, bArr7, copyBytes.length, bArr2.length);
        }
        ByteAccumulator byteAccumulator2 = new ByteAccumulator();
        byteAccumulator2.append(bArr7);
        // Keeps only the first i2 bytes of the joined digests.
        return byteAccumulator2.toByteArray(0, i2);
    }
}
