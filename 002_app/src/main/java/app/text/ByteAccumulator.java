package app.text;

import java.util.Arrays;

public class ByteAccumulator {
  public byte[] buffer;
  public int size = 0;
  public String charset = null;

  public ByteAccumulator() {
    this(256);
  }

  public ByteAccumulator(int capacity) {
    this.buffer = new byte[Math.max(capacity, 16)];
  }

  public ByteAccumulator append(byte[] data, int offset, int len) {
    if (data == null || len <= 0) return this;
    if (this.size + len > this.buffer.length)
      this.buffer = Arrays.copyOf(this.buffer, Math.max(this.buffer.length * 2, this.size + len));
    System.arraycopy(data, offset, this.buffer, this.size, len);
    this.size += len;
    return this;
  }

  public ByteAccumulator append(byte[] data) {
    return data == null ? this : append(data, 0, data.length);
  }

  public ByteAccumulator append(int b) {
    return append(new byte[] {(byte) b}, 0, 1);
  }

  public void add(byte[] data) { append(data); }

  public void add(byte[] data, int offset, int len) { append(data, offset, len); }

  public void addRange(byte[] data, int offset, int len) { append(data, offset, len); }

  public void addCompacted(byte[] data, int offset, int len) { append(data, offset, len); }

  public void write(byte[] data) { append(data); }

  public void write(byte[] data, int offset, int len) { append(data, offset, len); }

  public void write(int b) { append(b); }

  public void set(byte[] data, int offset, int len) {
    clear();
    append(data, offset, len);
  }

  public void set(byte[] data) { clear(); append(data); }

  public void setContent(byte[] data) { set(data); }

  public void clear() { this.size = 0; }

  public void reset() { clear(); }

  public byte byteAt(int pos) { return this.buffer[pos]; }

  public byte[] range(int start, int end) { return Arrays.copyOfRange(this.buffer, start, end); }

  public byte[] slice(int start, int len) { return range(start, start + len); }

  public byte[] peek(int start, int len) { return range(start, start + len); }

  public byte[] toByteArray(int start, int len) { return range(start, start + len); }

  public byte[] prefix(int len) { return range(0, len); }

  public byte[] copyFrom(int start) { return range(start, this.size); }

  public byte[] takeBytes(int start) { return copyFrom(start); }

  public byte[] toByteArray() { return range(0, this.size); }

  public byte[] toBytes() { return toByteArray(); }

  public byte[] toArray() { return toByteArray(); }

  public byte[] build() { return toByteArray(); }

  public String readString() { return HeaderEncoder.decodeWithCharset(this.buffer, 0, this.size, this.charset); }

  public ByteAccumulator discard(int start, int len) {
    len = Math.min(len, this.size - start);
    System.arraycopy(this.buffer, start + len, this.buffer, start, this.size - start - len);
    this.size -= len;
    return this;
  }

  public void consume(int start, int len) { discard(start, len); }

  public static int indexOfBytes(byte[] data, byte[] pattern, int from, int to) {
    for (int i = from; i <= to - pattern.length; i++) {
      int j = 0;
      while (j < pattern.length && data[i + j] == pattern[j]) j++;
      if (j == pattern.length) return i;
    }
    return -1;
  }

  public static boolean sameBytes(byte[] a, byte[] b) { return Arrays.equals(a, b); }

  public static boolean matches(byte[] a, byte[] b) { return Arrays.equals(a, b); }

  public static boolean bytesEqual(byte[] a, byte[] b) { return Arrays.equals(a, b); }
}
