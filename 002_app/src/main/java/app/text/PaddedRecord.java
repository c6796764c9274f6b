/*
 * Wraps payload3 in a MessageEnvelope payload of type 0, optionally led by a padding length byte
 * and followed by that many zero bytes, with flag 8 marking the padding.
 */
package app.text;

public class PaddedRecord extends MessageEnvelope {
   public int paddingLength = 0;
   public byte[] payload3 = null;

   public boolean isCompressed() {
      return (this.flags & 1) == 1;
   }

   @Override
   public byte[] encode() {
      ByteBuffer writer = new ByteBuffer();
      if (this.paddingLength > 0) {
         writer.writeByte((byte)this.paddingLength);
         this.flags |= 8;
      }

      writer.write(this.payload3);
      if (this.paddingLength > 0) {
         writer.write(new byte[this.paddingLength]);
      }

      this.type = 0;
      this.payload = writer.toArray();
      return super.encode();
   }

   @Override
   public void decode(byte[] data) {
      super.decode(data);
      ByteBuffer reader = new ByteBuffer(this.payload);
      int remaining = this.payloadLength;
      // Flag 8: a padding length byte precedes the data
      if ((this.flags & 8) == 8) {
         this.paddingLength = reader.readByte() & 255;
         // Remaining data excludes the length byte and the trailing padding: payloadLength 10 with
         // padding 3 leaves 6 data bytes, and padding not below payloadLength is rejected.
         --remaining;
         remaining -= this.paddingLength;
         if (this.paddingLength >= this.payloadLength) {
            throw new CodecException(1, StringPool.formatTriple4(24, 50, 107) + this.paddingLength + StringPool.formatTriple4(74, 19, 66) + remaining + ".");
         }
      }

      this.payload3 = reader.readBytes(remaining);
   }
}
