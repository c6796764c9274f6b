/*
 * Encodes and decodes a SEQUENCE (0x30) made of an INTEGER from lengthCodec and a byte block from
 * valueCodec. Writing encodes lengthCodec.value with its tag into a scratch sink, adds the block,
 * then wraps both. Reading parses the two in the same order and stops while either is unfinished.
 */
package app.text;

public class ASN1SequenceCodec extends CodecStage {
  public AsnInteger lengthCodec = new AsnInteger();
  public ByteBlock valueCodec = new ByteBlock();
  
  public ASN1SequenceCodec() {
    this.type = 48;
  }
  
  @Override
  public void writeTo(ByteSink stream) throws CodecException {
    ByteSink out = new ByteSink();
    out.writeIntegerWithTag(this.lengthCodec.value, this.lengthCodec.type);
    this.valueCodec.writeTo(out);
    out.encodeTag = this.type;
    stream.write(out.toEncodedValue());
  }
  
  @Override
  public int readBody(byte[] input, int start) {
    start = this.lengthCodec.parseAt(input, start);
    if (!this.lengthCodec.done)
      return start; 
    start = this.valueCodec.parseAt(input, start);
    if (!this.valueCodec.done)
      return start; 
    return skipEndMarker(input, start);
  }
}
