/*
 * Builds authenticated encryptors and decryptors over javax.crypto for the algorithm name and
 * provider held here, after checking the runtime version. The tag travels through the outer
 * additionalData: the encryptor's doFinal leaves the tag there, and the decryptor takes its
 * expected tag from there. Each inner class creates and initialises its Cipher on the first
 * update, feeds it the AAD once, and drops it after doFinal so that the next message starts fresh.
 * keySize acts as the tag length in bits and is checked against keySize / 8 bytes.
 */
package app.text;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Authenticated cipher that wraps a javax.crypto Cipher behind the IvCipher
 * interface. After encryption the trailing tag is left in additionalData of
 * this instance; decryption takes the tag from there.
 */
public class AeadCipher extends AbstractKeyedCipher {
	public String algorithm;

	public String provider;

	/**
	 * The three size arrays are filled before setKeySize(96) runs, so it can check 96 against the
	 * 96–128 step 8 range. 96 gives a 12-byte tag.
	 */
	public AeadCipher(String c, String p) throws CryptoException {
		ivSizes = new KeySizeRange[] { new KeySizeRange(128, 128, 0) };
		keySizes = new KeySizeRange[] { new KeySizeRange(128, 256, 8) };
		keySizeRanges = new KeySizeRange[] { new KeySizeRange(96, 128, 8) };
		keyBits = 256;
		ivBits = 128;
		blockBits = 128;

		this.algorithm = c;
		this.provider = p;
		setKeySize(96);
	}

	/**
	 * Throws unless the runtime major version is above 6.
	 */
	public static void checkRuntimeVersion() throws CryptoException {
		// The property name comes from StringPool. A leading "1." is dropped, and the number runs
		// up to the first '.', or else the first '-', or else the end of the string. For example,
		// "1.8.0" becomes "8.0" and then 8, "11.0.2" gives 11, and "17-ea" gives 17.
		String desc = System.getProperty(StringPool.buildString(262, 12, 0x35));

		String ver = desc.startsWith("1.") ? HeaderEncoder.substringFrom(desc, 2) : desc;
		int verNum = 1;

		int verEndDot = ver.indexOf('.');
		int verEndDash = ver.indexOf('-');

		if (verEndDot > -1) {
			verEndDash = verEndDot;
		} else if (verEndDash <= -1) {
			verEndDash = ver.length();
		}
		int verCurrent = Integer.parseInt(ver.substring(verNum - 1, verEndDash));

		if (verCurrent > 6) {
			return;
		}
		throw new CryptoException(StringPool.buildString(274, 41, 0x6e));
	}

	@Override
	public void generateKey() throws CryptoException {
		// With keyBits at 256 this is a 32-byte key.
		int len = this.keyBits / 8;

		// The shared static generator is created lazily on first use and reused afterwards.
		if (SecureRandomSource.primaryRandom == null) {
			SecureRandomSource.primaryRandom = SecureRandomSource.createRandom(StringDecoder.decodeLabel(10, 7, 0x69));
		}

		byte[] ret = new byte[len];

		SecureRandomSource.primaryRandom.nextBytes(ret);

		this.setKey(ret);
	}

	@Override
	public void generateIv() throws CryptoException {
		// The nonce is 12 random bytes.
		this.setIv(SecureRandomSource.randomBytes(12));
	}

	@Override
	public IvCipher createCipher(byte[] key, byte[] iv, byte[] aad) throws CryptoException {
		IvCipher v;

		checkRuntimeVersion();

		// Three algorithm names pick one SecretKeySpec algorithm and every other name picks the
		// second. Both branches build an encryptor, passing keySize as the tag bit count and
		// blockBits to the base class.
		if (algorithm.equals(StringPool.buildString(204, 6, 0x70)) || algorithm.equals(StringPool.buildString(210, 7, 0x3d))
				|| algorithm.equals(StringPool.buildString(217, 7, 0x56))) {
			v = new AeadEncryptor(new SecretKeySpec(key, StringPool.buildString(224, 3, 0x67)), iv, aad, keySize,
					blockBits, provider);
		} else {
			v = new AeadEncryptor(new SecretKeySpec(key, StringPool.buildString(227, 6, 0x1a)), iv, aad, keySize,
					blockBits, provider);
		}
		return v;
	}

	@Override
	public IvCipher createCipherAad(byte[] key, byte[] iv, byte[] aad, byte[] data) throws CryptoException {
		IvCipher b;

		checkRuntimeVersion();

		// This mirrors createCipher, but the extra data argument is the expected tag, which the
		// decryptor stores in the outer additionalData.
		if (algorithm.equals(StringPool.buildString(233, 6, 0xa)) || algorithm.equals(StringPool.buildString(239, 7, 0x58))
				|| algorithm.equals(StringPool.buildString(246, 7, 0x1b))) {
			b = new AeadDecryptor(new SecretKeySpec(key, StringPool.buildString(253, 3, 0x9)), iv, aad, data,
					keySize, blockBits, provider);
		} else {
			b = new AeadDecryptor(new SecretKeySpec(key, StringPool.buildString(256, 6, 0x1f)), iv, aad, data, keySize,
					blockBits, provider);
		}
		return b;
	}

