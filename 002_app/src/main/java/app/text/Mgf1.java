package app.text;

/** MGF1 (RFC 8017 B.2.1); SHA-1 unless another digest is set. */
public class Mgf1 {
    public CipherHandle digest = null;

    public void setAlgorithm(String algorithm) throws CryptoException {
        this.digest = RsaEngine.toDigest(algorithm);
    }

    public byte[] derive(byte[] seed, int length) throws CryptoException {
        CipherHandle md = digest != null ? digest : new Sha1Digest();
        byte[] out = new byte[length];
        for (int counter = 0, pos = 0; pos < length; counter++) {
            md.init();
            md.update(seed, 0, seed.length);
            md.update(HeaderEncoder.intToBytes4(counter), 0, 4);
            byte[] block = md.finish();
            int n = Math.min(block.length, length - pos);
            System.arraycopy(block, 0, out, pos, n);
            pos += n;
        }
        return out;
    }
}
