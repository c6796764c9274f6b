package app.text;

public class CipherSuiteException
    extends HmacDigest {
    public CipherSuiteException() throws SslException2 {
        super(HttpUtils.xorDecode("", 0, 6, 92), null);
    }
}
