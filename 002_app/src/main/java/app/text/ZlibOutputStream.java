package app.text;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the zlib header before the deflate data and appends the checksum of
 * the written bytes at the end.
 */
public class ZlibOutputStream extends DeflateOutputStream {

	public ZlibOutputStream(OutputStream out) {
		super(out);
	}

	@Override
	public void write(byte[] data, int start, int length) throws IOException {
		super.write(data, start, length);
		this.checksum.write(data, start, length);
	}

	@Override
	public void writeHeader() throws IOException {
		this.sink.writeBytes(ZLIB_HEADER, 0, 2);
	}

	@Override
	public void finish() throws IOException {
		byte[] bytes = this.checksum.toBytes();

		sink.writeBytes(bytes, 0, bytes.length);
	}

	public Adler32Checksum checksum = new Adler32Checksum();

	public static byte[] ZLIB_HEADER = { (byte) (0x78), (byte) (0x9C) };
}
