/*
 * Holds buffer and window state for subclasses and counts each byte read from source; atEnd and
 * isDrained report exhaustion only once source reports end of file.
 */
package app.text;

public abstract class BufferedSource {
	public BitWriter source;
	public int pending;
	public int bufferPos = 0, bufferLen = 0;
	public int windowPos = 0, windowEnd = 0;
	public byte buffer[];
	public byte window[];
	public long bytesRead = 0;

	public int read(byte[] sink, int offset, int limit) {
		int count = source.read(sink, offset, limit);
		bytesRead += (long) count;
		return count;
	}

	public boolean atEnd() {
		return (windowPos == windowEnd) && source.isEof();
	}

	public boolean isDrained() {
		return (pending == 0) && source.isEof();
	}
}
