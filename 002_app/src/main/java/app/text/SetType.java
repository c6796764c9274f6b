package app.text;

/**
 * ASN.1 SET container whose children are PaddingStage blocks.
 *
 * @see app.text.ByteSink
 */
public class SetType extends StageChain {

    // Set the tag to SET (0x31 = 49).
    public SetType() { super(); type = 49; }

    @Override
    public void writeTo(ByteSink out) throws CodecException {
    // Write all child blocks into a staging buffer, then emit it as one TLV.
    ByteSink stage = new ByteSink();

    // Only PaddingStage children are accepted.
    for (int idx = 0; idx < blocks.size(); ++idx) {
        // Children must be PaddingStage, as createBlock produces; any other throws 222 before out
        // is written.
        if (blocks.get(idx) instanceof PaddingStage) {
            PaddingStage block = (PaddingStage) blocks.get(idx);
            block.writeTo(stage);
        } else {
            throw new CodecException(222, ErrorMessages.formatPartTwenty(612, 52, 2));
        }
    }

        // Produce the outer TLV wrapping the elements in insertion order.
        stage.encodeTag = type;
        // Elements stay in insertion order; they are not sorted before output.
        out.write(stage.toEncodedValue());
    }

    /**
     * Factory: child blocks inside this SET are PaddingStages.
     */
    @Override
    public CodecStage createBlock() {
        return new PaddingStage();
    }

}
