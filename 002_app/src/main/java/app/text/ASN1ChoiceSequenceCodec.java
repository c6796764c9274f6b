/*
 * Decodes a SEQUENCE (0x30) holding an object identifier, then a [0] tagged value (tag 160, 0xA0)
 * whose inner decoder depends on that OID. SIMPLE_CONTENT selects a ResetFlagTask and
 * OCTET_CONTENT a ByteBlock. Writing emits the OID and the tagged value into a scratch sink
 * wrapped with the sequence tag.
 */
package app.text;

public class ASN1ChoiceSequenceCodec extends CodecStage {
  public ObjectIdentifier headerCodec = new ObjectIdentifier();
  
  public Asn1TaggedObject choiceCodec = new Asn1TaggedObject(160);
  
  public ASN1ChoiceSequenceCodec() {
    this.type = 48;
  }
  
  @Override
  public void writeTo(ByteSink stream) throws CodecException {
    ByteSink out = new ByteSink();
    this.headerCodec.writeTo(out);
    this.choiceCodec.writeTo(out);
    out.encodeTag = this.type;
    stream.write(out.toEncodedValue());
  }
  
  @Override
  public int readBody(byte[] input, int start) {
    // The OID must be complete before it can choose the inner decoder, so parsing stops here until
    // it is.
    start = this.headerCodec.parseAt(input, start);
    if (!this.headerCodec.done)
      return start; 
    if (this.headerCodec.oid.equals(StringConstants.SIMPLE_CONTENT)) {
      start = this.choiceCodec.decodeWithValue(input, start, new ResetFlagTask());
      if (!this.choiceCodec.done)
        return start; 
    } else if (this.headerCodec.oid.equals(StringConstants.OCTET_CONTENT)) {
      start = this.choiceCodec.decodeWithValue(input, start, new ByteBlock());
      if (!this.choiceCodec.done)
        return start; 
    } else {
      new CodecException(224, ErrorMessages.formatPartTwenty(860, 44, 37) + this.headerCodec.oid);
    } 
    return skipEndMarker(input, start);
  }
}
