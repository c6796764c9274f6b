package app.text;

/** 
 * Encodes a round count as the payload of its type-8 record.
 * <br />
 */
public class SaltedDigest extends MessageEnvelope {

	public int rounds = 0;

	public SaltedDigest() {
	}

	@Override
	public byte[] encode() {
		ByteBuffer out = new ByteBuffer();
		out.writeInt(rounds);
		// type and payload must be set before super.encode, which serializes them.
		type = 8;
		payload = out.toArray();
		return super.encode();
	}

	@Override
	public void decode(byte[] value) {
		super.decode(value);
		ByteBuffer in = new ByteBuffer(this.payload);
		// Must run after super.decode, which fills payload.
		rounds = in.readInt();
	}
}
