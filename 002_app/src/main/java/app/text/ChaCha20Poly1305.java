/*
 * Encrypts or decrypts one message with ChaCha20 and authenticates the AAD and ciphertext with a
 * Poly1305 tag. init (or reset) stores the key, nonce, AAD and tag buffer. doFinal then calls
 * processChunk, which derives the Poly1305 key and absorbs the padded AAD on its first call, then
 * ciphers the data. doFinal closes the MAC with the padding and length block and then writes or
 * checks the tag. The state field moves from 0 to 1 to 2 while data flows and returns to 0 after
 * doFinal, so the next message derives a fresh Poly1305 key.
 */
package app.text;

/**
 * ChaCha20-Poly1305 authenticated encryption.
 */
public class ChaCha20Poly1305 {

    /**
     * State values: 0 means the Poly1305 key has not been derived yet, 1 means the AAD has been
     * absorbed, and 2 means message data may be processed.
     */
    private static final int STATE_UNINITIALIZED = 0;
    private static final int STATE_INIT = 1;
    private static final int STATE_DATA = 2;

    public ChaCha20Engine chacha;
    public Poly1305 poly;

    public int state;
    public long totalLength;
    public boolean encrypting;

    public byte[] tag;
    public int tagBits;
    public byte[] aad;
    public byte[] nonce;
    public byte[] key;
    public long counter;
    public boolean finalized;

    public ChaCha20Poly1305() {
        chacha = new ChaCha20Engine();
        poly = new Poly1305();
        chacha.reset();
        poly.reset();
        state = STATE_UNINITIALIZED;
        totalLength = 0;
        encrypting = true;
        tag = new byte[16];
        tagBits = 128;
        aad = null;
        nonce = null;
        key = null;
        counter = 0;
        finalized = false;
    }

    /**
     * Writes value as 8 little-endian bytes, low 32 bits first; for example 300 gives 2C 01 00 00
     * 00 00 00 00.
     */
    public static void writeLength(byte[] buf, long value) {
        long low = value;
        long high = value >> 32;
        if (buf == null || buf.length < 8) {
            buf = new byte[8];
        }
        for (int i = 0; i < 4; i++) {
            buf[i] = (byte) (low >> (i * 8));
        }
        for (int i = 0; i < 4; i++) {
            buf[i + 4] = (byte) (high >> (i * 8));
        }
    }

    /**
     * Only stores references and clears the MAC; counter is the ChaCha20 block counter used when
     * processChunk later derives the Poly1305 key.
     */
    public void init(byte[] encKey, byte[] iv, byte[] associatedData, byte[] outTag,
                     int tagBits, long bytesRead, boolean encrypt) {
        this.key = encKey;
        this.nonce = iv;
        this.aad = associatedData;
        this.tag = outTag;
        this.tagBits = tagBits;
        this.counter = bytesRead;
        this.encrypting = encrypt;
        poly.reset();
    }

    /**
     * Keeps key and counter but replaces nonce, AAD and tag, and sets state 0 so the next
     * processChunk derives a new Poly1305 key.
     */
    public void reset(byte[] iv, byte[] associatedData, byte[] inputTag, int tagBits) {
        this.nonce = iv;
        this.aad = associatedData;
        this.tag = inputTag;
        this.tagBits = tagBits;
        chacha.reset();
        poly.reset();
        totalLength = 0;
        state = STATE_UNINITIALIZED;
    }

