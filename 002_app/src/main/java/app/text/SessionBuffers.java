/*
 * Collects the parts of an RSA private key as byte buffers and hands them to an RsaKeyParts.
 * Callers fill the buffers, then copyInto copies each non-empty one onto its matching field and
 * normalizes the result. clearBuffers resets all ten buffers for reuse.
 */
package app.text;

public class SessionBuffers extends BaseCredential {
  public ByteBuffer headerBuffer = new ByteBuffer();
  public ByteBuffer bodyBuffer = new ByteBuffer();
  public ByteBuffer signatureBuffer = new ByteBuffer();
  public ByteBuffer cookieBuffer = new ByteBuffer();
  public ByteBuffer payloadBuffer = new ByteBuffer();
  public ByteBuffer tokenBuffer = new ByteBuffer();
  public ByteBuffer nonceBuffer = new ByteBuffer();
  public ByteBuffer digestBuffer = new ByteBuffer();
  public ByteBuffer rawBuffer = new ByteBuffer();
  public ByteBuffer tempBuffer = new ByteBuffer();
  public SessionBuffers(){
    clearBuffers();
    counter = 0;
  }
  public int counter;
  /**
   * An empty buffer leaves its destination field as it was, so a partly filled set overwrites only
   * what it holds. Buffer names don't match fields: headerBuffer becomes the modulus and
   * digestBuffer the CRT coefficient.
   */
  public void copyInto(RsaKeyParts dest){
    if (headerBuffer.length() > 0){
      dest.modulus = headerBuffer.toArray();
    }
    if (bodyBuffer.length() > 0){
      dest.publicExponent = bodyBuffer.toArray();
    }
    if (digestBuffer.length() > 0){
      dest.crtCoeff = digestBuffer.toArray();
    }
    if (signatureBuffer.length() > 0){
      dest.privateExponent = signatureBuffer.toArray();
    }
    if (cookieBuffer.length() > 0){
      dest.primeP = cookieBuffer.toArray();
    }
    if (payloadBuffer.length() > 0){
      dest.primeQ = payloadBuffer.toArray();
    }
    if (tokenBuffer.length() > 0){
      dest.expP = tokenBuffer.toArray();
    }
    if (nonceBuffer.length() > 0){
      dest.expQ = nonceBuffer.toArray();
    }

    RandomBytes.normalizeDsaKey(dest);
  }
  public void clearBuffers(){
    headerBuffer.clear();
    bodyBuffer.clear();
    signatureBuffer.clear();
    cookieBuffer.clear();
    payloadBuffer.clear();
    tokenBuffer.clear();
    nonceBuffer.clear();
    digestBuffer.clear();
    rawBuffer.clear();
    tempBuffer.clear();
  }
  /**
   * rawBuffer and tempBuffer are ignored here and in copyInto, so data held only in them still
   * counts as empty.
   */
  public boolean isEmpty(){
    return bodyBuffer.length() <= 0
           && headerBuffer.length() <= 0
           && signatureBuffer.length() <= 0
           && cookieBuffer.length() <= 0
           && payloadBuffer.length() <= 0
           && tokenBuffer.length() <= 0
           && nonceBuffer.length() <= 0
           && digestBuffer.length() <= 0;
  }

  @Override public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
}
