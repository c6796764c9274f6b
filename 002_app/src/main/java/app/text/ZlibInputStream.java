/*
 * Reads a zlib-wrapped stream. It checks the two-byte header, decodes the body through the base
 * stream with RawDecoder and a 4096-byte buffer, and keeps an Adler32Checksum of every byte handed
 * to the caller. The header is read in the constructor when asked, or otherwise on the first read;
 * headerRead stops it being read twice. finishStream checks the four trailing bytes against that
 * checksum.
 */
package app.text;

import java.io.IOException;
import java.io.InputStream;

public class ZlibInputStream extends DecodingInputStream {
    public Adler32Checksum checksum2 = new Adler32Checksum();
    public boolean headerRead = false;

    public ZlibInputStream(InputStream source, boolean readHeader) throws IOException {
        super(source, new RawDecoder(), 4096);
        if (readHeader) {
            readHeader();
        }
    }

    // Reads and validates the two header bytes (CMF, FLG).
    public void readHeader() throws IOException {
        int cmf = this.source.read();
        if (cmf == -1) {
            throw new IOException(StringDecoder.decodeResource(0, 27, 20));
        }
        int flg = this.source.read();
        // A stream that ends after one byte fails here; an empty stream has already failed above.
        if (flg != -1) {
            // The low nibble of CMF must be 8 (deflate). Because read returns 0 to 255, a cmf
            // above 127 means the high nibble, the window field, exceeds 7.
            if ((cmf & 15) != 8) {
                throw new IOException(StringDecoder.decodeResource(54, 67, 9));
            }
            if (cmf > 127) {
                throw new IOException(StringDecoder.decodeResource(121, 29, 18));
            } else if ((flg & 32) != 32) {
                // CMF*256+FLG must be a multiple of 31. For example, 0x78 and 0x9C give
                // 30720+156=30876, which is 31*996, so it passes.
                if ((((cmf << 8) + flg) % 31) != 0) {
                    throw new IOException(StringDecoder.decodeResource(181, 26, 65));
                }
                // Counts the two header bytes in the running total.
                this.totalRead += 2;
                this.headerRead = true;
            } else {
                throw new IOException(StringDecoder.decodeResource(150, 31, 107));
            }
        } else {
            throw new IOException(StringDecoder.decodeResource(27, 27, 31));
        }
    }

    @Override
    public int read(byte[] buf, int off, int len) throws IOException {
        if (!this.headerRead) {
            readHeader();
        }
        int read = super.read(buf, off, len);
        // Only bytes actually delivered are added, so the sum covers exactly the decoded output.
        if (read > 0) {
            this.checksum2.write(buf, off, read);
        }
        return read;
    }

    // Compares the 4-byte trailer with the computed checksum.
    @Override
    public void finishStream() throws IOException {
        byte[] readValue = readBlock(4);
        byte[] sum = this.checksum2.toBytes();
        // Compares the trailer byte by byte with the computed sum and throws on the first
        // difference.
        for (int i = 0; i < readValue.length; i++) {
            if (readValue[i] != sum[i]) {
                throw new CodecException(127, StringDecoder.decodeResource(207, 35, 31));
            }
        }
    }
}
