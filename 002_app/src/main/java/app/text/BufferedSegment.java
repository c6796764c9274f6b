/*
 * Wraps a SequenceType source and keeps a copy of every byte range the source consumes. Calls
 * after the first append to the earlier copy, and once the source reports done, further parses
 * return start without consuming anything. writeTo replays the stored bytes, or falls back to the
 * source when nothing has been parsed yet.
 */
package app.text;

/**
 * Keeps a copy of the bytes parsed by its source, possibly over several calls.
 */
public class BufferedSegment extends CodecStage {
	@Override
	public void writeTo(ByteSink buffer) throws CodecException {
		if (this.buffered != null) {
			buffer.write(this.buffered);
		} else {
			this.source.writeTo(buffer);
		}
	}

	@Override
	public int parseAt(byte[] data, int start) throws CodecException {
		if (this.done) {
			return start;
		}
		int end = this.source.parseAt(data, start);

		// The first parse copies the consumed range, and later parses grow the array by that
		// range's length.
		if (this.buffered == null) {
			this.buffered = HeaderEncoder.copyRange(data, start, end - start);
		} else {
			byte[] merged = new byte[this.buffered.length + (end - start)];

			System.arraycopy(this.buffered, 0, merged, 0, this.buffered.length);
			System.arraycopy(data, start, merged, this.buffered.length, end - start);
			this.buffered = merged;
		}
		// The done flag mirrors the source, which stops later calls from re-parsing.
		this.done = this.source.done;

		return end;
	}

	public byte[] buffered = null;

	public SequenceType source = new SequenceType();
}
