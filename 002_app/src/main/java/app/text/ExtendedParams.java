/*
 * Serializes two integers and optional trailing bytes into the payload of a type 7 envelope, and
 * reads them back in the same order after the envelope is decoded.
 */
package app.text;

/**
 * Message of type 7 carrying two integers and optional trailing data.
 */
public class ExtendedParams extends MessageEnvelope {

  public int majorVersion = 0;
  public int minorVersion = 0;
  public byte[] extraData = null;

  @Override
  public byte[] encode() {
    ByteBuffer bw = new ByteBuffer();
    bw.writeInt(majorVersion);
    bw.writeInt(minorVersion);
    if (extraData != null) {
      bw.write(extraData);
    }
    type = 0x07;
    payload = bw.toArray();
    return super.encode();
  }

  @Override
  public void decode(byte[] data) {
    super.decode(data);
    ByteBuffer br = new ByteBuffer(payload);
    majorVersion = br.readInt();
    minorVersion = br.readInt();
    // With no bytes after the two integers, extraData keeps its previous value.
    if (br.remaining() > 0) {
      extraData = br.readRemaining();
    }
  }
}
