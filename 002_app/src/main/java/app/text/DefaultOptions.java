/*
 * An HmacDigest built from a fixed decoded string and a null second argument.
 */
package app.text;

public class DefaultOptions extends HmacDigest {

	public DefaultOptions() throws CryptoException {
		super(StringDecoder.xorDecode("", 0, 9, 71), null);
	}

}
