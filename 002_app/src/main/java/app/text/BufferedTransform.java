/*
 * Appends incoming bytes to a growing buffer and passes out chunks of pending bytes through emit,
 * an empty hook here, while position tracks how far the buffer has been emitted.
 */
package app.text;

/** Stream helper that emits fixed-size chunks from a forward buffer. */
public class BufferedTransform {
   public ByteBuffer buffer;
   public int pending;
   public int position;

   public BufferedTransform() {
      this.buffer = new ByteBuffer();
      this.buffer.clear();
      this.pending = 0;
      this.position = 0;
   }

   public int process(byte[] data, int offset, int length) {
      this.buffer.write(data, offset, length);
      int end;
      end = offset;
      while(this.pending > 0 && length > 0) {
         // Stop once the buffered data cannot hold another chunk
         if (this.pending > this.buffer.length() - this.position) {
            end += length;
            break;
         }

         int consumed;
         // Bytes of this input needed to finish the chunk: with 2 bytes buffered earlier, position
         // 0, pending 4 and 6 new bytes, the buffer holds 8 and 4+6+0-8 gives 2.
         end += (consumed = this.pending + length + this.position - this.buffer.length());
         length -= consumed;
         byte[] contents = this.buffer.toArray();
         this.emit(contents, this.position, this.pending);
         this.position += this.pending;
      }

      return end - offset;
   }

   public void emit(byte[] data, int offset, int length) {
   }
}
