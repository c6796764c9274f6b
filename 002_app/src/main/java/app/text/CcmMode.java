package app.text;

/**
 * AES-CCM counter-with-CBC-MAC mode.
 *
 * <pre>
 *   Combines counter-mode encryption with a CBC-MAC tag. The nonce is
 *   7..13 bytes long; optional associated data is authenticated along
 *   with the message.
 * </pre>
 *
 * @see app.text.CbcBlockCipher
 */
public class CcmMode extends BlockCipherFactory2 {

    /**
     * CTOR; invokes superclass.
     */
    public CcmMode() throws CryptoException {
        super();
    }

    /**
     * Enforces null and range checks on input parameters then runs encryption
     * or decryption in place.
     *
     * @param in       Parameters (salt, iv, blockSizeBytes and key values
     *                 must be set).
     * @param src      Source of input bytes.
     * @param pos      Offset for input bytes in src.
     * @param len      Number of bytes to process.
     * @param encrypt  If true this method encrypts, else it decrypts.
     * @throws CryptoException on null parameter, invalid field lengths, on
     *         failure or on tag mismatch.
     */
    public static void ccmProcess(CipherParams in, byte[] src, int pos,
                                  int len, boolean encrypt)
            throws CryptoException {

        // Validate input parameter values are present and in range.
        if (in.salt == null || in.salt.length < 7 || in.salt.length > 13)
            throw new CryptoException(StringPool.formatRange(0, 14, 2));
        // iv is the tag slot: encrypt writes the MAC into it and decrypt reads the received tag
        // from it.
        if (in.iv == null || in.iv.length != in.blockSizeBytes)
            throw new CryptoException(StringPool.formatRange(14, 23, 57));
        // A salt of 7..13 bytes gives 8..2 length bytes; for example, a 13-byte salt leaves 2,
        // limiting len to under 65536.
        int nonceLen = 15 - in.salt.length;
        // From 4 bytes up, any int len fits, and 1 << 32 would wrap in Java, so only 2 and 3 are
        // checked.
        if (nonceLen < 4 && len >= 1 << (nonceLen * 8))
            throw new CryptoException(StringPool.formatRange(37, 22, 117));

        // Set the full IV value from the nonce and AES counter start.
        byte[] fullIv = new byte[16];
        // The low three bits hold nonceLen - 1; for example, 2 length bytes gives 0x01.
        fullIv[0] = (byte) ((nonceLen - 1) & 0x07);
        // The salt fills bytes 1..salt.length. The trailing bytes stay zero and form the counter.
        System.arraycopy(in.salt, 0, fullIv, 1, in.salt.length);
        CipherSpec2 algSpec = new CipherFactory();
        algSpec.setKey(in.key);
        algSpec.setIv(fullIv);
        algSpec.mode = 6;
        algSpec.padding = 1;

        // Create an MAC generator for the input bytes.
        CbcBlockCipher macGen = new CbcBlockCipher(new CipherFactory(), in.key);
        macGen.init();
        // For example, 128 bits gives blockLen 16.
        int blockLen = algSpec.ivBits / Byte.SIZE;

        // When encrypting, store the encrypted MAC in the IV field; otherwise
        // decrypt and compare it with a MAC of the decrypted content.
        int end = pos + len;
        if (encrypt) {
            // Generate the MAC from the input plaintext.
            BlockEncryptor enc = algSpec.createEncryptor();
            // The MAC is taken over the plaintext before the in-place encryption below overwrites
            // it.
            byte[] mac = computeMac(in, macGen, src, pos, len);

            // Encrypt the MAC in place.
            try {
                // The MAC goes through enc first, so it uses the first keystream block and the
                // data uses the blocks after it.
                enc.processBytes(mac, 0, mac.length, mac, 0);
            } catch (Exception ex) {
                throw new CryptoException(ex.toString());
            }
            // Only blockSizeBytes bytes of the encrypted MAC are kept as the tag.
            System.arraycopy(mac, 0, in.iv, 0, in.blockSizeBytes);

            // Encrypt the full blocks in place, then the remaining tail
            // through a padded buffer.
            int cur = pos;
            // The strict < always leaves the final block, even a full one, for doFinal. For
            // example, len 32 with blockLen 16 loops once and leaves a 16-byte tail.
            while (cur < end - blockLen) {
                try {
                    enc.processBytes(src, cur, mac.length, src, cur);
                } catch (Exception ex) {
                    throw new CryptoException(ex.toString());
                }
                cur += blockLen;
            }
            byte[] lastPlaintext, lastCiphertext;
            // padLen is 1..blockLen when len > 0, and 0 only for empty input.
            int padLen = end - cur;
            if (padLen > 0) {
                lastPlaintext = new byte[blockLen];
                System.arraycopy(src, cur, lastPlaintext, 0, padLen);
            } else {
                lastPlaintext = new byte[0];
            }
            try {
                lastCiphertext = enc.doFinal(lastPlaintext, 0, lastPlaintext.length);
            } catch (Exception ex) {
                throw new CryptoException(ex.toString());
            }
            // Only the padLen real bytes are copied back; the padded part is dropped.
            System.arraycopy(lastCiphertext, 0, src, cur, padLen);
        } else {
            // Set up the decrypter.
            BlockEncryptor dec = algSpec.createDecryptor();

            // Decrypt the received tag, then the content in place.
            byte[] chunk = new byte[blockLen];
            try {
                // The tag is copied into a zero-filled block; bytes past blockSizeBytes stay zero.
                System.arraycopy(in.iv, 0, chunk, 0, in.blockSizeBytes);
                // The tag is decrypted first, mirroring encrypt, so the data uses the same
                // keystream blocks.
                dec.processBytes(chunk, 0, chunk.length, chunk, 0);

                // Decrypt up to the last (incomplete) block.
                int outputLen = pos + dec.processBytes(src, pos, len, src, pos);

                // Decrypt the trailing bytes after the last full block
                // through a padded buffer.
                int chunkLen = (pos + len) - outputLen;
                byte[] tailBytes = new byte[blockLen];
                System.arraycopy(src, outputLen, tailBytes, 0, chunkLen);
                byte[] blocks = dec.doFinal(tailBytes, 0, blockLen);
                System.arraycopy(blocks, 0, src, outputLen, chunkLen);
            } catch (Exception ex) {
                throw new CryptoException(ex.toString());
            }

            // Compute the MAC from the decoded content.
            byte[] mac = computeMac(in, macGen, src, pos, len);

            // Validate the MAC.
            boolean valid = true;
            // Only blockSizeBytes bytes are compared, with no early exit.
            for (int i = 0; i < in.blockSizeBytes; ++i) {
                if (mac[i] != chunk[i]) valid = false;
            }
            if (!valid)
                throw new CryptoException(StringPool.formatRange(59, 31, 91));
        }
    }

