/*
 * Encodes and parses an element with tag 0x30 that holds a header sequence, a byte block and an
 * optional integer. readBody can resume: it returns early while a child is incomplete.
 */
package app.text;

public class RecordHandler extends CodecStage {
  public ASN1AlgorithmSequenceCodec headerParser = new ASN1AlgorithmSequenceCodec();
  public ByteBlock bodyParser = new ByteBlock();
  public AsnInteger recordParser = new AsnInteger();

  public boolean versionChecked = false;

  public RecordHandler() { type = 0x30; }

  @Override
  public void writeTo( ByteSink o ) throws CodecException {
    ByteSink body = new ByteSink();
    headerParser.writeTo(body);
    bodyParser.writeTo(body);
    // The integer is written only when verify is set, so an absent element is left out.
    if (recordParser.verify) body.writeIntegerWithTag(recordParser.value, recordParser.type);
    body.encodeTag = type;
    o.write(body.toEncodedValue());
  }
  
  @Override
  public int readBody(byte[] b, int off) {
    off = headerParser.parseAt(b, off);
    if (!headerParser.done ) return off;
    off = bodyParser.parseAt(b, off);
    if (!bodyParser.done ) return off;
    // versionChecked makes sure the presence check runs once, even when parsing resumes.
    if (!versionChecked) {
      // With no byte left to inspect, the decision waits for a later call.
      if (off >= b.length) return off;
      // the optional trailing element is present only when the next tag is 2
      recordParser.verify = (((int)b[off]) & 0xFF) == 2;
      versionChecked = true;
    }
    if (recordParser.verify) off = recordParser.parseAt(b, off);
    return skipEndMarker(b,off);
  }
}
