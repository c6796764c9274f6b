package app.text;

public class SequenceNode extends StageChain {

    public SequenceNode() {
        this.type = 48;
    }

    /**
     * Blocks are encoded into a separate sink so the content is written once, under this node's
     * tag. Any block other than TrailerSpec fails with error 222.
     */
    @Override
    public void writeTo(ByteSink sink) throws CodecException {
        ByteSink content = new ByteSink();

        for (int i = 0; i < this.blocks.size(); ++i) {
            if (!(this.blocks.get(i) instanceof TrailerSpec)) {
                throw new CodecException(222, ErrorMessages.formatPartFifteen(0, 38, 124));
            }

            ((TrailerSpec) this.blocks.get(i)).writeTo(content);
        }

        content.encodeTag = this.type;
        sink.write(content.toEncodedValue());
    }

    @Override
    public CodecStage createBlock() {
        return new TrailerSpec();
    }

}
