package app.text;

/**
 * Session content encryption.
 *
 * <p>Either runs an AEAD path through {@link CodecStream}, or splits the key
 * material into two halves: the second half encrypts the content and the
 * first half computes a tag over the header, the AAD, the ciphertext and the
 * header bit length. An optional transform deflates the plaintext first.
 *
 * @see app.text.DeflateStream
 * @see app.text.CodecStream
 */
public class AesCcmCipher extends BaseCredential {

    /** Returns a copy of the first half of {@code in}. */
    public static byte[] firstHalf(byte[] in) {
        // For an odd length each half is length / 2 bytes and the middle byte is in neither; the
        // callers here pass only 32, 48 or 64 bytes, which give halves of 16, 24 or 32.
        byte[] copy = new byte[in.length / 2];
        System.arraycopy(in, 0, copy, 0, copy.length);
        return copy;
    }

    /** Returns a copy of the last half of {@code in}. */
    public static byte[] secondHalf(byte[] in) {
        byte[] copy = new byte[in.length / 2];
        // Starts at length / 2, so with an even length the two halves meet with no overlap; for
        // example, 48 bytes gives bytes 24..47 here and 0..23 from firstHalf.
        System.arraycopy(in, in.length / 2, copy, 0, copy.length);
        return copy;
    }

    /**
     * Feeds header, AAD, ciphertext and bit length through a fresh
     * {@link CryptoStream} keyed with {@code key}, whose mode is chosen from
     * {@code keyLen}, and returns the final output.
     */
    public static byte[] aesEncryptBlocks(byte[] key, byte[] hdr, byte[] epks,
            byte[] ciphertext, byte[] bitLen, int keyLen) {
        CryptoStream bc = new CryptoStream(null, new Object());
        // keyLen is the half length, 16, 24 or 32; any value other than 16 or 24, including 32
        // from a 64-byte key, takes mode 15.
        if (keyLen == 16) bc.setMode(13);
        else if (keyLen == 24) bc.setMode(14);
        else bc.setMode(15);
        bc.ready = false;
        bc.ivBuffer.setBytes(key);
        // encrypt and decrypt both call this method, so the tag covers header, AAD, ciphertext and
        // bit length in the same order on both sides. Only the last call passes true, and its
        // return value is the result.
        bc.process(hdr, false);
        bc.process(epks, false);
        bc.process(ciphertext, false);
        return bc.process(bitLen, true);
    }

    /** Writes {@code value} as 8 big-endian bytes starting at {@code off}. */
    public static void writeLongBe(long value, byte[] out, int off) {
        // Fills from the last byte backwards. For example, 0x01A0 gives out[off+6] = 0x01,
        // out[off+7] = 0xA0 and zeros before them. The caller must provide 8 bytes from off.
        for (int i = 7; i >= 0; --i) {
            out[off + i] = (byte) (value & 0xffL);
            value >>>= 8;
        }
    }

