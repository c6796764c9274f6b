package app.text;

public class DefaultKeyParams extends HmacDigest {

	public DefaultKeyParams () throws CryptoException {
		super("SHA256", null); // HMAC-SHA-256: FIPS 180-4 digest name
	}

}
