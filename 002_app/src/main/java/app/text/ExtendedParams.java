package app.text;

/**
 * Message of type 7 carrying two integers and optional trailing data.
 */
public class ExtendedParams extends CipherStream {

  public int majorVersion = 0;
  public int minorVersion = 0;
  public byte[] extraData = null;

  @Override
  public byte[] encode() {
    BitWriter bw = new BitWriter();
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
    BitWriter br = new BitWriter(payload);
    majorVersion = br.readInt();
    minorVersion = br.readInt();
    if (br.remaining() > 0) {
      extraData = br.readRemaining();
    }
  }
}
