/*
 * Carries an encoded key as the payload of a message envelope. encode copies encodedKey into the
 * payload, sets type 6 and defers to the superclass; encodedKey must be non-null by then, since
 * ByteBuffer.write reads its length. decode lets the superclass parse the bytes, then takes the
 * whole payload as the key.
 */
package app.text;

public class EncodedKeyHolder extends MessageEnvelope {

    public byte[] encodedKey = null;

    @Override
    public byte[] encode() {
        ByteBuffer buffer = new ByteBuffer();
        buffer.write(encodedKey);
        type = 6;
        payload = buffer.toArray();
        return super.encode();
    }

    @Override
    public void decode(byte[] bytes) {
        super.decode(bytes);
        ByteBuffer buffer = new ByteBuffer(payload);
        encodedKey = buffer.readRemaining();
    }
}
