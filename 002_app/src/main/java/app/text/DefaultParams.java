/*
 * An HmacDigest built from a decoded name and a null second argument.
 */
package app.text;

public class DefaultParams extends HmacDigest {
  public DefaultParams()
      throws CryptoException {
    super(StringDecoder.xorDecode("", 0, 6, 19), null);
  }
}
