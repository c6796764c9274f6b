package app.text;

/** MD2 (RFC 1319), handed on to java.security. */
public class Md2Digest extends Md5Digest {
    public Md2Digest() throws CryptoException {
        super("MD2", 128);
    }
}