	public class AeadDecryptor extends CipherModeBase implements IvCipher {
		public Cipher cipher;

		public byte[] iv = null;

		public byte[] aad = null;

		public SecretKey key = null;

		public String provider;

		public AeadDecryptor(SecretKey key, byte[] iv, byte[] aad, byte[] data, int keySize, int tagBits,
				String provider) throws CryptoException {
			super(iv, 16, 16, 1, 1, tagBits);

			this.finished = true;
			this.direct = true;

			this.key = key;

			this.iv = iv;

			this.aad = aad;

			// the expected tag is kept in the outer additionalData
			AeadCipher.this.additionalData = data;

			this.provider = provider;

			// This writes the outer instance's keySize, so it changes the tag length for every
			// cipher built from the same AeadCipher.
			AeadCipher.this.setKeySize(keySize);

			// Left null so that updateCipher creates the Cipher lazily with whatever parameters
			// are current at that point.
			cipher = null;
		}

		@Override
		public void initParams(byte[] iv, byte[] aad, byte[] data, int keySize) throws CryptoException {
			// The new values only take effect the next time the Cipher is created, which happens
			// after the doFinal that is in progress, if one is.
			this.iv = iv;

			this.aad = aad;

			AeadCipher.this.additionalData = data;

			AeadCipher.this.setKeySize(keySize);
		}

		@Override
		public void encryptBlock() throws Exception {
			// Block-wise processing is refused, so data must go through processBytes and doFinal.
			throw new CryptoException(StringPool.buildString(537, 29, 0x76));
		}

		public int updateCipher(byte[] input, int start, int length, byte[] buffer, int bufferOff) throws Exception {
			// Initialisation happens only when no Cipher exists. The parameter spec is built by
			// reflection from keySize and the nonce, and the AAD is supplied before any data, once
			// per message.
			if (cipher == null) {
				String algoName;
				String specClass;

				if (AeadCipher.this.algorithm.equals(StringPool.buildString(566, 7, 0x6))) {
					algoName = StringPool.buildString(573, 17, 0x6b);
					specClass = StringPool.buildString(590, 34, 0x52);
				} else {
					algoName = StringPool.buildString(624, 17, 0x3d);
					specClass = StringPool.buildString(641, 34, 0x34);
				}
				if (this.provider == null) {
					cipher = Cipher.getInstance(algoName);
				} else {
					cipher = Cipher.getInstance(algoName, this.provider);
				}
				Object spec = Class.forName(specClass).getConstructor(int.class, byte[].class)
						.newInstance(AeadCipher.this.keySize, iv);
				cipher.init(Cipher.DECRYPT_MODE, key, (AlgorithmParameterSpec) spec);
				// the method is looked up by name and fed the additional authenticated data
				Cipher.class.getMethod(StringPool.buildString(675, 9, 0x2c), byte[].class).invoke(cipher,
						new Object[] { aad });
			}
			return cipher.update(input, start, length, buffer, bufferOff);
		}

		@Override
		public byte[] doFinal(byte[] input, int start, int length) throws Exception {
			// Rejects a range that runs past the end of the input.
			if (start + length > input.length) {
				throw new Exception(StringPool.buildString(684, 58, 0x20));
			}
			// An empty tag is refused unless keySize is 0.
			if (AeadCipher.this.additionalData.length <= 0 && AeadCipher.this.keySize != 0) {
				throw new CodecException(StringPool.buildString(742, 22, 0x4c));
			}
			String message = StringPool.buildString(764, 38, 0x2);
			// The tag must be exactly keySize / 8 bytes, for example 16 bytes when keySize is 128.
			if (AeadCipher.this.keySize / 8 != AeadCipher.this.additionalData.length) {
				throw new CodecException(2001, message);
			}
			byte[] output = new byte[length];

			int c = updateCipher(input, start, length, output, 0);

			// The stored tag is passed as the final input so the provider can verify it, and any
			// remaining plaintext comes back in m.
			byte[] m = cipher.doFinal(AeadCipher.this.additionalData);

			// Dropping the Cipher makes the next message call init again and feed its AAD again.
			cipher = null;

			// Joins the plaintext from update with what doFinal returned. For example, 16 bytes
			// plus 4 bytes gives a 20-byte result.
			if (c != 0) {
				byte[] f = new byte[c + m.length];

				System.arraycopy(output, 0, f, 0, c);
				System.arraycopy(m, 0, f, c, m.length);
				output = f;
			} else {
				output = m;
			}
			return output;
		}

