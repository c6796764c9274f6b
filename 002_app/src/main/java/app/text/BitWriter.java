package app.text;

/** Deflate output: packs bit fields LSB first into bytes that are read out in order. */
public class BitWriter {
  public byte[] buffer = new byte[65536];
  public int outPos = 0;
  public int readPos = 0;
  public int bitBuffer = 0;
  public int bitCount = 0;

  public void writeBits(int value, int count) {
    this.bitBuffer |= (value & ((1 << count) - 1)) << this.bitCount;
    this.bitCount += count;
    while (this.bitCount >= 8) {
      putByte(this.bitBuffer);
      this.bitBuffer >>>= 8;
      this.bitCount -= 8;
    }
  }

  public void alignToByte() {
    if (this.bitCount > 0)
      putByte(this.bitBuffer);
    this.bitBuffer = 0;
    this.bitCount = 0;
  }

  public void flush() {
    alignToByte();
  }

  private void putByte(int b) {
    if (this.outPos == this.buffer.length)
      this.buffer = java.util.Arrays.copyOf(this.buffer, this.buffer.length * 2);
    this.buffer[this.outPos++] = (byte) b;
  }

  public int read(byte[] dest, int offset, int len) {
    int n = Math.min(len, this.outPos - this.readPos);
    System.arraycopy(this.buffer, this.readPos, dest, offset, n);
    this.readPos += n;
    if (this.readPos == this.outPos)
      this.readPos = this.outPos = 0;
    return n;
  }

  public int fill(byte[] dest, int offset, int len) {
    return read(dest, offset, len);
  }

  public boolean isEmpty() {
    return this.readPos == this.outPos;
  }

  public boolean isEof() {
    return isEmpty();
  }

  public boolean isFinished() {
    return isEmpty();
  }
}
