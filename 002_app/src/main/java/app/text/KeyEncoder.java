package app.text;

/** EC SubjectPublicKeyInfo (RFC 5480): id-ecPublicKey with the named curve, and the point. */
public class KeyEncoder {
  public String algorithm;
  public byte[] keyData;

  public byte[] encode() throws CodecException {
    ByteSink alg = new ByteSink();
    alg.useSequenceTag();
    alg.writeOid(StringConstants.constant15);
    alg.writeOid(this.algorithm);
    ByteSink out = new ByteSink();
    out.useSequenceTag();
    out.write(alg.toEncodedValue());
    out.writePositiveInteger(this.keyData, 3);
    return out.getEncoded();
  }
}
