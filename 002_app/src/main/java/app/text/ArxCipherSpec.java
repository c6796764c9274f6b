package app.text;

public class ArxCipherSpec extends CipherSpec {

	public ArxCipherSpec() {
		keySizes = new KeySizeRange[] {
				new KeySizeRange(SdkStreamBase.strict ? 32 : 112, 448, 1)
		};
		ivSizes = new KeySizeRange[] {
				new KeySizeRange(64, 64, 0)
		};
		ivBits = 64;
		counterBits = 64;
		keyBits = 128;

		mode = 1;
		subMode = 1;
	}


	@Override
	public BlockEncryptor createEncryptor(byte[] key, byte[] iv) throws CryptoException {
		return new BlowfishEngine(key, iv, mode, subMode, counterBits);
	}


	@Override
	public BlockEncryptor createDecryptor(byte[] key, byte[] iv) throws CryptoException {
		return new BlowfishCipher(key, iv, mode, subMode, counterBits);
	}


	@Override
	public void initKeyFromBits() throws CryptoException {
		super.setKey(RandomBytes.generate(keyBits / 8));
	}


	@Override
	public void initIvFromBits() throws CryptoException {
		setIv(RandomBytes.generate(ivBits / 8));
	}


	@Override
	public void setKey(byte[] key) throws CryptoException {
		super.setKey(key);
	}

}
