package app.text;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.zip.CRC32;

/**
 * GzipWriter writes gzip files.
 */
public class GzipWriter extends DeflateOutputStream {
  public static byte[] MAGIC = {(byte) 0x1f, (byte) 0x8b};
  public long modTime = 0;
  public String comment = "";
  public String fileName = "";
  public String encoding = "";
  public CRC32 crc = new CRC32();
  public long totalIn;

  public GzipWriter(OutputStream outputStream) {
    sink = new BufferedOutput(outputStream);
    deflater = new DeflateOutput(sink);
    headerWritten = false;
    totalIn = 0L;
    encoding = "";
  }

  @Override
  public void writeHeader() throws IOException {
    // write gzip file signature
    sink.writeBytes(MAGIC, 0, 2);
    // write DEFLATE compression flag
    sink.writeByte(8);
    // determine if comment and/or fileName should be included
    byte flags = 0;
    if (comment.length() > 0) {
      flags += 0x10;
    }

    if (fileName.length() > 0) {
      flags += 0x08;
    }
    // write comment or fileName flags
    sink.writeByte(flags);
    // write file timestamp
    if (modTime == 0) {
      modTime = new Date().getTime() / 1000;
    }

    writeInt((int) (modTime & 0x00000000FFFFFFFF));
    // write extra flags
    sink.writeByte(0);
    // write default OS value
    sink.writeByte(0xFF);
    // write file name, if any
    if (fileName.length() > 0) {
      byte[] fnameBytes = (HeaderEncoder.isEmptyString(encoding)) ? fileName
          .getBytes()
          : HeaderEncoder.getBytesWithCharset(fileName, encoding);
      sink.writeBytes(fnameBytes, 0, fnameBytes.length);
      sink.writeByte(0);
    }
    // write comment, if any
    if (comment.length() > 0) {
      byte[] commentBytes = (HeaderEncoder.isEmptyString(encoding))
          ? comment.getBytes()
          : HeaderEncoder.getBytesWithCharset(comment, encoding);
      sink.writeBytes(commentBytes, 0, commentBytes.length);
      sink.writeByte(0);
    }
  }

  @Override
  public void write(byte[] buffer, int offset, int length)
      throws IOException {
    super.write(buffer, offset, length);
    // update crc
    crc.update(buffer, offset, length);
    totalIn += length;
  }

  @Override
  public void finish() throws IOException {
    // write CRC value
    writeInt((int) (crc.getValue() & 0xFFFFFFFF));
    // write total input count (modulo 2^32)
    writeInt((int) (totalIn & 0x00000000FFFFFFFF));
  }
}
