/*
 * Supplies random bytes from two shared SecureRandom instances, created on first use by algorithm
 * and provider name. randomBytes always uses the secondary one. write picks the secondary instance
 * when the upper-cased algorithm matches one label and the primary otherwise, then fills the
 * caller's array in place.
 */
package app.text;

import java.security.SecureRandom;

public class SecureRandomSource
    extends StreamCipherBase {
    public static SecureRandom primaryRandom;
    public static SecureRandom secondaryRandom;
    public String algorithm;

    public static byte[] randomBytes(int pCapacity) {
        if (SecureRandomSource.secondaryRandom == null) {
            SecureRandomSource.secondaryRandom =
                SecureRandomSource.createRandom(StringDecoder.decodeLabel(0,
                    10,
                    127));
        }

        var bytes = new byte[pCapacity];
        SecureRandomSource.secondaryRandom.nextBytes(bytes);
        return bytes;
    }

    public SecureRandomSource(String pAlgorithm) {
        super();
        this.algorithm = pAlgorithm.toUpperCase();
    }

    /**
     * Any lookup failure, such as an unknown algorithm or provider, is rethrown as a
     * CodecException that carries only the original message.
     */
    public static SecureRandom createRandom(String pAlgorithm) {
        try {
            return SecureRandom.getInstance(pAlgorithm,
                StringDecoder.decodeLabel(44,
                    6,
                    20));
        } catch(java.lang.Exception e) {
            throw new CodecException(e.getMessage());
        }
    }

    public void write(byte[] pInput) {
        SecureRandom random;
        if(this.algorithm.equals(StringDecoder.decodeLabel(17, 10, 109))) {
            if(SecureRandomSource.secondaryRandom == null) {
                SecureRandomSource.secondaryRandom = SecureRandomSource.createRandom(StringDecoder.decodeLabel(27, 10, 24));
            }

            random = SecureRandomSource.secondaryRandom;
        }
        else {
            if(SecureRandomSource.primaryRandom == null) {
                SecureRandomSource.primaryRandom = SecureRandomSource.createRandom(StringDecoder.decodeLabel(37, 7, 22));
            }

            random = SecureRandomSource.primaryRandom;
        }

        // The array is overwritten in place. Its length sets how many bytes are drawn, so an empty
        // array draws none.
        random.nextBytes(pInput);
    }
}
