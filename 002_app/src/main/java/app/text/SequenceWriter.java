/*
 * Wraps a list of OptionalSequence blocks inside a single SEQUENCE tag.
 */
package app.text;

/** Writes a sequence of optional fields into an enclosing sequence. */
public class SequenceWriter extends StageChain {
  public SequenceWriter() {
    type = 48;
  }

  @Override
  public void writeTo(ByteSink sink) throws CodecException {
    ByteSink scratch = new ByteSink();
    int block = 0;
    // All blocks are checked while writing into scratch, so a bad block throws code 222 before any
    // bytes reach the sink.
    while (block < blocks.size()) {
      if (!(blocks.get(block) instanceof OptionalSequence))
        throw new CodecException(222, ErrorMessages.lookup(729, 36, 28));
      ((OptionalSequence) blocks.get(block)).writeTo(scratch);
      block += 1;
    }
    scratch.encodeTag = type;
    sink.write(scratch.toEncodedValue());
  }

  @Override
  public CodecStage createBlock() {
    return new OptionalSequence();
  }
}
