package app.text;

public class Sha256Digest extends CipherHandle {
    public static final int[] ROUND_CONSTANTS = {1116352408, 1899447441, -1245643825, -373957723, 961987163, 1508970993,
            -1841331548, -1424204075, -670586216, 310598401, 607225278, 1426881987, 1925078388, -2132889090,
            -1680079193, -1046744716, -459576895, -272742522, 264347078, 604807628, 770255983, 1249150122, 1555081692,
            1996064986, -1740746414, -1473132947, -1341970488, -1084653625, -958395405, -710438585, 113926993,
            338241895, 666307205, 773529912, 1294757372, 1396182291, 1695183700, 1986661051, -2117940946, -1838011259,
            -1564481375, -1474664885, -1035236496, -949202525, -778901479, -694614492, -200395387, 275423344, 430227734,
            506948616, 659060556, 883997877, 958139571, 1322822218, 1537002063, 1747873779, 1955562222, 2024104815,
            -2067236844, -1933114872, -1866530822, -1538233109, -1090935817, -965641998};
    public boolean lengthOverflow = false;
    public int bitCountHigh = 0;
    public int bitCountLow = 0;
    public int[] hashState = new int[8];
    public int bufferOffset = 0;
    public boolean padded = false;
    public byte[] buffer = new byte[64];

    public Sha256Digest() {
        this.mode = 256;
        init();
    }

    public void copyTo(Sha256Digest sha256Digest) {
        for (int i = 0; i < hashState.length; i++) {
            sha256Digest.hashState[i] = hashState[i];
        }
        sha256Digest.bufferOffset = bufferOffset;
        for (int i = 0; i < buffer.length; i++) {
            sha256Digest.buffer[i] = buffer[i];
        }
        sha256Digest.bitCountHigh = bitCountHigh;
        sha256Digest.bitCountLow = bitCountLow;
        sha256Digest.padded = padded;
        sha256Digest.lengthOverflow = lengthOverflow;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        Sha256Digest sha256Digest = new Sha256Digest();
        copyTo(sha256Digest);
        return sha256Digest;
    }

    @Override
    public void init() {
        this.bitCountLow = 0;
        this.bitCountHigh = 0;
        this.bufferOffset = 0;
        int[] state = this.hashState;
        state[0] = 1779033703;
        state[1] = -1150833019;
        state[2] = 1013904242;
        state[3] = -1521486534;
        state[4] = 1359893119;
        state[5] = -1694144372;
        state[6] = 528734635;
        state[7] = 1541459225;
        this.padded = false;
        this.lengthOverflow = false;
    }

    @Override
    public byte[] finish() {
        if (!this.padded) {
            if (this.bufferOffset > 55) {
                this.buffer[this.bufferOffset++] = Byte.MIN_VALUE;
                while (this.bufferOffset < 64) {
                    this.buffer[this.bufferOffset++] = 0;
                }
                processBuffer();
                while (this.bufferOffset < 56) {
                    this.buffer[this.bufferOffset++] = 0;
                }
            } else {
                this.buffer[this.bufferOffset++] = Byte.MIN_VALUE;
                while (this.bufferOffset < 56) {
                    this.buffer[this.bufferOffset++] = 0;
                }
            }
            byte[] block = this.buffer;
            int high = this.bitCountHigh;
            block[56] = (byte) (high >>> 24);
            block[57] = (byte) (high >>> 16);
            block[58] = (byte) (high >>> 8);
            block[59] = (byte) high;
            int low = this.bitCountLow;
            block[60] = (byte) (low >>> 24);
            block[61] = (byte) (low >>> 16);
            block[62] = (byte) (low >>> 8);
            block[63] = (byte) low;
            processBuffer();
            for (int i = 0; i < this.buffer.length; i++) {
                this.buffer[i] = 0;
            }
            this.bitCountLow = 0;
            this.bitCountHigh = 0;
            this.padded = true;
        }
        this.output = new byte[(this.mode / 8)];
        byte[] digest = this.output;
        for (int i = 0; i < digest.length; i++) {
            digest[i] = (byte) (this.hashState[i >>> 2] >>> ((3 - i & 3) << 3));
        }
        return digest;
    }

    @Override
    public void update(byte[] data, int offset, int length) {
        if (data != null) {
            while (length > 0 && !this.lengthOverflow) {
                length--;
                this.buffer[this.bufferOffset++] = data[offset];
                this.bitCountLow += 8;
                if (this.bitCountLow == 0) {
                    this.bitCountHigh++;
                    if (this.bitCountHigh == 0) {
                        this.lengthOverflow = true;
                    }
                }
                if (this.bufferOffset == 64) {
                    processBuffer();
                }
                offset++;
            }
            return;
        }
        throw new NullArgumentException(StringDecoder.xorDecode("\u0003\u0007\u0011\u0005", 0, 4, 99));
    }

    public final int rotateRight(int value, int distance) {
        return (value >>> distance) | (value << (32 - distance));
    }

    public final void processBuffer() {
        int[] words = new int[64];
        for (int i = 0; i < 16; i++) {
            int base = i * 4;
            words[i] = this.buffer[base] << 24 & ~0xffffff;
            words[i] |= this.buffer[base + 1] << 16 & 0xff0000;
            words[i] |= this.buffer[base + 2] << 8 & 0xff00;
            words[i] |= this.buffer[base + 3] & 0xff;
        }
        for (int i = 16; i < 64; i++) {
            int sigma0 = rotateRight(words[i - 15], 7) ^ rotateRight(words[i - 15], 18) ^ (words[i - 15] >>> 3);
            int sigma1 = rotateRight(words[i - 2], 17) ^ rotateRight(words[i - 2], 19) ^ (words[i - 2] >>> 10);
            words[i] = words[i - 16] + sigma0 + words[i - 7] + sigma1;
        }
        int a = this.hashState[0];
        int b = this.hashState[1];
        int c = this.hashState[2];
        int d = this.hashState[3];
        int e = this.hashState[4];
        int f = this.hashState[5];
        int g = this.hashState[6];
        int h = this.hashState[7];
        for (int round = 0; round < 64; round++) {
            int t2 = (rotateRight(a, 2) ^ rotateRight(a, 13) ^ rotateRight(a, 22)) + ((a & b) ^ (a & c) ^ (b & c));
            int t1 = h + (rotateRight(e, 6) ^ rotateRight(e, 11) ^ rotateRight(e, 25)) + ((e & f) ^ (~e & g))
                    + ROUND_CONSTANTS[round] + words[round];
            h = g;
            g = f;
            f = e;
            e = d + t1;
            d = c;
            c = b;
            b = a;
            a = t1 + t2;
        }
        int[] state = this.hashState;
        state[0] += a;
        state[1] += b;
        state[2] += c;
        state[3] += d;
        state[4] += e;
        state[5] += f;
        state[6] += g;
        state[7] += h;
        this.bufferOffset = 0;
    }
}
