package app.text;

/**
 * size must be a power of two, because positions wrap with mask = size - 1.
 */
public class ByteRingBuffer {
	public int capacity = 0;
	public int mask = 0;
	public byte[] buffer = null;
	public int totalRead = 0; //bytes read from reader
	public int writePos = 0;

	public ByteRingBuffer(int size) {
		this.capacity = size;
		this.mask = size - 1;
		this.buffer = new byte[size];
	}

	public int fillFrom(BitReader source, int totalBytes) throws CodecException {
		int bytesRead = 0;
		int sizeCount = this.capacity;
		int writeOffset = 0;
		int bytesToTransfer = 0;

		// totalRead is never reduced here, so the buffer takes at most capacity bytes over its
		// lifetime.
		if (sizeCount - this.totalRead < totalBytes) //if buffer is running out of space
			totalBytes = sizeCount - this.totalRead;

		if (source.availableBytes() < totalBytes) //if reader has less bytes than requested
			totalBytes = source.availableBytes();

		writeOffset = this.writePos;

		// Example: capacity 8, writePos 6, 5 bytes. Two bytes go to 6..7 and three to 0..2, and
		// writePos becomes 3. If the tail read comes up short, the head is not read.
		if (totalBytes > (this.capacity - writeOffset)) //if write is going to wrap write position
		{
			bytesToTransfer = this.capacity - writeOffset;
			bytesRead = source.readBytes(this.buffer, writeOffset, bytesToTransfer);

			if (bytesRead == bytesToTransfer) //if entire "tail-end" buffer segment was read
			{
				bytesToTransfer = totalBytes - bytesToTransfer;
				bytesRead += source.readBytes(this.buffer, 0, bytesToTransfer); //write at start of buffer
			}
		}
		else
		{
			bytesRead = source.readBytes(this.buffer, writeOffset, totalBytes);
		}
 
		this.writePos = (writeOffset + bytesRead) & mask;
		this.totalRead += bytesRead;

		return bytesRead;
	}
}