    /**
     * Ciphers a copy of input[offset, offset+length), so the caller's array is left unchanged, and
     * returns that copy.
     */
    public byte[] doFinal(byte[] input, int offset, int length) throws Exception {
        byte[] expectedTag = tag;
        boolean encrypt = encrypting;

        if (offset + length > input.length) {
            throw new Exception(ErrorMessages.formatPartNine(18, 58, 49));
        }

        byte[] chunk = new byte[length];
        System.arraycopy(input, offset, chunk, 0, length);
        byte[] result = processChunk(chunk, encrypt);

        if (state != STATE_DATA) {
            throw new CryptoException(ErrorMessages.formatPartNine(76, 17, 75));
        }

        if (!finalized) {
            // Pads the ciphertext to a 16-byte boundary, then MACs the AAD length and ciphertext
            // length as 8-byte values; with totalLength 20 the remainder is 4, so 12 zero bytes
            // are added.
            byte[] lenBlock = new byte[8];
            int remainder = (int) (totalLength % 16);
            if (remainder > 0) {
                byte[] padding = new byte[16 - remainder];
                poly.update(padding, 0, padding.length);
            }
            writeLength(lenBlock, aad.length);
            poly.update(lenBlock, 0, lenBlock.length);
            writeLength(lenBlock, totalLength);
            poly.update(lenBlock, 0, lenBlock.length);
        }

        // finish the MAC: pad the last partial block, reduce modulo 2^130 - 5 and add the pad
        int[] reduced = new int[5];
        // With 5 pending bytes, block[5] becomes 1 and block[6..15] become 0 before the last block
        // is absorbed.
        int pendingBytes = poly.bufferedBytes;
        if (pendingBytes > 0) {
            poly.bufferedBytes = pendingBytes + 1;
            poly.block[pendingBytes] = 1;
            for (int k = poly.bufferedBytes; k < 16; k++) {
                poly.block[k] = 0;
            }
            poly.processBlocks(poly.block, 16, 0, 0, poly);
        }
        int[] h = poly.h;
        // Computes h + 5 across the limbs with 32-bit carries; limb 4 holds the bits above 128.
        long sum = (h[0] & 0xFFFFFFFFL) + 5L;
        reduced[0] = (int) sum;
        sum = (h[1] & 0xFFFFFFFFL) + (sum >> 32);
        reduced[1] = (int) sum;
        sum = (h[2] & 0xFFFFFFFFL) + (sum >> 32);
        reduced[2] = (int) sum;
        sum = (h[3] & 0xFFFFFFFFL) + (sum >> 32);
        reduced[3] = (int) sum;
        reduced[4] = h[4] + (int) (sum >> 32);
        // all ones when h + 5 reached 2^130, so the reduced value is taken
        int selectMask = 0 - (reduced[4] >> 2);
        reduced[0] &= selectMask;
        reduced[1] &= selectMask;
        reduced[2] &= selectMask;
        reduced[3] &= selectMask;
        // Each of the low four limbs takes either h or h + 5, never a mix, which avoids a
        // data-dependent branch.
        int keepMask = ~selectMask;
        h[0] = h[0] & keepMask | reduced[0];
        h[1] = h[1] & keepMask | reduced[1];
        h[2] = h[2] & keepMask | reduced[2];
        h[3] = h[3] & keepMask | reduced[3];
        int[] pad = poly.pad;
        // Adds the pad modulo 2^128: the carry out of limb 3 is dropped.
        sum = (h[0] & 0xFFFFFFFFL) + (pad[0] & 0xFFFFFFFFL);
        h[0] = (int) sum;
        sum = (h[1] & 0xFFFFFFFFL) + (sum >> 32) + (pad[1] & 0xFFFFFFFFL);
        h[1] = (int) sum;
        sum = (h[2] & 0xFFFFFFFFL) + (sum >> 32) + (pad[2] & 0xFFFFFFFFL);
        h[2] = (int) sum;
        h[3] = (int) ((h[3] & 0xFFFFFFFFL) + (sum >> 32) + (pad[3] & 0xFFFFFFFFL));
        byte[] macBytes = new byte[16];
        // Serializes the four limbs little-endian into the 16-byte MAC.
        int word = 0;
        int k = 0;
        while (k < 16) {
            macBytes[k++] = (byte) (h[word] & 0xFF);
            macBytes[k++] = (byte) (h[word] >> 8 & 0xFF);
            macBytes[k++] = (byte) (h[word] >> 16 & 0xFF);
            macBytes[k++] = (byte) (h[word] >> 24 & 0xFF);
            word++;
        }
        poly.mac = macBytes;

        // When encrypting, the first tagBits/8 MAC bytes go into tag, so 96 bits copies 12 bytes.
        // When decrypting, the expected tag is compared with the whole MAC.
        if (encrypt) {
            if (tag == null) {
                tag = new byte[tagBits / 8];
            }
            System.arraycopy(poly.getMac(), 0, tag, 0, tagBits / 8);
        } else if (expectedTag == null || expectedTag.length == 0) {
            throw new CryptoException(ErrorMessages.formatPartNine(93, 15, 33));
        } else if (!HeaderEncoder.bytesEqual(expectedTag, poly.getMac())) {
            throw new CodecException(2001, ErrorMessages.formatPartNine(108, 38, 91));
        }

        state = STATE_UNINITIALIZED;
        return result;
    }

    /**
     * Ciphers data in place and returns the same array, or a new empty array when data is null.
     */
    public final byte[] processChunk(byte[] data, boolean encrypt) throws Exception {
        if (state != STATE_DATA) {
            byte[] keyBlock = key;
            byte[] iv = nonce;
            long blockNum = counter;

            // The first 64-byte keystream block at counter yields r from bytes 0..15 and pad from
            // bytes 16..31, so message data uses the keystream after that block.
            byte[] polyKey = new byte[64];
            chacha.init(keyBlock, iv, blockNum);
            chacha.processBytes(polyKey);
            poly.readWords(polyKey, 0, 16, poly.r);
            poly.readWords(polyKey, 16, 16, poly.pad);
            // Clamps r: clears the top four bits of each word and the low two bits of words 1 to
            // 3.
            poly.r[0] &= 0xFFFFFFF;
            poly.r[1] &= 0xFFFFFFC;
            poly.r[2] &= 0xFFFFFFC;
            poly.r[3] &= 0xFFFFFFC;

            state = STATE_UNINITIALIZED;
            // Pads the AAD to 16 bytes; 13 bytes of AAD get 3 zero bytes.
            int aadRem = aad.length % 16;
            poly.update(aad, 0, aad.length);
            if (aadRem > 0 && !finalized) {
                byte[] aadPadding = new byte[16 - aadRem];
                poly.update(aadPadding, 0, aadPadding.length);
            }
            state = STATE_INIT;
        }

        if (state == STATE_INIT) {
            state = STATE_DATA;
        }

        if (state != STATE_DATA) {
            throw new CryptoException(ErrorMessages.formatPartNine(0, 18, 110));
        }

        if (data == null) {
            data = new byte[0];
        }

        totalLength += data.length;
        // The MAC always covers ciphertext, so encryption ciphers before MACing and decryption
        // MACs before deciphering.
        if (encrypt) {
            chacha.processBytes(data);
            poly.update(data, 0, data.length);
        } else {
            poly.update(data, 0, data.length);
            chacha.processBytes(data);
        }

        return data;
    }
}
