/*
 * Holds the BigIntegers p, q, g and y, with a default key size of 1024 and allowed sizes from 512
 * to 4096 in steps of 64.
 */
package app.text;

import java.math.BigInteger;

public class KeyParams extends ProtocolHandler {

	public KeyParams() {

		keySize = 1024;

		keyGroups = new KeySizeRange[] { new KeySizeRange(512, 4096, 64) };

	}

	public BigInteger p = null;
	public BigInteger q = null;
	public BigInteger g = null;

	public BigInteger y = null;
}
