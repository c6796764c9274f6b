package app.text;

/** PKCS#8 EncryptedPrivateKeyInfo: encryption algorithm and encrypted key octets. */
public class LeftStage extends CodecStage {
  public SuffixStage suffix = new SuffixStage();
  public ByteBlock body = new ByteBlock();

  public LeftStage() {
    this.type = 48;
  }

  @Override
  public void writeTo(ByteSink sink) throws CodecException {
    ByteSink out = new ByteSink();
    this.suffix.writeTo(out);
    this.body.writeTo(out);
    out.encodeTag = this.type;
    sink.write(out.toEncodedValue());
  }

  @Override
  public int readBody(byte[] data, int offset) {
    offset = this.suffix.parseAt(data, offset);
    if (!this.suffix.done)
      return offset;
    offset = this.body.parseAt(data, offset);
    if (!this.body.done)
      return offset;
    return skipEndMarker(data, offset);
  }
}
