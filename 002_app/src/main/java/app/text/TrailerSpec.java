package app.text;

/** CMS ContentInfo: content type and the [0] EXPLICIT content chosen by that type. */
public class TrailerSpec extends CodecStage {
  public ObjectIdentifier contentType = new ObjectIdentifier();
  public Asn1TaggedObject body = new Asn1TaggedObject(160);
  public ChallengeMarker marker;

  public TrailerSpec() {
    this(null);
  }

  public TrailerSpec(ChallengeMarker marker) {
    this.marker = marker;
    this.type = 48;
  }

  @Override
  public void writeTo(ByteSink sink) throws CodecException {
    ByteSink out = new ByteSink();
    this.contentType.writeTo(out);
    if (this.body.taggedValue != null)
      this.body.writeTo(out);
    out.encodeTag = this.type;
    sink.write(out.toEncodedValue());
  }

  @Override
  public int readBody(byte[] data, int offset) {
    offset = this.contentType.parseAt(data, offset);
    if (!this.contentType.done)
      return offset;
    // the [0] content is optional: present when the content type does not fill the sequence
    boolean present = this.zeroLength
        ? offset + 1 < data.length && (data[offset] != 0 || data[offset + 1] != 0)
        : this.contentType.headerLength + this.contentType.length < this.length;
    if (present) {
      if (this.body.taggedValue == null) {
        String oid = this.contentType.oid;
        if (oid.equals("1.2.840.113549.1.7.1")) {
          this.body.taggedValue = new BerOctetStringCodec(this.marker);
        } else if (oid.equals("1.2.840.113549.1.7.2")) {
          this.body.taggedValue = new SequenceEncoder(this.marker);
        } else if (oid.equals("1.2.840.113549.1.7.6")) {
          this.body.taggedValue = new AsnSequence();
        }
      }
      offset = this.body.parseAt(data, offset);
      if (!this.body.done)
        return offset;
    }
    return skipEndMarker(data, offset);
  }
}
