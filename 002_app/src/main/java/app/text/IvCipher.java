package app.text;

/**
 * A block encryptor whose initialization vector can be read and replaced.
 */
public interface IvCipher extends BlockEncryptor {

	/**
	 * Obtains the initialization vector.
	 * @return The vector.
	 */
	public byte[] getIv();

	/**
	 * Sets the initialization vector.
	 * @param iv The vector.
	 */
	public void setIv(byte[] iv);
}
