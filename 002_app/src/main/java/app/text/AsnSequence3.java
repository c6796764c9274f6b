/*
 * Encodes every block in turn into a fresh sink, then writes the collected bytes to out as one
 * value tagged with type 49. A block that is not a CodecStage stops encoding with a
 * CodecException.
 */
package app.text;

public class AsnSequence3 extends StageChain {
    public AsnSequence3() {
        this.type = 49;
    }

    @Override
    public void writeTo(ByteSink out) throws CodecException {
        ByteSink eo = new ByteSink();
        for (int i = 0; i < this.blocks.size(); i++) {
            if (this.blocks.get(i) instanceof CodecStage) {
                ((ASN1AnyCodec) this.blocks.get(i)).writeTo(eo);
            } else {
                throw new CodecException(222, ErrorMessages.formatPartTwenty(551, 61, 72));
            }
        }
        eo.encodeTag = this.type;
        out.write(eo.toEncodedValue());
    }

    @Override
    public CodecStage createBlock() {
        return new ASN1AnyCodec();
    }
}
