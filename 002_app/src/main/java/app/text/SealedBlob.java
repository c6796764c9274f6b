/*
 * An HmacDigest built from a fixed first argument and the caller's key.
 */
package app.text;

public class SealedBlob extends HmacDigest {
    public SealedBlob(byte[] keyBytes) throws CryptoException {
        super(SdkSupport.inlineText("EM?", 0, 3, 11), keyBytes);
    }
}