    /**
     * Encrypts {@code rawDataToEncrypt} with {@code material} and stores the
     * ciphertext in {@code input.challenge} and the tag in
     * {@code input.errors}.
     */
    public void encrypt(byte[] material, byte[] rawDataToEncrypt, ThreeDSSessionState input) {

        // Runs before any work. It throws 101 when the key length differs from the session block
        // size.
        validateParams(material, input, true);

        // Holds the bytes that get encrypted: the raw input, or its deflated form when the
        // transform applies.
        byte[] encryptedKey = rawDataToEncrypt;

        // --- Optional deflate transform of the plaintext --------------------
        String transform = input.session.getLabel();
        // An empty label means no transform. A non-empty label other than Constants.label is
        // rejected with 102.
        if (!HeaderEncoder.isEmptyString(transform)) {
            if (transform.equals(Constants.label)) {
                DeflateStream compression = new DeflateStream(null, new Object());
                compression.mode = DeflateStream.defaultMode;
                compression.input = rawDataToEncrypt;
                try {
                    // busy is cleared on both the success path and the failure path; the exception
                    // is rethrown unchanged. process(true) here pairs with process(false) in
                    // decrypt.
                    compression.busy = true;
                    // Reset first so that the result holds only this call's output.
                    compression.output.reset();
                    compression.process(true);
                } catch (Throwable e) {
                    compression.busy = false;
                    throw e;
                }
                compression.busy = false;
                encryptedKey = compression.output.toByteArray();
            } else {
                throw new CodecException(102, ConfigStringDecryptor.decodeString(609, 34, 19));
            }
        }

        ByteBuffer headerBlock = new ByteBuffer();
        // The serialized header is built once. The AEAD path uses it as raw input, and the
        // split-key path uses it in the tag together with its bit length.
        input.session.writeTo(headerBlock);

        // 12 for variants three to five, 16 otherwise. The response field must hold exactly this
        // many bytes.
        final int tagLen = input.session.isVariantThreeToFive() ? 12 : 16;

        // A supplied value must have the expected length; otherwise the
        // field is filled to that length.
        if (input.response.length() > 0) {
            if (tagLen != input.response.length())
                throw new CodecException(117, ConfigStringDecryptor.decodeString(0, 11, 3));
        } else {
            StringDecoder.writeEncodedInt(input.response, tagLen);
        }

        // --- Branch: AEAD vs split-key ---------------------------------------
        if (input.session.isVariantThreeToFive()) {
            CodecStream aes = new CodecStream(this, this);
            aes.cipherMode = 6;
            aes.reset();
            aes.key.setBytes(material);
            aes.setPackedData(input.response.getBytes());
            aes.addRawInput(headerBlock.toByteArray());
            // 128 bits gives a 16-byte tag, stored in errors.
            aes.tagBits = 128;
            aes.setInputData(encryptedKey);
            aes.encode();
            input.challenge.setBytes  (aes.getOutputBytes());
            input.errors.setBytes(aes.tag.getBytes());   // tag
        } else {
            // A variant outside both ranges is rejected with 103.
            if (!input.session.isVariantZeroToTwo())
                throw new CodecException(103, ConfigStringDecryptor.decodeString(11, 33, 101));
            int keyLen = 0;
            // Only 32, 48 or 64 bytes are accepted, giving halves of 16, 24 or 32.
            if ((keyLen = material.length) != 32 && keyLen != 48 && keyLen != 64)
                throw new CodecException(106, ConfigStringDecryptor.decodeString(535, 17, 61));

            byte[] aad = input.response.getBytes();
            byte[] info = new byte[8];
            // The header length in bits, as 8 big-endian bytes; for example, a 20-byte header
            // gives 160, so the last byte is 0xA0.
            writeLongBe(headerBlock.size() * 8, info, 0);

            byte[] K1 = firstHalf (material);
            byte[] K2 = secondHalf(material);

            CodecStream aes = new CodecStream(null, new Object());
            aes.cipherMode = 0;
            aes.flags = 0;
            aes.setPackedData(aad);
            aes.reset();
            aes.key.setBytes(K2);
            aes.reset();
            aes.inputData.setBytes(encryptedKey);
            aes.encode();

            byte[] tmp = aes.getOutputBytes();

            // The first halfLen bytes of the MAC become the tag; the
            // ciphertext is stored alongside.
            int halfLen = keyLen / 2;
            // The tag is computed over the ciphertext, not the plaintext; decrypt checks it
            // against the received ciphertext in the same way.
            byte[] result = aesEncryptBlocks(K1, headerBlock.toByteArray(), aad, tmp, info, halfLen);
            // For example, 64-byte material gives halfLen 32, so a 32-byte tag.
            input.errors.setBytesRange(result, halfLen);
            input.challenge.setBytes(tmp);
        }
    }

