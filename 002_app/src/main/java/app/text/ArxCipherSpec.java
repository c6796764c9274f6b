/*
 * Describes a cipher with 64-bit blocks and IV and a 128-bit generated key. It creates the engine
 * for each direction from the stored mode and padding.
 */
package app.text;

public class ArxCipherSpec extends CipherSpec {

	public ArxCipherSpec() {
		// The lower key bound depends on SdkStreamBase.strict: 32 when it is set, 112 otherwise.
		keySizes = new KeySizeRange[] {
				new KeySizeRange(SdkStreamBase.strict ? 32 : 112, 448, 1)
		};
		ivSizes = new KeySizeRange[] {
				new KeySizeRange(64, 64, 0)
		};
		ivBits = 64;
		blockBits = 64;
		keyBits = 128;

		mode = 1;
		padding = 1;
	}


	@Override
	public BlockEncryptor createEncryptor(byte[] key, byte[] iv) throws CryptoException {
		// Encryptor and decryptor use different engine classes, and both get blockBits as their
		// last argument.
		return new BlowfishEngine(key, iv, mode, padding, blockBits);
	}


	@Override
	public BlockEncryptor createDecryptor(byte[] key, byte[] iv) throws CryptoException {
		return new BlowfishCipher(key, iv, mode, padding, blockBits);
	}


	@Override
	public void generateKey() throws CryptoException {
		// keyBits / 8 gives 16 random bytes, and generateIv likewise draws ivBits / 8 = 8.
		super.setKey(RandomBytes.randomBytes(keyBits / 8));
	}


	@Override
	public void generateIv() throws CryptoException {
		setIv(RandomBytes.randomBytes(ivBits / 8));
	}


	@Override
	public void setKey(byte[] key) throws CryptoException {
		super.setKey(key);
	}

}
