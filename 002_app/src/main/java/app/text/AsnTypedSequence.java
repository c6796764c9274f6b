/*
 * Same layout as AsnSequence, but the header is an object identifier and the body is a
 * StageSequence. writeTo marks the scratch sink with useSequenceTag rather than copying the type
 * field. readBody walks header, body and end marker, and returns early on any incomplete part.
 */
package app.text;

public class AsnTypedSequence extends CodecStage {
    public ObjectIdentifier header;
    public StageSequence body;

    public AsnTypedSequence() {
        this.header = new ObjectIdentifier();
        this.body = new StageSequence();
        this.type = 48;
    }

    @Override
    public void writeTo(ByteSink byteSink) throws CodecException {
        ByteSink byteSink2 = new ByteSink();
        byteSink2.writeOid(this.header.oid);
        this.body.writeTo(byteSink2);
        byteSink2.useSequenceTag();
        byteSink.write(byteSink2.toEncodedValue());
    }

    @Override
    public int readBody(byte[] b, int i) {
        int i2 = this.header.parseAt(b, i);
        if (!this.header.done) {
            return i2;
        }
        int i3 = this.body.parseAt(b, i2);
        if (!this.body.done) {
            return i3;
        }
        return skipEndMarker(b, i3);
    }
}
