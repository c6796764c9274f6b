/*
 * Holds an ASN.1 object identifier (tag 6) as dotted text. writeTo hands the string to the sink,
 * and finish decodes the buffered content bytes into that string.
 */
package app.text;

public class ObjectIdentifier extends CodecStage
{
  public String oid;

  public ObjectIdentifier() {
    this.type = 6;
  }

  @Override
  public void writeTo(ByteSink out) throws CodecException {
    out.writeOid(this.oid);
  }

  @Override
  public void finish() {
    int length = this.length;
    if (length == 0)
      throw new CodecException(446, StringPool.formatVector(162, 15, 82)); 
    int[] temp = new int[255];
    int offset = 0;
    int tempSize = 1;
    byte[] temp2 = this.buffer;
    while (length > 0) {
      int component = 0;
      byte lastOctet;
      do {
        int octet = temp2[offset++] & 0xFF;
        if ((component & 0xFE000000) != 0)
          throw new CodecException(446, StringPool.formatVector(177, 40, 39)); 
        // Each octet adds 7 bits, and a set high bit means more octets follow, so 0x81 0x00 gives
        // 128. The check above rejects a component whose top 7 bits are already used, which would
        // overflow 32 bits on the shift.
        component = (component << 7) + (octet & 0x7F);
        length--;
        lastOctet = (byte)octet;
      } while ((lastOctet & 0x80) != 0);
      if (tempSize == 255)
        throw new CodecException(446, StringPool.formatVector(217, 32, 68) + 255 + StringPool.formatVector(249, 19, 102)); 
      temp[tempSize++] = component;
    } 
    int[] values = new int[tempSize];
    System.arraycopy(temp, 0, values, 0, tempSize);
    // The first encoded component packs the first two arcs as 40*a+b; slot 0 was left free by
    // starting tempSize at 1. For example, 42 becomes 1.2.
    values[0] = values[1] / 40;
    values[1] = values[1] % 40;
    StringBuffer result = new StringBuffer();
    length = values.length;
    for (int i = 0; i < length; i++) {
      // Masking prints the component as unsigned.
      result.append(values[i] & 0xFFFFFFFFL);
      if (i < length - 1)
        result.append('.'); 
    } 
    this.oid = result.toString();
  }
}
