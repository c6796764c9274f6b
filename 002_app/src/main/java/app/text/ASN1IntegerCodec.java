/*
 * Writes its buffer as an ASN.1 INTEGER, tag 2, through ByteSink.writeIntegerBytes.
 */
package app.text;

public class ASN1IntegerCodec extends CodecStage {
  public ASN1IntegerCodec() {
    this.type = 2;
  }
  
  @Override
  public void writeTo(ByteSink stream) throws CodecException {
    stream.writeIntegerBytes(this.buffer, this.type);
  }
}
