/*
 * Serves the bytes held in a ByteAccumulator as an InputStream, with position -1 meaning nothing
 * has been read yet.
 */
package app.text;

import java.io.IOException;
import java.io.InputStream;

public class DecodingInputStream2 extends InputStream {
   public ByteAccumulator buffer = new ByteAccumulator();
   public int position = -1;

   @Override
   public int read() throws IOException {
      ++this.position;
      if(this.position >= 0 && this.position < this.buffer.size) {
         // Masking with 255 gives 0 to 255, so a stored byte of -1 is not mistaken for end of
         // stream.
         return 255 & this.buffer.byteAt(this.position);
      } else {
         // Reaching the end resets position and empties the buffer, so the bytes can be read only
         // once.
         this.position = -1;
         this.buffer.clear();
         return -1;
      }
   }

   @Override
   public int available() throws IOException {
      return this.position < 0?this.buffer.size:this.buffer.size - this.position - 1;
   }

   @Override
   public void close() throws IOException {
      this.buffer.clear();
      this.position = -1;
   }
}
