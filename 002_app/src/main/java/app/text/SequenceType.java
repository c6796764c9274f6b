package app.text;

/**
 * ASN.1 SEQUENCE container whose children are ListMessage blocks.
 *
 * @see app.text.ByteSink
 */
public class SequenceType extends StageChain {

    // Set the tag to SEQUENCE (0x30 = 48).
    public SequenceType() { super(); type = 48; }

    @Override
    public void writeTo(ByteSink out) throws CodecException {
    // Write all child blocks into a staging buffer, then emit it as one TLV.
    ByteSink stage = new ByteSink();
    // Nothing reaches out until every child has encoded, so a rejected child leaves out unchanged.
    for (int idx = 0; idx < blocks.size(); ++idx) {
        // Only ListMessage children are accepted.
        if (blocks.get(idx) instanceof ListMessage) {
            // Any child that is not a ListMessage throws 222. createBlock produces ListMessage
            // children.
            ListMessage block = (ListMessage) blocks.get(idx);
            block.writeTo(stage);
        } else {
            throw new CodecException(222, ErrorMessages.formatPartTwenty(129, 37, 53));
        }
    }
    stage.encodeTag = type;
    out.write(stage.toEncodedValue());
    }

    /**
     * Factory: child blocks inside a SEQUENCE are ListMessages.
     */
    @Override
    public CodecStage createBlock() {
        return new ListMessage();
    }

}
