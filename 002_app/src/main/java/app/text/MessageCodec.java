/*
 * Encodes and parses a tag-48 element made of an integer header, a body and a trailer, in that
 * order. writeTo encodes the three parts into a scratch sink and wraps them under the tag.
 * readBody parses them in turn and stops at the first part that is not done.
 */
package app.text;

public class MessageCodec extends CodecStage {

  public AsnInteger header;
  public ResetFlagTask body;
  public TrailerSpec trailer;

  public MessageCodec() {
    header = new AsnInteger();
    body = new ResetFlagTask();
    trailer = new TrailerSpec();

    this.type = 48;

    this.trailer = new TrailerSpec(null);
  }

  @Override
  public void writeTo(ByteSink sink) throws CodecException {
    ByteSink blob = new ByteSink();

    ByteSink out = blob;

    out.writeIntegerWithTag(header.value, header.type);
    body.writeTo(out);

    trailer.writeTo(out);

    blob.encodeTag = type;

    sink.write(blob.toEncodedValue());
  }

  @Override
  public int readBody(byte[] blob, int i) {
    i = header.parseAt(blob, i);

    if (!header.done) {
      // The offset reached so far is returned and the later parts are left unread.
      return i;  
    }

    i = body.parseAt(blob, i);

    if (!body.done) {
      return i;  
    }

    i = trailer.parseAt(blob, i);

    if (!trailer.done) {
      return i;  
    }

    return skipEndMarker(blob, i);
  }
  
}
