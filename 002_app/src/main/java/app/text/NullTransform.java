package app.text;

import java.io.ByteArrayOutputStream;

/**
 * XTS-AES sector mode (IEEE 1619): the key holds the data key and the tweak key; the data is
 * collected and processed sector by sector in doFinal, starting at sectorNumber.
 */
public class NullTransform implements BlockEncryptor {
    public int sectorSize = 0;
    public long sectorNumber = 0;
    public boolean encrypt;
    public int rounds;
    public int[] dataKeys = new int[64];
    public int[] inverseKeys = new int[64];
    public int[] tweakKeys = new int[64];
    public ByteArrayOutputStream pending = new ByteArrayOutputStream();

    public NullTransform(byte[] key, boolean encrypt) {
        this.encrypt = encrypt;
        int half = key.length / 2;
        this.rounds = AesBlockCipher.expandKey(key, 0, half, dataKeys, inverseKeys);
        AesBlockCipher.expandKey(key, half, half, tweakKeys, new int[64]);
    }

    @Override
    public boolean isPadded() {
        return true;
    }

    @Override
    public int processBytes(byte[] in, int off, int len, byte[] out, int outOff) {
        pending.write(in, off, len);
        return 0;
    }

    @Override
    public byte[] doFinal(byte[] in, int off, int len) throws Exception {
        pending.write(in, off, len);
        byte[] data = pending.toByteArray();
        pending.reset();
        int size = sectorSize > 0 ? sectorSize : data.length;
        long sector = sectorNumber;
        for (int pos = 0; pos < data.length; pos += size, sector++) {
            processSector(data, pos, Math.min(size, data.length - pos), sector);
        }
        return data;
    }

    public void processSector(byte[] data, int pos, int len, long sector) throws CryptoException {
        if (len < 16) {
            throw new CryptoException("XTS data unit shorter than one block");
        }
        byte[] tweak = new byte[16];
        HeaderEncoder.writeLongLittleEndian(sector, tweak, 0, 8);
        AesBlockCipher.encryptBlock(tweak, tweakKeys, rounds);
        int full = len / 16, rest = len % 16;
        int plain = rest > 0 ? full - 1 : full;
        for (int j = 0; j < plain; j++) {
            cryptBlock(data, pos + 16 * j, tweak);
            nextTweak(tweak);
        }
        if (rest > 0) {
            int last = pos + 16 * (full - 1);
            byte[] current = tweak.clone();
            nextTweak(tweak);
            byte[] first = encrypt ? current : tweak, second = encrypt ? tweak : current;
            cryptBlock(data, last, first);
            byte[] stolen = new byte[rest];
            System.arraycopy(data, last + 16, stolen, 0, rest);
            System.arraycopy(data, last, data, last + 16, rest);
            System.arraycopy(stolen, 0, data, last, rest);
            cryptBlock(data, last, second);
        }
    }

    public void cryptBlock(byte[] data, int at, byte[] tweak) {
        byte[] block = new byte[16];
        for (int i = 0; i < 16; i++) {
            block[i] = (byte) (data[at + i] ^ tweak[i]);
        }
        if (encrypt) {
            AesBlockCipher.encryptBlock(block, dataKeys, rounds);
        } else {
            AesBlockCipher.encryptRounds(block, inverseKeys, rounds);
        }
        for (int i = 0; i < 16; i++) {
            data[at + i] = (byte) (block[i] ^ tweak[i]);
        }
    }

    // multiplies the tweak by x in GF(2^128), little-endian byte order
    public static void nextTweak(byte[] tweak) {
        int carry = 0;
        for (int i = 0; i < 16; i++) {
            int b = tweak[i] & 0xFF;
            tweak[i] = (byte) ((b << 1) | carry);
            carry = b >>> 7;
        }
        if (carry != 0) {
            tweak[0] ^= (byte) 0x87;
        }
    }
}
