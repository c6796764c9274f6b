/*
 * Encodes a sequence (tag 48) whose elements are all NetworkAddressName values, and parses each
 * element as one.
 */
package app.text;

public class SequenceEncoder2 extends StageChain
{
  public SequenceEncoder2()
  {
    this.type = 48;
  }

  @Override
  public void writeTo(ByteSink sink) throws CodecException {
    ByteSink inner = new ByteSink();
    for (int i = 0; i < this.blocks.size(); i++) {
      if (!(this.blocks.get(i) instanceof NetworkAddressName)) {
        throw new CodecException(222, ErrorMessages.formatPartTwenty(765, 36, 19));
      }
      ((NetworkAddressName)this.blocks.get(i)).writeTo(inner);
    }
    // Each element is first encoded into its own sink so the outer tag and length wrap the joined
    // contents.
    inner.encodeTag = this.type;
    sink.write(inner.toEncodedValue());
  }

  @Override
  public CodecStage createBlock()
  {
    return new NetworkAddressName();
  }
}
