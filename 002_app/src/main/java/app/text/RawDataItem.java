/*
 * A codec item that keeps the raw body bytes it read, so writeTo sends them out again unchanged
 * under the same tag rather than re-encoding the value.
 */
package app.text;

public class RawDataItem extends ASN1IntegerCodec {

	@Override
	public void writeTo(ByteSink stream) throws CodecException {
		if (rawValue != null) {
			stream.writeTagged(rawValue, this.type);
		} else {
			super.writeTo(stream);
		}
	}

	@Override
	public int readBody(byte[] bytes, int pos) {
		// A zero-length body keeps rawValue null, so writing falls back to the parent's encoding.
		if (this.length > 0) {
			rawValue = HeaderEncoder.copyRange(bytes, pos, this.length);
		}
		return super.readBody(bytes, pos);
	}

	public byte[] rawValue = null;

}
