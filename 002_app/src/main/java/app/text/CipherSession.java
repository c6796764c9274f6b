package app.text;

public class CipherSession extends SessionBase {

    public ArxStreamEngine engine = new ArxStreamEngine();

    /**
     * The engine is set up once here; processBlock then transforms blockBuf in place.
     */
    public CipherSession(final byte[] key, final byte[] nonce, final int NB, final int NK, final long counter, final int rounds, final int inLen) throws CryptoException {
        super(nonce, 64, 64, NB, NK, 64);

        engine.initialize(key, nonce, counter, rounds, inLen);
        direct = true;
        finished = true;
    }

    @Override
    public void processBlock() throws Exception {
        engine.processBytes(blockBuf);
    }
}
