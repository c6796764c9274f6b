package app.text;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.Key;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

/**
 * RSA key transport of the archive (RSA1_5, RSA-OAEP): encrypts the input for the
 * public key of keyEntry, or decrypts it with the private key of decryptionKey,
 * through RsaEngine.
 * <br />
 */
public class SymmetricEngine extends SdkStreamBase {

	public KeyStoreEntry keyEntry = null;
	public KeyStoreEntry decryptionKey = null;
	// OAEP padding; PKCS #1 v1.5 when false
	public boolean enabled = true;
	// the OAEP hash, as StringDecoder.getLabel(mode) names it
	public int mode = 0;
	// the output is hex encoded
	public boolean padded = false;
	// the OAEP label, in hex
	public ByteBuffer header = new ByteBuffer();
	// the MGF1 hash
	public HashParams params = new HashParams();
	public RsaEngine core = new RsaEngine();
	public byte[] input = SdkStreamBase.emptyBytes;
	public boolean encrypting = false;
	public OutputStream outStream = null;
	public KeyHolder result = new KeyHolder();
	private ByteArrayOutputStream sink = null;

	public static class HashParams {
		public String value = "";

		public String getParamValue() {
			return value;
		}
	}

	public SymmetricEngine(Object listener, Object lock) {
		super(lock);
	}

	public void setAlgorithm(String name) {
		params.value = name;
	}

	public void setInput(byte[] data) {
		input = data == null ? SdkStreamBase.emptyBytes : data;
	}

	public void setFlag(boolean encrypting) {
		this.encrypting = encrypting;
	}

	// loads the key the direction needs and opens the output.
	public void begin() throws CodecException {
		KeyStoreEntry entry = encrypting ? keyEntry : decryptionKey;
		Key key = entry == null ? null : encrypting ? entry.getPublicKey() : entry.getPrivateKey();
		if (key instanceof RSAPublicKey) {
			core.modulus = ((RSAPublicKey) key).getModulus();
			core.publicExponent = ((RSAPublicKey) key).getPublicExponent();
		} else if (key instanceof RSAPrivateKey) {
			core.modulus = ((RSAPrivateKey) key).getModulus();
			core.privateExponent = ((RSAPrivateKey) key).getPrivateExponent();
		} else {
			throw new CodecException(104, encrypting ? "No RSA public key to encrypt with." : "No RSA private key to decrypt with.");
		}
		core.keySize = core.modulus.bitLength();
		result.reset();
		sink = new ByteArrayOutputStream();
		outStream = sink;
	}

	public void processInto(ByteBuffer out) {
		out.setData(input);
	}

	// moves the output into result and closes it.
	public void cleanup() {
		if (sink != null) {
			result.set(sink.toByteArray());
		}
		sink = null;
		outStream = null;
	}

	// decrypts the input into result.
	public void execute() throws CodecException {
		setFlag(false);
		begin();
		try {
			ByteBuffer label = new ByteBuffer();
			if (enabled && header.length() > 0) {
				StringDecoder.writeHexString(header.toText(), label);
			}
			outStream.write(core.decodeBlock(input, enabled, label.toBytes(), StringDecoder.getLabel(mode), params.getParamValue()));
		} catch (IOException e) {
			throw new CodecException(104, CodecException.messageOf(e));
		} catch (CryptoException e) {
			throw new CodecException(e);
		} finally {
			cleanup();
		}
	}
}
