/*
 * Encodes and decodes a two-part structure: an integer header followed by a TaggedSequence body,
 * written under outer tag 48. writeTo builds both parts in a scratch ByteSink and then emits them
 * as a single tagged value. readBody parses the header, then the body, then the end marker.
 */
package app.text;

public class AsnSequence extends CodecStage {
    public AsnInteger header;
    public TaggedSequence body;

    public AsnSequence() {
        this.header = new AsnInteger();
        this.body = new TaggedSequence();
        this.type = 48;
    }

    @Override
    public void writeTo(ByteSink byteSink) throws CodecException {
        ByteSink byteSink2 = new ByteSink();
        byteSink2.writeIntegerWithTag(this.header.value, this.header.type);
        this.body.writeTo(byteSink2);
        byteSink2.encodeTag = this.type;
        byteSink.write(byteSink2.toEncodedValue());
    }

    @Override
    public int readBody(byte[] b, int i) {
        int i2 = this.header.parseAt(b, i);
        // When a part reports it is not done, its offset is returned at once and nothing after it
        // is read.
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
