package app.text;

public class CipherUtil extends RandomBytes {

	public static int getPayloadSize(CipherHandleB m) {
		return m.mode;
	}

	public static byte[] getPayloadBytes(CipherHandleB m) {
		return m.output;
	}

	public static void reportKeySizeError(KeySizeRange[] keySizes) throws CryptoException {
		throwKeySizeError(keySizes);
	}
}
