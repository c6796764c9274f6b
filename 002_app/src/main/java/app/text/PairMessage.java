/*
 * Holds a record tagged 48 made of a byte block followed by an integer. writeTo encodes both
 * fields into a body and wraps it with the tag, and readBody parses them back in the same order.
 */
package app.text;

public class PairMessage extends CodecStage {
   public ByteBlock first = new ByteBlock();
   public AsnInteger second = new AsnInteger();

   public PairMessage() {
      super.type = 48;
   }

   @Override
   public void writeTo(ByteSink out) throws CodecException {
      ByteSink body = new ByteSink();
      this.first.writeTo(body);
      body.writeIntegerWithTag(this.second.value, this.second.type);
      body.encodeTag = super.type;
      out.write(body.toEncodedValue());
   }

   @Override
   public int readBody(byte[] data, int offset) {
      int next = this.first.parseAt(data, offset);
      offset = next;
      // If the first field is still incomplete, the offset reached so far is returned and the
      // second field is not attempted.
      if(!this.first.done) {
         return offset;
      } else {
         next = this.second.parseAt(data, offset);
         offset = next;
         if(!this.second.done) {
            return offset;
         } else {
            // Once both fields are parsed, the result is the offset returned by skipEndMarker.
            next = this.skipEndMarker(data, offset);
            offset = next;
            return offset;
         }
      }
   }
}
