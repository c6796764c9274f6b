package app.text;

public class AsnSequence extends CodecStage {
    public HeaderSpec header;
    public TaggedSequence body;

    public AsnSequence() {
        this.header = new HeaderSpec();
        this.body = new TaggedSequence();
        this.type = 48;
    }

    @Override
    public void writeTo(ByteSink byteSink) throws CodecException {
        ByteSink byteSink2 = new ByteSink();
        byteSink2.writeIntegerWithTag(this.header.tag, this.header.value);
        this.body.writeTo(byteSink2);
        byteSink2.encodeTag = this.type;
        byteSink.write(byteSink2.toEncodedValue());
    }

    @Override
    public int readBody(byte[] b, int i) {
        int i2 = this.header.parseHeader(b, i);
        if (!this.header.ok) {
            return i2;
        }
        int i3 = this.body.parseHeader(b, i2);
        if (!this.body.ok) {
            return i3;
        }
        return skipEndMarker(b, i3);
    }
}