		@Override
		public int processBytes(byte[] input, int start, int length, byte[] buffer, int bufferOff) throws Exception {
			return updateCipher(input, start, length, buffer, bufferOff);
		}

		@Override
		public byte[] getIv() {
			// For this class the IV accessors expose the tag, not the nonce.
			return AeadCipher.this.additionalData;
		}

		@Override
		public void setIv(byte[] iv) {
			AeadCipher.this.additionalData = iv;
		}
	}

	public class AeadEncryptor extends SessionBase implements IvCipher {
		public Cipher cipher;

		public byte[] iv = null;

		public byte[] aad = null;

		public SecretKey key = null;

		public String provider;

		public AeadEncryptor(SecretKey key, byte[] iv, byte[] aad, int keySize, int tagBits, String provider)
				throws CryptoException {
			super(iv, 16, 16, 1, 1, tagBits);

			this.finished = true;
			this.direct = true;

			this.key = key;

			this.iv = iv;

			this.aad = aad;

			this.provider = provider;

			AeadCipher.this.setKeySize(keySize);

			cipher = null;
		}

		@Override
		public void prepare(byte[] iv, byte[] aad, int keySize) throws CryptoException {
			this.iv = iv;

			this.aad = aad;

			AeadCipher.this.setKeySize(keySize);
		}

		@Override
		public void processBlock() throws Exception {
			throw new CryptoException(StringPool.buildString(315, 29, 0x11));
		}

		/**
		 * This follows the same lazy setup as the decryptor but uses ENCRYPT_MODE.
		 */
		public int updateCipher(byte[] input, int start, int length, byte[] buffer, int bufferOff) throws Exception {
			if (cipher == null) {
				String algoName;
				String specClass;

				if (AeadCipher.this.algorithm.equals(StringPool.buildString(344, 7, 0x4d))) {
					algoName = StringPool.buildString(351, 17, 0x3f);
					specClass = StringPool.buildString(368, 34, 0x58);
				} else {
					algoName = StringPool.buildString(402, 17, 0x69);
					specClass = StringPool.buildString(419, 34, 0x58);
				}
				if (this.provider == null) {
					cipher = Cipher.getInstance(algoName);
				} else {
					cipher = Cipher.getInstance(algoName, this.provider);
				}
				Object spec = Class.forName(specClass).getConstructor(int.class, byte[].class)
						.newInstance(AeadCipher.this.keySize, iv);
				cipher.init(Cipher.ENCRYPT_MODE, key, (AlgorithmParameterSpec) spec);
				// the method is looked up by name and fed the additional authenticated data
				Cipher.class.getMethod(StringPool.buildString(453, 9, 0x4f), byte[].class).invoke(cipher,
						new Object[] { aad });
			}
			return cipher.update(input, start, length, buffer, bufferOff);
		}

		@Override
		public int processBytes(byte[] input, int start, int length, byte[] buffer, int bufferOff) throws Exception {
			return updateCipher(input, start, length, buffer, bufferOff);
		}

		@Override
		public byte[] doFinal(byte[] input, int start, int length) throws Exception {
			// Rejects a range that runs past the end of the input.
			if (start + length > input.length) {
				throw new Exception(StringPool.buildString(462, 58, 0x70));
			}
			byte[] output2 = new byte[length];

			int c2 = updateCipher(input, start, length, output2, 0);

			// doFinal returns any ciphertext still buffered followed by the tag, and the whole
			// result is stored in additionalData first.
			byte[] m2 = AeadCipher.this.additionalData = cipher.doFinal();

			cipher = null;

			// Checks that the bytes doFinal returned, minus the tag, exactly fill the rest of the
			// output. For example, with length 20, c2 = 16 and a 16-byte tag, m2 is 20 bytes and
			// 20 − 16 = 4 = 20 − 16.
			if (m2.length - AeadCipher.this.keySize / 8 != length - c2) {
				throw new Exception(StringPool.buildString(520, 17, 0x5));
			}
			if (c2 < length) {
				// fill the rest of the output and keep only the tag
				System.arraycopy(m2, 0, output2, c2, length - c2);
				// After this, additionalData holds only the tag, so the output is ciphertext alone
				// and the tag is read back through getIv.
				m2 = AeadCipher.this.additionalData = HeaderEncoder.copyRange(m2, length - c2,
						m2.length - (length - c2));
			}
			return output2;
		}

		@Override
		public byte[] getIv() {
			return AeadCipher.this.additionalData;
		}

		@Override
		public void setIv(byte[] iv) {
		}
	}
}
