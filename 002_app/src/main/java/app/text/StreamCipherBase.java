package app.text;

/**
 * Declares only write; each subclass decides what to do with each chunk.
 */
public abstract class StreamCipherBase
{
	// Receives a block of bytes
	public abstract void write(byte[] partialResult);
}
