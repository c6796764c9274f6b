package app.text;

/**
 * ASN.1 SET container whose children are SetMember blocks.
 *
 * @see app.text.ByteSink
 */
public class SetOfType extends StageChain {

    // Set the universal tag to 0x31 (49) for SET.
    public SetOfType() { super(); type = 49; }

    @Override
    public void writeTo(ByteSink out) throws CodecException {
    // Write all child blocks into a staging buffer, then emit it as one TLV.
    ByteSink stage = new ByteSink();

    // Only SetMember children are accepted.
    for (int idx = 0; idx < blocks.size(); ++idx) {
        // Children must be ResetFlagTask, as createBlock produces; any other throws 222 before out
        // is written.
        if (blocks.get(idx) instanceof ResetFlagTask) {
            ResetFlagTask block = (ResetFlagTask) blocks.get(idx);
            block.writeTo(stage);
        } else {
            throw new CodecException(222, ErrorMessages.formatPartTwenty(261, 37, 118));
        }
    }

        // Emit the outer TLV wrapping the elements in insertion order.
        stage.encodeTag = type;
        // Elements stay in insertion order; they are not sorted before output.
        out.write(stage.toEncodedValue());
    }

    /**
     * Factory: child blocks inside this SET are SetMembers.
     */
    @Override
    public CodecStage createBlock() {
        return new ResetFlagTask();
    }

}
