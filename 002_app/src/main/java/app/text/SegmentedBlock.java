package app.text;

public class SegmentedBlock extends CodecStage {

  public HeaderState headSection = new HeaderState();

  public HeaderState bodySection = new HeaderState();

  public HeaderState tailSection = new HeaderState();

  public SegmentedBlock() {
    type = 0x30;
  }

  @Override
  public void writeTo(ByteSink writable) throws CodecException {
    ByteSink tool = new ByteSink();
    tool.writeIntegerWithTag(headSection.value, headSection.tag);
    tool.writeIntegerWithTag(bodySection.value, bodySection.tag);
    tool.writeIntegerWithTag(tailSection.value, tailSection.tag);
    tool.encodeTag = type;
    writable.writeEncoded(tool.toEncodedValue());
  }

  @Override
  public int readBody(byte [] buffer, int offset) {
    int inc = headSection.readSection(buffer, offset);
    if (!headSection.complete) {
      return inc;
    }
    inc = bodySection.readSection(buffer, inc);
    if (!bodySection.complete) {
      return inc;
    }
    inc = tailSection.readSection(buffer, inc);
    if (!tailSection.complete) {
      return inc;
    }
    inc = skipEndMarker(buffer, inc);
    return inc;
  }

}
