package app.text;

/** X.509 Certificate: TBSCertificate, signature algorithm and signature bits. */
public class TaggedMessage extends CodecStage {
  public TaggedSequence2 headerSection = new TaggedSequence2();
  public SuffixStage bodySection = new SuffixStage();
  public RawBlock trailerSection = new RawBlock();

  public TaggedMessage() {
    this.type = 48;
  }

  @Override
  public void writeTo(ByteSink sink) throws CodecException {
    ByteSink out = new ByteSink();
    this.headerSection.writeTo(out);
    this.bodySection.writeTo(out);
    out.writeBitString(this.trailerSection.buffer, this.trailerSection.type);
    out.encodeTag = this.type;
    sink.write(out.toEncodedValue());
  }

  @Override
  public int readBody(byte[] data, int offset) {
    offset = this.headerSection.parseAt(data, offset);
    if (!this.headerSection.done)
      return offset;
    offset = this.bodySection.parseAt(data, offset);
    if (!this.bodySection.done)
      return offset;
    offset = this.trailerSection.parseAt(data, offset);
    if (!this.trailerSection.done)
      return offset;
    return skipEndMarker(data, offset);
  }
}
