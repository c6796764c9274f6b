package app.text;

/**
 * Holds two byte arrays.
 * <br />
 */
public class BytePair {

	/**
	 * Plain holder with public fields; nothing here sets or links them.
	 */
	public byte[] data;
	public byte[] tag;
}
