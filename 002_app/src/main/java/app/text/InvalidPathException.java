/*
 * Builds on HmacDigest by handing its constructor a decoded string and null.
 */
package app.text;

public class InvalidPathException extends HmacDigest {
	public InvalidPathException() throws CryptoException {
		super(StringDecoder.xorDecode("XBH=><", 0, 6, 13), null);
	}
}
