/*
 * Constructs an HmacDigest from a fixed decoded label and a null second argument.
 */
package app.text;

public class CipherSuiteException
    extends HmacDigest {
    public CipherSuiteException() throws CryptoException {
        super(StringDecoder.xorDecode("", 0, 6, 92), null);
    }
}
