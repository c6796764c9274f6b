/*
 * Encodes and parses a structure of two integers under tag 48, the ASN.1 SEQUENCE tag: writeTo
 * wraps both integers in one tagged value, and readBody reads them in order.
 */
package app.text;

public class ChainedHasher2 extends CodecStage {
    public ASN1IntegerCodec firstPass = new ASN1IntegerCodec();
    public ASN1IntegerCodec secondPass = new ASN1IntegerCodec();

    public ChainedHasher2() {
        this.type = 48;
    }

    @Override
    public void writeTo(ByteSink byteSink) throws CodecException {
        // Both children go into a scratch sink first so they can be wrapped together.
        ByteSink byteSink2 = new ByteSink();
        this.firstPass.writeTo(byteSink2);
        this.secondPass.writeTo(byteSink2);
        byteSink2.encodeTag = this.type;
        byteSink.write(byteSink2.toEncodedValue());
    }

    @Override
    public int readBody(byte[] data, int offset) {
        int firstEnd = this.firstPass.parseAt(data, offset);
        // A partial first integer stops the parse at its end offset; the second is not tried.
        if (!this.firstPass.done) {
            return firstEnd;
        }
        int secondEnd = this.secondPass.parseAt(data, firstEnd);
        if (!this.secondPass.done) {
            return secondEnd;
        }
        return skipEndMarker(data, secondEnd);
    }
}
