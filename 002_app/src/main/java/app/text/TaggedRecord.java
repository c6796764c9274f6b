/*
 * Encodes up to six int fields as a MessageEnvelope payload of type 4, each written only when not
 * -1 as a 2-byte tag from 1 to 6 followed by its 4-byte value; decode reads the same tag and value
 * pairs back into the fields.
 */
package app.text;

public class TaggedRecord extends MessageEnvelope {
    public int timestamp2 = -1, sequence = -1, flags4 = -1, length = -1, checksum = -1, offset = -1;

    @Override
    public byte[] encode() {
        ByteBuffer writer = new ByteBuffer();
        // -1 marks a field as absent, so a field holding -1 cannot be sent; sequence 7 and
        // checksum 9 alone give a 12-byte payload carrying tags 2 and 5.
        if (this.timestamp2 != -1) {
            writer.writeUnsignedShort(1);
            writer.writeInt(this.timestamp2);
        }

        if (this.sequence != -1) {
            writer.writeUnsignedShort(2);
            writer.writeInt(this.sequence);
        }

        if (this.flags4 != -1) {
            writer.writeUnsignedShort(3);
            writer.writeInt(this.flags4);
        }

        if (this.length != -1) {
            writer.writeUnsignedShort(4);
            writer.writeInt(this.length);
        }

        if (this.checksum != -1) {
            writer.writeUnsignedShort(5);
            writer.writeInt(this.checksum);
        }

        if (this.offset != -1) {
            writer.writeUnsignedShort(6);
            writer.writeInt(this.offset);
        }

        this.type = 4;
        this.payload = writer.toArray();
        return super.encode();
    }

    @Override
    public void decode(byte[] data) {
        super.decode(data);
        ByteBuffer reader = new ByteBuffer(this.payload);

        // Each entry is a tag followed by an int value; unknown tags are skipped
        while (reader.remaining() > 0) {
            // Fields whose tag does not appear keep their earlier value, since decode does not
            // reset them to -1.
            short tag = reader.readShort();
            int value = reader.readInt();
            switch (tag) {
                case 1:
                    this.timestamp2 = value;
                    break;
                case 2:
                    this.sequence = value;
                    break;
                case 3:
                    this.flags4 = value;
                    break;
                case 4:
                    this.length = value;
                    break;
                case 5:
                    this.checksum = value;
                    break;
                case 6:
                    this.offset = value;
            }
        }

    }
}
