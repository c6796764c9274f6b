package app.text;

/** 
 * Encodes a round count as the payload of its type-8 record.
 * <br />
 */
public class SaltedDigest extends CipherStream {

	public int rounds = 0;

	public SaltedDigest() {
	}

	@Override
	public byte[] encode() {
		BitWriter out = new BitWriter();
		out.writeInt(rounds);
		type = 8;
		payload = out.toArray();
		return super.encode();
	}

	@Override
	public void decode(byte[] value) {
		super.decode(value);
		BitWriter in = new BitWriter(this.payload);
		rounds = in.readInt();
	}
}
