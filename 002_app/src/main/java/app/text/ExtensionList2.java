/*
 * Encodes and decodes a SEQUENCE made of an object identifier followed by a [0] tagged value,
 * decoding the tagged part only for one known identifier.
 */
package app.text;

public class ExtensionList2 extends CodecStage {
  public DefaultBlock block = new DefaultBlock();
  /**
   * 160 is 0xA0, the context-specific constructed tag [0] in DER.
   */
  public Asn1TaggedObject tagged = new Asn1TaggedObject(160);

  public ExtensionList2() {
    // 48 is 0x30, the universal SEQUENCE tag.
    type = 48;
  }

  @Override
  public void writeTo(ByteSink sink) throws CodecException {
    ByteSink scratch = new ByteSink();
    scratch.writeOid(block.oid);
    tagged.writeTo(scratch);
    scratch.encodeTag = type;
    sink.write(scratch.toEncodedValue());
  }

  @Override
  public int readBody(byte[] blob, int offset) {
    int at = block.parseAt(blob, offset);
    // When the identifier is not yet complete, the position reached so far is returned.
    if (!block.done)
      return at;
    if (block.oid.equals(StringConstants.TAGGED_OID)) {
      at = tagged.decodeWithValue(blob, at, new Placeholder());
      if (!tagged.done)
        return at;
    } else
      new CodecException(224, ErrorMessages.decode(159, 44, 84) + block.oid);
    // Both paths end by skipping the end marker after the fields.
    return skipEndMarker(blob, at);
  }
}
