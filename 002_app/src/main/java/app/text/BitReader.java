/*
 * Reads a byte array as a little-endian bit stream, lowest bits first. Bytes between readPos and
 * limit are pulled into the int bitBuffer, and callers then peek, consume, align or copy out whole
 * bytes. All the methods share the position, buffer and bit-count fields. readBytes gives back
 * whole buffered bytes cleanly only when bitCount is a multiple of 8, which is how alignToByte
 * leaves it.
 */
package app.text;

public class BitReader {
  public byte[] buffer;
  public int readPos = 0;
  public int limit = 0;
  /**
   * Valid bits sit at the low end of bitBuffer, and bitCount says how many of them there are.
   */
  public int bitBuffer = 0;
  public int bitCount = 0;

  /**
   * Refills at most once per call. With too few bits buffered, it adds one byte if only one is
   * left and two bytes otherwise, placing them above the bits already held. It returns -1 without
   * consuming anything when the array is used up. Example: bitCount 3, count 5, two bytes left: 16
   * bits are added, bitCount becomes 19, and the low 5 bits are returned.
   */
  public int peekBits(int count) {
    int available;
    if((available = this.bitCount) < count) {
      if(this.readPos == this.limit) {
        return -1;
      }

      if(this.readPos == this.limit - 1) {
        if(available + 8 < count) {
          return -1;
        }

        this.bitBuffer |= (this.buffer[this.readPos++] & 255) << available;
        this.bitCount = available + 8;
      } else {
        // load two bytes, little-endian
        this.bitBuffer |= (this.buffer[this.readPos++] & 255 | (this.buffer[this.readPos++] & 255) << 8) << available;
        this.bitCount = available + 16;
      }
    }

    return this.bitBuffer & (1 << count) - 1;
  }

  public void consumeBits(int count) {
    this.bitBuffer >>= count;
    this.bitCount -= count;
  }

  /**
   * Returns -1 and leaves all state unchanged when peekBits cannot supply count bits; tryReadBits
   * behaves the same way.
   */
  public int readBits(int count) throws CodecException {
    int bits;
    if((bits = this.peekBits(count)) != -1) {
      this.consumeBits(count);
    }

    return bits;
  }

  public int tryReadBits(int count) {
    int bits;
    if((bits = this.peekBits(count)) != -1) {
      this.consumeBits(count);
    }

    return bits;
  }

  /**
   * Adds the unread array bytes to the whole bytes still buffered. For example, 4 bytes left in
   * the array and 13 buffered bits give 5.
   */
  public int availableBytes() {
    return this.limit - this.readPos + (this.bitCount >> 3);
  }

  public void alignToByte() {
    int bits = this.bitBuffer;
    int count = this.bitCount;
    // Discards the count & 7 partial bits. With 13 buffered bits, the buffer shifts right by 5 and
    // 8 bits remain.
    this.bitBuffer = bits >> (count & 7);
    this.bitCount = count & 0xfff8;
  }

  /**
   * Looks only at the array position, so it can be true while buffered bits are still readable.
   */
  public boolean isAtEnd() {
    return this.readPos == this.limit;
  }

  public int readBytes(byte[] dest, int offset, int length) {
    int copied = 0;
    int available;

    // Buffered bytes are emitted first, so they keep their stream order ahead of the array bytes.
    while((available = this.bitCount) > 0 && length > 0) {
      dest[offset++] = (byte)this.bitBuffer;
      this.bitBuffer >>= 8;
      this.bitCount = available - 8;
      --length;
      ++copied;
    }

    if(length == 0) {
      return copied;
    } else {
      // Clamps the copy to the bytes left in the array, so the returned count can be smaller than
      // requested.
      if(length > this.limit - this.readPos) {
        length = this.limit - this.readPos;
      }

      System.arraycopy(this.buffer, this.readPos, dest, offset, length);
      this.readPos += length;
      // If an odd number of array bytes remains, one of them moves into the now-empty bit buffer,
      // leaving an even count in the array.
      if((this.readPos - this.limit & 1) != 0) {
        this.bitBuffer = this.buffer[this.readPos++] & 255;
        this.bitCount = 8;
      }

      return copied + length;
    }
  }
}
