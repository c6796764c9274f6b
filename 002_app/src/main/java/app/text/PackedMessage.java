package app.text;

/**
 * RST_STREAM record (type 3): the error code of the stream it ends.
 */
public class PackedMessage extends MessageEnvelope {

	public int channel = 0;
	public int packedValue = 0;

	@Override
	public byte[] encode() {
		type = 3;
		streamId = channel;
		payload = new byte[] {(byte) (packedValue >>> 24), (byte) (packedValue >>> 16), (byte) (packedValue >>> 8), (byte) packedValue};
		return super.encode();
	}

	@Override
	public void decode(byte[] value) {
		super.decode(value);
		channel = streamId;
		if (payload.length != 4) {
			throw new CodecException(1, "RST_STREAM payload must be 4 bytes.");
		}
		packedValue = (payload[0] & 255) << 24 | (payload[1] & 255) << 16 | (payload[2] & 255) << 8 | payload[3] & 255;
	}
}
