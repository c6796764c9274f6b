package app.text;

/** OneAsymmetricKey (RFC 5958, RFC 8410): algorithm, private key and optional public key. */
public class HandshakePacket {
  public String username;
  public byte[] nonce;
  public byte[] token;

  public byte[] encode() throws CodecException {
    boolean withPublic = this.token != null && this.token.length > 0;
    ByteSink alg = new ByteSink();
    alg.useSequenceTag();
    alg.writeOid(this.username);
    ByteSink key = new ByteSink();
    key.writeTagged(this.nonce, 4);
    ByteSink out = new ByteSink();
    out.useSequenceTag();
    out.writeInteger(withPublic ? 1 : 0);
    out.write(alg.toEncodedValue());
    out.writeTagged(key.getEncoded(), 4);
    if (withPublic)
      out.writePositiveInteger(this.token, 0x81);
    return out.getEncoded();
  }
}
