/*
 * Implements LongByteAccessor by storing and loading a long in byteCount bytes at offset, most
 * significant byte first, through HeaderEncoder's big-endian helpers.
 */
package app.text;

public class MemoryAccessor extends LongByteAccessor {

	public MemoryAccessor() {
		super();
	}

	@Override
	public void writeLong(
		long value,
		byte buffer[],
		int offset,
		int byteCount) {

		HeaderEncoder.writeLongBigEndian(value, buffer, offset, byteCount);
	}

	@Override
	public long readLong(byte buffer[], int offset, int byteCount) {
		return HeaderEncoder.readLongBigEndian(buffer, offset, byteCount);
	}
}
