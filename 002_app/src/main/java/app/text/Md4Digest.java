package app.text;

/** MD4 (RFC 1320); its padding and block handling also serve RIPEMD-160. */
public class Md4Digest extends CipherHandle {
    public int[] state = new int[5];
    public byte[] buffer = new byte[64];
    public int bufferOffset = 0;
    public long byteCount = 0;

    public Md4Digest() {
        this.mode = 128;
        init();
    }

    @Override
    public void init() {
        state[0] = 0x67452301;
        state[1] = 0xefcdab89;
        state[2] = 0x98badcfe;
        state[3] = 0x10325476;
        state[4] = 0xc3d2e1f0;
        bufferOffset = 0;
        byteCount = 0;
    }

    @Override
    public void update(byte[] data, int offset, int length) {
        if (data == null) {
            throw new NullArgumentException("data");
        }
        for (int i = 0; i < length; i++) {
            buffer[bufferOffset++] = data[offset + i];
            if (bufferOffset == 64) {
                processBlock();
            }
        }
        byteCount += length;
    }

    @Override
    public byte[] finish() {
        long bits = byteCount << 3;
        buffer[bufferOffset++] = (byte) 0x80;
        if (bufferOffset > 56) {
            while (bufferOffset < 64) {
                buffer[bufferOffset++] = 0;
            }
            processBlock();
        }
        while (bufferOffset < 56) {
            buffer[bufferOffset++] = 0;
        }
        HeaderEncoder.writeLongLittleEndian(bits, buffer, 56, 8);
        processBlock();
        this.output = new byte[mode / 8];
        for (int i = 0; i < output.length; i++) {
            output[i] = (byte) (state[i >>> 2] >>> (8 * (i & 3)));
        }
        init();
        return output;
    }

    public void processBlock() {
        int[] x = new int[16];
        for (int i = 0; i < 16; i++) {
            x[i] = HeaderEncoder.readIntOrdered(buffer, i * 4, 4, true);
        }
        compress(x);
        bufferOffset = 0;
    }

    public void compress(int[] x) {
        int a = state[0], b = state[1], c = state[2], d = state[3];
        int[] s1 = {3, 7, 11, 19}, s2 = {3, 5, 9, 13}, s3 = {3, 9, 11, 15};
        int[] o3 = {0, 8, 4, 12, 2, 10, 6, 14, 1, 9, 5, 13, 3, 11, 7, 15};
        for (int i = 0; i < 16; i++) {
            int t = Integer.rotateLeft(a + ((b & c) | (~b & d)) + x[i], s1[i & 3]);
            a = d; d = c; c = b; b = t;
        }
        for (int i = 0; i < 16; i++) {
            int t = Integer.rotateLeft(a + ((b & c) | (b & d) | (c & d)) + x[(i & 3) * 4 + (i >>> 2)] + 0x5a827999, s2[i & 3]);
            a = d; d = c; c = b; b = t;
        }
        for (int i = 0; i < 16; i++) {
            int t = Integer.rotateLeft(a + (b ^ c ^ d) + x[o3[i]] + 0x6ed9eba1, s3[i & 3]);
            a = d; d = c; c = b; b = t;
        }
        state[0] += a;
        state[1] += b;
        state[2] += c;
        state[3] += d;
    }
}
