/*
 * Encodes and decodes a constructed value with tag 49 whose children must all be AsnTypedSequence.
 * writeTo encodes each child into one inner sink and wraps the result. readBody keeps the raw body
 * bytes before the parent parses the children, and createBlock supplies the child type.
 */
package app.text;

public class AsnSequence2
    extends StageChain {
    public AsnSequence2() {
        super();
        this.type = 49;
    }

    public void writeTo(ByteSink pOutput) throws CodecException {
        var encoder = new ByteSink();
        for (var i = 0; i < this.blocks.size(); ++i) {
            // Any other child type stops the encoding with a CodecException.
            if (!(this.blocks.get(i) instanceof AsnTypedSequence)) {
                throw new CodecException(222,
                    TextFormat.formatPartTwenty(46, 46, 91));
            }

            ((AsnTypedSequence) this.blocks.get(i)).writeTo(encoder);
        }

        encoder.encodeTag = this.type;
        pOutput.write(encoder.toEncodedValue());
    }

    public int readBody(byte[] pInput, int pOffset) {
        this.buffer = HeaderEncoder.copyRange(pInput, pOffset, this.length);
        return super.readBody(pInput, pOffset);
    }

    public CodecStage createBlock() {
        return new AsnTypedSequence();
    }
}
