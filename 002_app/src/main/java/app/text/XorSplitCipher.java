/*
 * Derives a requested number of bytes from a secret and a seed. When SdkStreamBase.secure is set
 * the work goes to provider classes found by reflection; otherwise the secret is split into two
 * halves, each half keys its own CipherHandleB, deriveBytes expands the seed under each, and the
 * two streams are XORed byte by byte.
 */
package app.text;

import java.lang.reflect.Method;

/** Derives bytes by XOR-ing two keyed streams, each built from one half of the secret. */
public class XorSplitCipher {
    /** Variant that uses the provider's default source. */
    public static int mode = 0;

    /**
     * Derives {@code length} bytes from a secret and a seed.
     * @param plainKey secret that is split into two halves
     * @param kdfInput seed fed to both streams
     * @param length number of bytes to produce
     * @return derived bytes
     */
    public static byte[] xorSplitEncrypt(byte[] plainKey, byte[] kdfInput, int length) throws CryptoException {
        if (SdkStreamBase.secure) {
            return encryptViaProvider(plainKey, kdfInput, length, mode);
        }

        int half = plainKey.length;
        // Each half is ceil(n/2) bytes, so for an odd length the middle byte is in both: a 5-byte
        // secret gives halves of bytes 0-2 and 2-4.
        half = (int)Math.ceil((double)half / (double)2.0F);
        byte[] firstHalf = new byte[half];
        byte[] secondHalf = new byte[half];
        System.arraycopy(plainKey, 0, firstHalf, 0, half);
        System.arraycopy(plainKey, plainKey.length - half, secondHalf, 0, half);
        CipherHandleB firstCipher = new SealedBlob(firstHalf);
        CipherHandleB secondCipher = new PrivateKeyBlob(secondHalf);
        byte[] firstStream = deriveBytes(firstCipher, kdfInput, length);
        byte[] secondStream = deriveBytes(secondCipher, kdfInput, length);
        // Both streams are exactly length bytes long, so they line up one to one.
        byte[] result = new byte[firstStream.length];

        for(int i = 0; i < result.length; ++i) {
            result[i] = (byte)(firstStream[i] ^ secondStream[i]);
        }

        return result;
    }

    /** Derives {@code length} bytes from a provided {@link CipherHandleB} by chaining its output. */
    public static byte[] deriveBytes(CipherHandleB cipher, byte[] seed, int length) throws CryptoException {
        byte[] output = new byte[length];
        // Holds the chained value followed by the original seed
        byte[] block = new byte[cipher.mode / 8 + seed.length];
        System.arraycopy(seed, 0, block, cipher.mode / 8, seed.length);
        int written = 0;
        int chunk;

        // Each pass replaces the chained value with processAll of the previous one, starting from
        // the seed, writes it at the front of block, whose tail keeps the original seed, and keeps
        // processAll(block) as output; passes repeat until length bytes are filled, the last one
        // truncated, and length 0 gives an empty array.
        for(; length > 0; length -= chunk) {
            seed = (byte[])cipher.processAll(seed).clone();
            System.arraycopy(seed, 0, block, 0, seed.length);
            byte[] blockOutput = (byte[])cipher.processAll(block).clone();
            chunk = Math.min(blockOutput.length, length);
            System.arraycopy(blockOutput, 0, output, written, chunk);
            written += chunk;
        }

        return output;
    }

    /** Produces the output through provider classes looked up by reflection. */
    public static byte[] encryptViaProvider(byte[] secret, byte[] seed, int length, int variant) throws CryptoException {
        byte[] output = new byte[length];

        try {
            Class engineClass = Class.forName(StringDecoder2.decodeTag(64, 55, 26));
            Object engine = engineClass.getConstructor().newInstance();
            Class sourceClass = Class.forName(StringDecoder2.decodeTag(119, 36, 38));
            Class parameterClass = Class.forName(StringDecoder2.decodeTag(155, 50, 42));
            Method initMethod = engineClass.getDeclaredMethod(StringDecoder2.decodeTag(205, 19, 96), parameterClass);
            Object factory = new Object();
            Method createMethod;
            // xorSplitEncrypt passes mode itself, so its calls take this branch, reading a static
            // field and a create method taking a byte array, a String and an array of byte arrays.
            if (variant == mode) {
                factory = sourceClass.getDeclaredField(StringDecoder2.decodeTag(224, 6, 4)).get((Object)null);
                createMethod = Class.forName(StringDecoder2.decodeTag(230, 57, 29)).getMethod(StringDecoder2.decodeTag(287, 5, 43), byte[].class, String.class, byte[][].class);
            } else {
                Object base = sourceClass.getDeclaredField(StringDecoder2.decodeTag(292, 6, 75)).get((Object)null);
                Class enumClass;
                Object[] constants = (enumClass = Class.forName(StringDecoder2.decodeTag(298, 43, 22))).getEnumConstants();
                Class variantClass = Class.forName(StringDecoder2.decodeTag(341, 64, 81));
                Method selectMethod = variantClass.getMethod(StringDecoder2.decodeTag(405, 7, 20), enumClass);
                createMethod = variantClass.getMethod(StringDecoder2.decodeTag(412, 5, 87), byte[].class, String.class, byte[][].class);
                // Variants 1 and 2 pick the first and second constant of the looked-up enum
                // through the select method.
                if (variant == 1) {
                    factory = selectMethod.invoke(base, constants[0]);
                } else if (variant == 2) {
                    factory = selectMethod.invoke(base, constants[1]);
                }
            }

            // The create method receives the secret, an empty string and the seed as a one-element
            // array; the init method turns the result into a generator whose fill method writes
            // into output.
            Object parameters = createMethod.invoke(factory, secret, "", new byte[][]{seed});
            Object generator = initMethod.invoke(engine, parameters);
            Method fillMethod = Class.forName(StringDecoder2.decodeTag(417, 37, 62)).getMethod(StringDecoder2.decodeTag(454, 13, 25), byte[].class);
            fillMethod.invoke(generator, new Object[]{output});
            return output;
        } catch (Exception e) {
            throw new CryptoException(e.getMessage());
        }
    }
}
