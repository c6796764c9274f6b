package app.text;

public class DefaultKeyParams extends HmacDigest {

	public DefaultKeyParams () throws CryptoException {
		super(StringDecoder.xorDecode("", 0, 6, 72), null);
	}

}
