/*
 * Writes an outer sequence that holds an inner sequence with the name written as an object
 * identifier, followed by the data bytes under tag 3. The type field is set to 48, but writeTo
 * builds its output without reading it.
 */
package app.text;

public class NamedBlob
    extends CodecStage {
    public String name;
    public byte[] data;

    public NamedBlob() {
        super();
        this.type = 48;
    }

    public void writeTo(ByteSink pOutput) throws CodecException {
        var encoder = new ByteSink();
        encoder.startSequence();
        encoder.startSequence();
        encoder.writeOid2(this.name);
        encoder.endDefinite();
        encoder.writePositiveInteger(this.data, 3);
        encoder.endDefinite();
        pOutput.write(encoder.toEncodedValue());
    }
}
