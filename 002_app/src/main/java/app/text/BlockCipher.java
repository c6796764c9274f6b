package app.text;

/**
 * 64-bit block cipher with a 128-bit key, working on four 16-bit words with addition mod 2^16 and
 * multiplication mod 65537.
 */
public class BlockCipher extends CipherBase{
	public BlockCipher(){
		keySizes=new KeySizeRange[]{new KeySizeRange(128, 128, 0)};
		ivSizes=new KeySizeRange[]{new KeySizeRange(64, 64, 0)};
		ivBits=64;
		blockBits=64;
		this.keyBits=128;
		mode=1;
		padding=1;
	}
											
	/**
	 * Big-endian: bytes {0x12, 0x34} read as 0x1234.
	 */
	public static short readShort(byte[] bytes, int offset) {
		return (short) (((bytes[offset] << 8) & 0xff00) | (bytes[offset + 1] & 0x00ff));
	}

	public static void writeShort(short v, byte[] bytes, int offset) {
		bytes[offset] = (byte)(v >>> 8);
		bytes[offset + 1] = (byte)v;
	}

	/**
	 * The first key.length/2 words come straight from the key. Each later group of eight is the
	 * previous group rotated left 25 bits, with word j built from words j+1 and j+2. cipherBlock
	 * reads 52 entries.
	 */
	public static void expandKey(byte[] key, short[] ek) {
		for (int i = 0; i < ek.length; ++i) {
			if (i < key.length / 2) {
				ek[i] = readShort(key, i * 2);
			}
			else {
				int i1 = (i + 1) % 8 == 0 ? i - 15 : i - 7;
				int i2 = (i + 2) % 8 < 2 ? i - 14 : i - 6;
				ek[i] = (short) (((ek[i1] & 0xffff) << 9) | ((ek[i2] & 0xffff) >>> 7));
			}
		}
	}

	/**
	 * Encrypts the 8 bytes of in, in place: six subkeys per round for eight rounds, then four.
	 * Only the low 16 bits of each int local matter, because every use truncates.
	 */
	public static void cipherBlock(byte[] in, short[] ek) {
		int x0 = readShort(in, 0);
		int x1 = readShort(in, 2);
		int x2 = readShort(in, 4);
		int x3 = readShort(in, 6);
		int k = 0;

		for (int round = 8; round > 0; --round) {
			x0 = mulMod((short) x0, ek[k++]);
			x1 += ek[k++];
			x2 += ek[k++];
			x3 = mulMod((short) x3, ek[k++]);
			int t0 = mulMod((short) (x0 ^ x2), ek[k++]);
			int t1 = mulMod((short) (t0 + (x1 ^ x3)), ek[k++]);
			t0 += t1;
			x0 ^= t1;
			x3 ^= t0;
			int t2 = x1 ^ t0;
			x1 = x2 ^ t1;
			x2 = t2;
		}

		writeShort(mulMod((short) x0, ek[k++]), in, 0);
		// x2 and x1 are written crosswise to undo the swap made in the last round.
		writeShort((short) (x2 + ek[k++]), in, 2);
		writeShort((short) (x1 + ek[k++]), in, 4);
		writeShort(mulMod((short) x3, ek[k++]), in, 6);
	}

	/**
	 * A zero operand stands for 65536. For example, 2*3 gives 6. 0*0 is 2^32, which wraps to 0 in
	 * int, and the lo <= hi term then yields 1, since 65536^2 mod 65537 is 1.
	 */
	public static short mulMod(short a, short b) {
		int p = ((a & 0xffff) - 1) & 0xffff;
		int q = ((b & 0xffff) - 1) & 0xffff;

		int result = p * q + p + q + 1;

		int hi = (result >>> 16) & 0xffff;
		int lo = result & 0xffff;

		return (short) (((lo - hi) + ((lo <= hi) ? 1 : 0)) & 0xffff);
	}

	/**
	 * Inverse modulo 65537 by the extended Euclidean algorithm; 0 and 1 are returned as they are.
	 * For example, inverse(2) is 32769.
	 */
	public static short inverse(short a) {
		int x = a & 0xffff;

		if (x <= 1) {
			return a;
		}

		int t0 = 0;
		int t1 = 1;

		int u = 0x10001;
		int v = x;

		for (;;) {
			int r = u % v;
			int q = u / v;

			if (r == 0) {
				break;
			}

			int t2 = t0 - q * t1;
			u = v;
			t0 = t1;
			v = r;
			t1 = t2;
		}

		if (t1 < 0) {
			t1 += 0x10001;
		}
		return (short) (t1 & 0xffff);
	}

	@Override
	
	public BlockEncryptor createEncryptor(byte[] key, byte[] nonce) {
		KeyedDecryptor blockCipher = new KeyedDecryptor(key, nonce, this.mode, this.padding, this.blockBits);

		return blockCipher;
	}

	@Override
	public void generateIv()
	{
		this.setIv(CipherUtil.randomBytes(this.ivBits / 8));
	}


	@Override
	public BlockEncryptor createDecryptor(byte[]key,byte[]nonce) {
		KeyedEncryptor blockCipher = new KeyedEncryptor(key, nonce, this.mode, this.padding, this.blockBits);

		return blockCipher;
	}
	@Override
	public void generateKey() throws CryptoException{
		super.setKey(CipherUtil.randomBytes(this.keyBits / 8));
	}
	@Override
	public void setKey(byte[] keyBytes) throws CryptoException {
		super.setKey(keyBytes);
	}

}
