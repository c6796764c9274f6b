/*
 * Holds a tag and a payload, read or written as two 16-bit fields (tag, then length) followed by
 * the payload bytes.
 */
package app.text;

public class LengthPrefixedBytes {
  public int tag = 0;
  public byte[]
    payload = LineEndings.EMPTY_BYTES;

  public LengthPrefixedBytes(final ByteBuffer rdr) {
    tag = rdr.readShort();
    int len = rdr.readShort();
    payload = rdr.readBytes(len);
  }    

  public LengthPrefixedBytes() { }
 
  public LengthPrefixedBytes( int tag, final byte[] payload ) {
    this.tag = tag;
    this.payload = payload;
  }

  public byte[] encode() {
    ByteBuffer bw = new ByteArrayCipherStream();
    bw.writeUnsignedShort(tag);
    // A null payload is encoded with length zero and no following bytes.
    int len = payload == null ? 0 : payload.length;
    bw.writeUnsignedShort(len);
    if (len > 0) bw.write(payload);
    return bw.toArray();
  }
}
