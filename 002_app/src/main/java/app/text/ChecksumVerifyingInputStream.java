/*
 * Reads a stream through a RawDecoder. When the stream finishes, it checks an 8-byte trailer
 * against a running checksum, and close checks a length total before closing the source.
 */
package app.text;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

public class ChecksumVerifyingInputStream extends DecodingInputStream {

	/**
	 * Reuses an existing PushbackInputStream, otherwise wraps the source with a 4096-byte pushback
	 * buffer; closeSource makes close() close it.
	 */
	public ChecksumVerifyingInputStream(InputStream source) throws IOException {
		super(source instanceof PushbackInputStream ? (PushbackInputStream) source : new PushbackInputStream(source, 4096),
				new RawDecoder(), 4096);
		closeSource = true;
	}


	@Override
	public void finishStream() throws IOException {
		// The first four trailer bytes give the stored value compared with checksum.getPosition();
		// the next four are decoded but not compared.
		byte[] trailer = readBlock(8);

		long storedChecksum = decodeChunk(trailer, 0, 4) & 0xFFFFFFFF;
		decodeChunk(trailer, 4, 4);

		if (storedChecksum != checksum.getPosition()) {
			throw new CodecException(127,
					StringDecoder.xorDecode("", 183, 33, 117));
		}
	}


	@Override
	public void close() throws IOException {
		if (closed) {
			return;
		}

		// Skipped when expectedLength is 0 or there is no checksum. Throwing here leaves closed
		// false and the source open.
		if (expectedLength != 0 && checksum != null && expectedLength != checksum.getPosition()) {
			throw new CodecException(127,
					StringDecoder.xorDecode("", 216, 30, 15));
		}

		if (closeSource) {
			source.close();
		}

		closed = true;
	}

}