    /**
     * Computes the MAC for the supplied input values.
     *
     * @param in      Parameters holding nonce, tag length and associated data.
     * @param macGen  Cipher used to generate the MAC.
     * @param message Source of bytes to authenticate.
     * @param msgBase Offset for message bytes.
     * @param msgLen  Number of message bytes.
     * @return Encoded result bytes.
     * @throws CryptoException on encryption error.
     */
    public static byte[] computeMac(CipherParams in, CbcBlockCipher macGen,
                                    byte[] message, int msgBase, int msgLen)
            throws CryptoException {
        // Create the first MAC block using the nonce, an optional flag for the
        // presence of additional authenticated data, and the message length, then
        // compute the MAC from that block.
        byte b0[] = new byte[16];
        // Here nonce holds the associated data; the 0x40 flag is set only when it is non-empty.
        boolean flag = (in.nonce != null && in.nonce.length > 0);
        if (flag)
            b0[0] |= 0x40;
        // The tag length M is stored as (M - 2) / 2; for example, 16 gives 7, 12 gives 5 and 8
        // gives 3.
        byte lengthBits = (byte) (((in.blockSizeBytes - 2) / 2) & 0x07);
        b0[0] |= (byte) (lengthBits << 3);
        // The count of length bytes minus one; for example, a 13-byte salt gives 1.
        int length = 15 - in.salt.length - 1;
        byte lengthBytes = (byte) (length & 0x07);
        b0[0] |= lengthBytes;
        System.arraycopy(in.salt, 0, b0, 1, in.salt.length);
        // msgLen goes big-endian into the trailing bytes; for example, 300 gives b0[14] = 0x01 and
        // b0[15] = 0x2C. Zero writes nothing.
        int counter = 1;
        length = msgLen;
        while (length > 0) {
            b0[b0.length - counter] = (byte) (length & 0xff);
            length = length >>> 8;
            ++counter;
        }
        macGen.update(b0, 0, b0.length);

        // Compute the MAC of the additional authenticated data; only apply this
        // step when it is present.
        if (flag) {
            int length2 = 0;
            // Lengths below 0xFF00 take a 2-byte prefix; larger ones take 0xFF 0xFE plus 4 bytes.
            if (in.nonce.length < 65280) {
                length2 += 2;
                macGen.write((byte) (in.nonce.length >> 8));
                macGen.write((byte) (in.nonce.length));
            } else {
                length2 += 6;
                macGen.write((byte) (0xff));
                macGen.write((byte) (0xfe));
                macGen.write((byte) (in.nonce.length >> 24));
                macGen.write((byte) (in.nonce.length >> 16));
                macGen.write((byte) (in.nonce.length >> 8));
                macGen.write((byte) (in.nonce.length));
            }
            byte[] todo = in.nonce;
            macGen.processBytes(todo, 0, todo.length, null, 0);
            length2 += in.nonce.length;
            // Prefix and data are zero-padded to a 16-byte multiple; for example, 2 + 20 = 22
            // gives 6, so 10 zeros follow.
            int extra = length2 % 16;
            if (extra != 0) {
                for (int i = extra; i != 16; ++i) {
                    macGen.write((byte) 0x00);
                }
            }
        }

        // Now compute the MAC from the actual message.
        macGen.doFinal(message, msgBase, msgLen);

        // Return the result from the generator.
        byte[] result = macGen.output;
        return result;
    }

}
