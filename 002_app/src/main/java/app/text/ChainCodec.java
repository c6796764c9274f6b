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
        bodySink.writeTagged(HeaderEncoder.nullToEmptyArray(this.firstStage.value), this.firstStage.tag);
        bodySink.writeTagged(HeaderEncoder.nullToEmptyArray(this.secondStage.value), this.secondStage.tag);
        bodySink.tag = this.type;
        output.write(bodySink.toEncodedValue());
    }

    @Override
    public int readBody(byte[] buffer, int offset) {
        int pos = this.firstStage.readFrom(buffer, offset);
        if (!this.firstStage.present) return pos;

        pos = this.secondStage.readFrom(buffer, pos);
        if (!this.secondStage.present) return pos;

        return skipEndMarker(buffer, pos);
    }
}
