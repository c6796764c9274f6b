/*
 * Parses a tag-48 element that holds a header stage and a bit-string payload, then decodes the
 * payload into a body type chosen by the header's oid. writeTo emits only the header and the
 * payload, so body has no effect on encoding.
 */
package app.text;

public class MessageDecoder extends CodecStage {

  public SuffixStage header;
  public RawBlock payload;
  public CodecStage body;

  public MessageDecoder() {
    this.header = new SuffixStage();

    this.payload = new RawBlock();

    // This stays null until readBody meets a known oid.
    this.body = null;

    this.type = 48;
  }

  @Override
  public void writeTo(ByteSink sink) throws CodecException {
    ByteSink blob = new ByteSink();

    header.writeTo(blob);
    blob.writeBitString(this.payload.buffer, this.payload.type);

    blob.encodeTag = type;

    sink.write(blob.toEncodedValue());
  }

  @Override
  public int readBody(byte[] blob, int i) {
    i = header.parseAt(blob, i);

    if (!header.done) {
      return i;  
    }

    i = payload.parseAt(blob, i);

    if(!payload.done) {
      return i;  
    }

    byte[] bytes = payload.buffer;

    // The payload's first byte must be zero. That byte is dropped and only the rest is decoded, so
    // {0,a,b} becomes {a,b}.
    if (bytes[0] != 0) {
      throw new CodecException(225, ErrorMessages.formatPartTwenty(342, 31, 96));
    }

    byte[] bytes2 = new byte[bytes.length - 1];

    System.arraycopy(bytes, 1, bytes2, 0, bytes2.length);

    // Chain and integer ids parse the bytes, and the three block ids keep them raw. Any other id
    // throws, with the id in the message.
    if (header.tagCodec.oid.equals(StringConstants.CHAIN_TAG)) {
      this.body = new DecodeChain();
      body.parseAt(bytes2, 0);
    } else if (header.tagCodec.oid.equals(StringConstants.INTEGER_TAG)) {
      this.body = new ASN1IntegerCodec();
      body.parseAt(bytes2, 0);
    } else if(header.tagCodec.oid.equals(StringConstants.BLOCK_TAG)) {
      this.body = new RawBlock(bytes2);
    } else if(header.tagCodec.oid.equals(StringConstants.BLOCK_TAG_ALT) ||
              header.tagCodec.oid.equals(StringConstants.BLOCK_TAG_EXTRA)) {
      this.body = new RawBlock(bytes2);
    } else {
      throw new CodecException(225, MessageBuilder.appendTwo(new StringBuilder().append(ErrorMessages.formatPartTwenty(373, 43, 19)), header.tagCodec.oid, ")."));
    }

    // The end marker is skipped in the outer blob, at the offset just past the payload.
    return skipEndMarker(blob, i);
  }
  
}
