/*
 * Computes an Adler-32 style running checksum over bytes fed through write, keeping two sums
 * modulo 65521, and exposes the combined value as the position or as four big-endian bytes.
 */
package app.text;

public class Adler32Checksum
  implements PositionedSink
{
  public int modulus = 65521;
  public int sumA = 1;
  public int sumB = 0;

  @Override
  public void write(byte[] data, int offset, int length) {
    for (int i = offset; i < offset + length; i++)
    {
      this.sumA = ((this.sumA + (data[i] & 0xFF)) % this.modulus);
      this.sumB = ((this.sumB + this.sumA) % this.modulus);
    }
  }
  @Override
  public long getPosition() { return ((long) this.sumB << 16) + this.sumA; } 
  public byte[] toBytes() {
    byte[] result = new byte[4];
    long checksum = getPosition();

    // Emits the most significant byte first, so a checksum of 1 becomes bytes 00 00 00 01.
    for (int i = 0; i < 4; i++) {
      int shift = 24 - i * 8;
      result[i] = ((byte)(int)(checksum >> shift & 0xFF));
    }
    return result;
  }
}
