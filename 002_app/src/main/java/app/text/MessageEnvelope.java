/*
 * Converts a frame to and from bytes: a 3-byte payload length, then type, flags and stream id,
 * then the payload. encode writes a zero length placeholder first and patches it once the payload
 * size is known. decode reads the fields back in the same order and takes exactly payloadLength
 * payload bytes.
 */
package app.text;

public class MessageEnvelope {
    public int payloadLength = 0;
    public int type = 0;
    public int flags = 0;
    public int streamId = 0;
    public byte[] payload = null;

    public byte[] encode() {
        var msgbuffer = new ByteBuffer();
        msgbuffer.writeUInt24(0);
        msgbuffer.writeByte((byte) this.type);
        msgbuffer.writeByte((byte) this.flags);
        msgbuffer.writeInt(this.streamId);
        if (this.payload != null) {
            msgbuffer.write(this.payload);
        }

        int payloadLength;
        // The payloadLength field is ignored here. The written length comes from the payload array
        // and is 0 when the payload is null; for example, a 5-byte payload writes 5.
        if (this.payload == null) {
            payloadLength = 0;
        } else {
            payloadLength = this.payload.length;
        }

        // patch the 24-bit length placeholder at the start
        msgbuffer.engine.writeLong(payloadLength, msgbuffer.data, 0, 3);
        return msgbuffer.toArray();
    }

    public void decode(byte[] pData) {
        var msgbuffer = new ByteBuffer(pData);
        this.payloadLength = msgbuffer.readUInt24();
        // Masking with 255 makes type and flags read as 0 to 255 instead of as signed bytes.
        this.type = msgbuffer.readByte() & 255;
        this.flags = msgbuffer.readByte() & 255;
        this.streamId = msgbuffer.readInt();
        this.payload = msgbuffer.readBytes(this.payloadLength);
    }

    static {
        StringPool.formatTriple4(0, 24, 121);
    }
}
