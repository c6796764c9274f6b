/*
 * Encodes and parses an ASN.1 SEQUENCE (tag 0x30) of three integers. writeTo encodes head, body
 * and tail, each with its own tag, into a scratch ByteSink and then wraps them under the outer
 * tag. readBody parses them in that same order.
 */
package app.text;

public class SegmentedBlock extends CodecStage {

  public AsnInteger headSection = new AsnInteger();

  public AsnInteger bodySection = new AsnInteger();

  public AsnInteger tailSection = new AsnInteger();

  public SegmentedBlock() {
    type = 0x30;
  }

  @Override
  public void writeTo(ByteSink writable) throws CodecException {
    ByteSink tool = new ByteSink();
    tool.writeIntegerWithTag(headSection.value, headSection.type);
    tool.writeIntegerWithTag(bodySection.value, bodySection.type);
    tool.writeIntegerWithTag(tailSection.value, tailSection.type);
    tool.encodeTag = type;
    writable.write(tool.toEncodedValue());
  }

  @Override
  public int readBody(byte [] buffer, int offset) {
    // Each parseAt result is the start offset for the next part; a part that is not done ends
    // parsing and returns the offset reached so far.
    int inc = headSection.parseAt(buffer, offset);
    if (!headSection.done) {
      return inc;
    }
    inc = bodySection.parseAt(buffer, inc);
    if (!bodySection.done) {
      return inc;
    }
    inc = tailSection.parseAt(buffer, inc);
    if (!tailSection.done) {
      return inc;
    }
    // The end marker is skipped only once all three parts are done.
    inc = skipEndMarker(buffer, inc);
    return inc;
  }

}
