/*
 * Decodes a SEQUENCE (0x30) holding an object identifier and an optional body whose decoder is
 * chosen by that OID, for example Pbes2Parameters for PBES2_PARAMETERS. bodyCodec.verify records
 * whether a body is present and gates both reading and writing it. Unmatched OIDs keep the
 * generic, non-strict CodecStage.
 */
package app.text;

public class SuffixStage extends CodecStage {
  public ObjectIdentifier tagCodec = new ObjectIdentifier();
  
  public CodecStage bodyCodec = new CodecStage();
  
  /**
   * Makes the presence test run once, on the first call after the OID is complete.
   */
  public boolean tagChecked = false;
  
  public SuffixStage() {
    this.type = 48;
    this.bodyCodec.strict = false;
    this.bodyCodec.verify = true;
  }
  
  @Override
  public void writeTo(ByteSink stream) throws CodecException {
    ByteSink out = new ByteSink();
    this.tagCodec.writeTo(out);
    if (this.bodyCodec.verify)      this.bodyCodec.writeTo(out);
    
    out.encodeTag = this.type;
    stream.write(out.toEncodedValue());
  }
  
  @Override
  public int readBody(byte[] input, int start) {
    start = this.tagCodec.parseAt(input, start);
    // In indefinite form, two bytes must follow the OID, because the end-marker test reads
    // input[start] and input[start + 1].
    if ((!this.tagCodec.done)|| (this.zeroLength && start + 1 >= input.length)) return start; 
    if (!this.tagChecked) {
      // These are the bytes the OID used; if they cover the whole definite length, for example 11
      // of 11, there is no body.
      int subStart = this.tagCodec.headerLength + this.tagCodec.length;
      if (this.zeroLength) {
        // An end-of-contents marker right after the tag means there is no body
        if ((input[start] & 0xFF) == 0 && readUnsignedByte(input, start + 1) == 0) {
          this.bodyCodec.verify = false;
        }
      } else if (subStart >= this.length) {
        this.bodyCodec.verify = false;
      } 
      this.tagChecked = true;
    } 
    if (this.bodyCodec.verify) {
      if (this.tagCodec.oid.equals(StringConstants.PBES2_PARAMETERS)) {
        this.bodyCodec = new Pbes2Parameters();
      } else if (this.tagCodec.oid.equals(StringConstants.AES_256_CBC)) {
        this.bodyCodec = new ObjectIdentifier();
      } else if (this.tagCodec.oid.equals(StringConstants.OBJECTID_PKIXETC)) {
        this.bodyCodec = new HandshakeMessage();
      } else if (this.tagCodec.oid.equals(StringConstants.PB_WITH_SHA1_AND_RC2_40_CBC)) {
        this.bodyCodec = new ByteBlock();
      } else if (this.tagCodec.oid.equals(StringConstants.PKCS7_DATA)) {
        this.bodyCodec = new ASN1SequenceCodec();
      } 
      start = this.bodyCodec.parseAt(input, start);
      if (!this.bodyCodec.done)
        return start; 
      this.bodyCodec.resetType();
    } 
    return skipEndMarker(input, start);
  }
}
