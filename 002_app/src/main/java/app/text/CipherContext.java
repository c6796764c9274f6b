package app.text;

/**
 * Context holding a working buffer ({@code state}) and an
 * array of 16 ints ({@code words}).
 *
 * @see CipherSpec2
 */
public class CipherContext {

	/** Working buffers. */
	public WorkBuffers state = new WorkBuffers();

	/** Intermediate values (16 elements). */
	public int[] words = new int[16];
}
