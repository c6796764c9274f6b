/*
 * An HmacDigest built from the given key and an algorithm name decoded from a fixed string.
 */
package app.text;

public class PrivateKeyBlob extends HmacDigest {
  public PrivateKeyBlob(byte[] key) throws CryptoException {
    super(StringDecoder.xorDecode("4.$U", 0, 4, 99), key);
  }
}