    /**
     * Decrypts the content held in {@code input}, checking the tag in
     * {@code input.errors}, and returns the plaintext.
     *
     * @throws CodecException 115 when decryption or tag verification fails.
     */
    public byte[] decrypt(byte[] keyMaterial, ThreeDSSessionState input) {

        ByteBuffer headerBlock = new ByteBuffer();
        byte[] content;

        // With doEncrypt false, this also requires the response, challenge and errors fields to be
        // present.
        validateParams(keyMaterial, input, false);
        input.session.writeTo(headerBlock);

        if (input.session.isVariantThreeToFive()) {
            try {
                CodecStream stream = new CodecStream(this, this);
                stream.cipherMode = 6;
                stream.reset();
                stream.key.setBytes(keyMaterial);
                stream.setPackedData(input.response.getBytes());
                stream.addRawInput(headerBlock.toByteArray());
                // The received tag is set before decode so that decode can check it.
                stream.tag.setBytes(input.errors.getBytes());  // tag
                stream.setInputData(input.challenge.getBytes());
                stream.decode();
                content = stream.getOutputBytes();
            } catch (Exception ex) {
                throw new CodecException(115, ConfigStringDecryptor.decodeString(44, 18, 2)
                        + CodecException.messageOf(ex));
            }
        } else {
            if (!input.session.isVariantZeroToTwo())
                throw new CodecException(103, ConfigStringDecryptor.decodeString(62, 33, 103));
            byte[] aad = input.response.getBytes(), ciphertext = input.challenge.getBytes();

            // mac starts at 1 and any failed check clears it. All checks run, and a single 115 is
            // thrown at the end.
            int mac = 1, keyLen = 0;
            byte[] tag = input.errors.getBytes();
            if ((keyLen = keyMaterial.length) != 32 && keyLen != 48 && keyLen != 64)
                throw new CodecException(106, ConfigStringDecryptor.decodeString(552, 17, 82));

            // Split the key material into the MAC half and the cipher half.
            byte[] k1 = firstHalf(keyMaterial), k2 = secondHalf(keyMaterial);
            // Must match the bit length built in encrypt for the same header.
            byte[] bitLength = new byte[8];  writeLongBe(headerBlock.size() * 8, bitLength, 0);

            // Decrypt the ciphertext with the second half of the key.
            CodecStream stream = new CodecStream(null, new Object());
            stream.flags = 0;
            stream.cipherMode = 0;
            stream.reset();
            stream.derivedIv.setBytes(aad);
            stream.reset();
            stream.key.setBytes(k2);
            stream.reset();
            stream.inputData.setBytes(ciphertext);

            try {
                // A decode failure does not throw here; it is reported through the same 115 as a
                // tag mismatch.
                stream.decode();
            } catch (CodecException ex) {
                mac = 0;
            }

            // The first half of the key computes a MAC to compare with the received tag.
            int halfLen = keyLen / 2;
            // A tag of the wrong length fails, yet the comparison below still runs.
            if (tag.length != halfLen)
                mac = 0;
            byte[] result = aesEncryptBlocks(k1, headerBlock.toByteArray(), aad, ciphertext,  bitLength, halfLen);
            // No early exit. Both bounds keep the index inside result and inside tag when the
            // lengths differ.
            for (int i = 0; i < halfLen && i < tag.length; ++i) {
                if (result[i] != tag[i])
                    mac = 0;
            }
            if (mac == 0)
                throw new CodecException(115, ConfigStringDecryptor.decodeString(569, 40, 46));

            // Plaintext is read only after the tag has been checked.
            content = stream.getOutputBytes();
        }

        // If a transform is specified, run the content back through the deflate stream.
        String transform = input.session.getLabel();
        // A non-empty label must equal Constants.label; any other value is rejected with 102.
        if (transform.length() > 0) {
            if (transform.equals(Constants.label)) {
                try {
                    DeflateStream compression = new DeflateStream(null, new Object());
                    compression.mode = DeflateStream.defaultMode;
                    compression.input = content;
                    try {
                        compression.busy = true;
                        compression.output.reset();
                        compression.process(false);
                    } catch (Throwable e) {
                        compression.busy = false;
                        throw e;
                    }
                    compression.busy = false;
                    content = compression.output.toByteArray();
                } catch (CodecException ex) {
                    throw new CodecException(102, ConfigStringDecryptor.decodeString(677, 30, 112)
                            + ex.getMessage());
                }
            } else {
                throw new CodecException(102, ConfigStringDecryptor.decodeString(643, 34, 122));
            }
        }

        return content;
    }

    /** Sanity-check that the caller has prepared all required session state. */
    public final void validateParams(byte[] material, ThreeDSSessionState input, boolean doEncrypt) {

        // Decryption needs all session fields filled in.
        if (!doEncrypt) {
            // For kind six, request must be empty. For other kinds it is required unless the
            // session is optional.
            if (input.session.isKindSix()) {
                if (input.request.length() > 0)
                    throw new CodecException(101, ConfigStringDecryptor.decodeString(95, 102, 54));
            } else if (!input.session.isOptional() && input.request.length() <= 0) {
                throw new CodecException(101, ConfigStringDecryptor.decodeString(197, 66, 73));
            }
            // Decryption needs response, challenge and errors all non-empty; each missing one
            // throws 101.
            if (input.response.length() <= 0)
                throw new CodecException(101, ConfigStringDecryptor.decodeString(263, 55, 120));
            if (input.challenge.length() <= 0)
                throw new CodecException(101, ConfigStringDecryptor.decodeString(318, 64, 108));
            if (input.errors.length() <= 0)
                throw new CodecException(101, ConfigStringDecryptor.decodeString(382, 71, 110));
        }

        // The key size must match the session.
        if (material != null && input.session.getBlockSize() == material.length)
            return;

        // Reached when material is null or its length differs from the session block size, for
        // both encrypt and decrypt.
        throw new CodecException(101, ConfigStringDecryptor.decodeString(453, 82, 97));
    }

}
