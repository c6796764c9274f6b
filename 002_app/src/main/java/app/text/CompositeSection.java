package app.text;

/**
 * A {@link StageChain} whose children must all be {@link RecordDecoder}s; they are written
 * together as one nested value tagged with this stage's type.
 */
public class CompositeSection extends StageChain {

    {
        type = 48;
    }

    @Override
    public void writeTo(ByteSink sink) throws CodecException {
        ByteSink nested = new ByteSink();
        for (int i = 0; i < blocks.size(); i++) {
            CodecStage block = getBlock(i);
            // A wrong child type aborts with error 222 before anything reaches sink, since earlier
            // children were only written to nested.
            if (!(block instanceof RecordDecoder)) {
                throw new CodecException(222, ErrorMessages.formatPartFifteen(38, 38, 65));
            }
            ((RecordDecoder) block).writeTo(nested);
        }
        // The outer tag comes from type, 48 here.
        nested.tag = type;
        sink.write(nested.toEncodedValue());
    }

    @Override
    public CodecStage createBlock() {
        return new RecordDecoder();
    }
}
