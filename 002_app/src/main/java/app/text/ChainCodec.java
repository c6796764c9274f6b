/*
 * Encodes and parses a tag-48 value whose body is two UtcTime elements in order. writeTo encodes
 * each element under its own type into a separate sink, then writes that body to output under this
 * tag. readBody parses both in turn, returns the reached position early if either is unfinished,
 * and then skips an end marker.
 */
package app.text;

public class ChainCodec extends CodecStage {

    public UtcTime firstStage;
    public UtcTime secondStage;


    public ChainCodec() {
        this.firstStage = new UtcTime();
        this.secondStage = new UtcTime();
        this.type = 48;
    }

    @Override
    public void writeTo(ByteSink output) {
        ByteSink bodySink = new ByteSink();
        bodySink.writeTagged(HeaderEncoder.getBytesDefault(this.firstStage.value), this.firstStage.type);
        bodySink.writeTagged(HeaderEncoder.getBytesDefault(this.secondStage.value), this.secondStage.type);
        bodySink.encodeTag = this.type;
        output.write(bodySink.toEncodedValue());
    }

    @Override
    public int readBody(byte[] buffer, int offset) {
        int pos = this.firstStage.parseAt(buffer, offset);
        if (!this.firstStage.done) return pos;

        pos = this.secondStage.parseAt(buffer, pos);
        if (!this.secondStage.done) return pos;

        return skipEndMarker(buffer, pos);
    }
}
