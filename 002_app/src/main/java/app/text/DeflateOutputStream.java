package app.text;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Compressed OutputStream wrapper. Writes are deflated and forwarded to an internal BufferedOutput that streams to the underlying target.
 */
public class DeflateOutputStream extends OutputStream {
  public DeflateOutput deflater = null;
  public BufferedOutput sink = null;
  public boolean headerWritten = false;
  /**
   * Both constructors overwrite this with false.
   */
  public boolean closed = true;

  /** Create a stream with no target attached. */
  public DeflateOutputStream() {
    this.sink = null;
    this.deflater = null;
    this.closed = false;
  }

  /** Create a stream writing deflated data to an OutputStream. @param out target */
  public DeflateOutputStream(OutputStream out) {
    this.sink = new BufferedOutput(out);
    this.deflater = new DeflateOutput(this.sink);
    this.headerWritten = false;
    this.closed = false;
  }

  /** Hook called before the first data is written. */
  public void writeHeader() throws IOException {
  }

  /** Hook called after the compressed data is complete. */
  public void finish() throws IOException {
  }

  /** Write a single byte. @param b byte (0-255) */
  @Override
  public void write(int b) throws IOException {
    write(new byte[]{(byte) b}, 0, 1);
  }

  /** Write all bytes from buffer. @param b buffer */
  @Override
  public void write(byte[] b) throws IOException {
    write(b, 0, b.length);
  }

  /** Write len bytes from buffer starting at offset. @param b buffer @param off start offset @param len number of bytes */
  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    if (!this.closed) {
      if (off >= 0 && off + len <= b.length) {
        // The header hook runs once, before the first compressed bytes.
        if (!this.headerWritten) {
          writeHeader();
          this.headerWritten = true;
        }
        this.deflater.writeBlock(b, off, len);
        return;
      }
      throw new ArrayIndexOutOfBoundsException(StringTable.toIntString(33, 26, 79));
    }
    throw new IOException(StringTable.toIntString(0, 33, 127));
  }

  /** Finalize and close output. */
  @Override
  public void close() throws IOException {
    if (this.closed) {
      return;
    }
    // Even a stream that never received data gets its header on close.
    if (!this.headerWritten) {
      writeHeader();
    }
    DeflateOutput s1 = this.deflater;
    // Setting pending to 1 requests the final block. Compression repeats until the codec reports 2
    // and the bit source is finished.
    s1.codec.pending = 1;
    while (s1.codec.pending != 2 || !s1.codec.source.isFinished()) {
      s1.compressChunk();
    }
    // The compressed data is flushed before finish(), so any trailer follows every data byte.
    s1.sink.flush();
    finish();
    this.sink.flush();
    BufferedOutput buffered = this.sink;
    buffered.writeBytes(null, 0, 0);
    OutputStream s2;
    // The target is closed only while the buffer reports it active.
    if ((s2 = buffered.out) != null && buffered.active) {
      s2.close();
    }
    this.closed = true;
  }

  /** Flush pending data. */
  @Override
  public void flush() throws IOException {
    if (!this.closed) {
      DeflateOutput s1 = this.deflater;
      // pending 3 requests a flush without ending the stream.
      s1.codec.pending = 3;
      while (!s1.codec.isDrained()) {
        // A chunk that produces nothing while data is still pending throws rather than looping
        // forever.
        if (s1.compressChunk() <= 0 && !s1.codec.isDrained()) {
          throw new CodecException(199, StringTable.buildIntText(24, 28, 16));
        }
      }
      BufferedSource remaining;
      BufferedSource s2 = remaining = s1.codec;
      byte[] scratch;
      byte[] buf = scratch = s1.buffer;
      int off = 0;
      int len = scratch.length;
      BitWriter ob;
      // pad with an empty stored block so the output ends on a byte boundary
      if ((ob = s2.source).bitCount > 0) {
        // Three zero bits start the block. LEN 0 and its complement 65535 then make the empty
        // stored block.
        ob.writeBits(0, 3);
        remaining.source.alignToByte();
        remaining.source.writeBits(0, 16);
        remaining.source.writeBits(65535, 16);
      }
      int produced;
      if ((produced = remaining.source.fill(buf, off, len)) > 0) {
        s1.sink.writeBytes(s1.buffer, 0, produced);
      }
      s1.sink.flush();
      this.sink.flush();
      return;
    }
    throw new IOException(StringTable.toIntString(59, 33, 38));
  }

  /**
   * Low 16 bits first, then high. For example, 0x12345678 is written as 0x5678, then 0x1234.
   */
  public void writeInt(int v) throws IOException {
    DeflateOutput s1 = this.deflater;
    s1.writeShort(v);
    s1.writeShort(v >> 16);
  }
}
