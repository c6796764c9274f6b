package app.text;

/**
 * Cipher mode with 8 byte blocks whose block transform is done by XteaCipher
 * with a four word key state, a round count and a delta.
 */
public class KeyedStreamCipher2 extends SessionBase {

	public KeyedStreamCipher2(byte[] key, byte[] iv, int inputUnit, int outputUnit, int rounds, int delta,
			int sum) {
		super(iv, 8, 8, inputUnit, outputUnit, sum);

		XteaCipher.bytesToWords(key, state);
		this.rounds = rounds;
		this.delta = delta;

		finished = true;
	}

	@Override
	public void processBlock() throws Exception {
		XteaCipher.transformBlock(blockBuf, state, rounds, delta);
	}

	public int[] state = new int[4];

	public int rounds = 32;

	public int delta = 0;
}
