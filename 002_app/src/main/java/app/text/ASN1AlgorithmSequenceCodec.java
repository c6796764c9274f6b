/*
 * Encodes and decodes a two-part ASN.1 SEQUENCE (tag 48, 0x30): an element handled by
 * algorithmCodec, then one handled by parametersCodec. Writing builds both children into a scratch
 * ByteSink and wraps that sink with the sequence tag.
 */
package app.text;

public class ASN1AlgorithmSequenceCodec extends CodecStage {
  public PaddingStage algorithmCodec = new PaddingStage();
  
  public ResetFlagTask parametersCodec = new ResetFlagTask();
  
  public ASN1AlgorithmSequenceCodec() {
    this.type = 48;
  }
  
  @Override
  public void writeTo(ByteSink stream) throws CodecException {
    ByteSink out = new ByteSink();
    this.algorithmCodec.writeTo(out);
    out.writeTagged(this.parametersCodec.buffer, this.parametersCodec.type);
    out.encodeTag = this.type;
    stream.write(out.toEncodedValue());
  }
  
  @Override
  public int readBody(byte[] input, int start) {
    // Reading follows the same order. While a child has not finished, parsing stops and returns
    // the position reached, leaving later children untouched.
    start = this.algorithmCodec.parseAt(input, start);
    if (!this.algorithmCodec.done)
      return start; 
    start = this.parametersCodec.parseAt(input, start);
    if (!this.parametersCodec.done)
      return start; 
    return skipEndMarker(input, start);
  }
}
