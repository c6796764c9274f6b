package app.text;

public class NamedBlob
    extends FrameParser {
    public String name;
    public byte[] data;

    public NamedBlob() {
        super();
        this.type = 48;
    }

    public void writeTo(BerCodec pOutput) throws SslException {
        var encoder = new BerCodec();
        encoder.startSequence();
        encoder.startSequence();
        encoder.writeOid2(this.name);
        encoder.endDefinite();
        encoder.writePositiveInteger(this.data, 3);
        encoder.endDefinite();
        pOutput.write(encoder.toEncodedValue());
    }
}
