/*
 * Encodes and parses a pair of integer codecs as one constructed value with tag 48, the DER
 * SEQUENCE tag. writeTo encodes both integers into a scratch sink and wraps the result with the
 * tag. readBody parses them in order and returns early if either reader is not done.
 */
package app.text;

public class DecodeChain extends CodecStage {
    public ASN1IntegerCodec firstReader = new ASN1IntegerCodec();
    public ASN1IntegerCodec secondReader = new ASN1IntegerCodec();

    public DecodeChain() {
        this.type = 48;
    }

    @Override
    public void writeTo(ByteSink output) throws CodecException {
        ByteSink inner = new ByteSink();
        this.firstReader.writeTo(inner);
        this.secondReader.writeTo(inner);
        inner.encodeTag = this.type;
        output.write(inner.toEncodedValue());
    }

    @Override
    public int readBody(byte[] block, int offset) {
        // If the first reader is not done, the position reached is returned at once and the second
        // reader is left untouched.
        int pos = this.firstReader.parseAt(block, offset);
        if (!this.firstReader.done) {
            return pos;
        }
        int pos2 = this.secondReader.parseAt(block, pos);
        if (!this.secondReader.done) {
            return pos2;
        }
        return skipEndMarker(block, pos2);
    }
}
