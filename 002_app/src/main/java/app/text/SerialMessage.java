/*
 * encode writes value as an int and then flags3 as a byte into the payload, sets the type to 2 and
 * leaves the framing to the superclass. decode reads them back in the same order, masking the flag
 * to the range 0–255.
 */
package app.text;

/**
 * Message of type 2 carrying an int value and a flag byte.
 */
public class SerialMessage extends MessageEnvelope {
	@Override
	public byte[] encode() {
		ByteBuffer writer = new ByteBuffer();

		writer.writeInt(this.value);
		writer.writeByte((byte) this.flags3);

		this.type = 2;
		this.payload = writer.toArray();

		return super.encode();
	}

	@Override
	public void decode(byte[] packet) {
		super.decode(packet);

		ByteBuffer reader = new ByteBuffer(this.payload);

		this.value = reader.readInt();
		this.flags3 = (reader.readByte() & 0xFF);
	}

	public int value = 0;

	public int flags3 = 0;
}
