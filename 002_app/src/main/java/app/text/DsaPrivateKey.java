/*
 * Encodes and decodes a DER sequence (tag 48) of three integers: prime, subprime and generator.
 * Pkcs12Store parses DSA parameters with it. writeTo encodes the three integers into a nested sink
 * and wraps them under the sequence tag. readBody parses them in order and returns early, at the
 * offset reached, as soon as one of them is not done.
 */
package app.text;

public class DsaPrivateKey extends CodecStage
{
  public ASN1IntegerCodec prime = new ASN1IntegerCodec();
  public ASN1IntegerCodec subprime = new ASN1IntegerCodec();
  public ASN1IntegerCodec generator = new ASN1IntegerCodec();

  public DsaPrivateKey() {
    this.type = 48;
  }

  @Override
  public void writeTo(ByteSink out) throws CodecException {
    ByteSink o = new ByteSink();
    this.prime.writeTo(o);
    this.subprime.writeTo(o);
    this.generator.writeTo(o);
    o.encodeTag = this.type;
    out.write(o.toEncodedValue());
  }

  @Override
  public int readBody(byte[] data, int offset) {
    offset = this.prime.parseAt(data, offset);
    if (!this.prime.done)
      return offset; 
    offset = this.subprime.parseAt(data, offset);
    if (!this.subprime.done)
      return offset; 
    offset = this.generator.parseAt(data, offset);
    if (!this.generator.done) {
      return offset;
    }
    offset = skipEndMarker(data, offset);
    return offset;
  }
}
