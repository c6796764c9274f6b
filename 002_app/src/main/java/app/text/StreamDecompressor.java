/*
 * Decodes compressed byte chunks into outputBuffer, and separately gzip-compresses data into an
 * in-memory stream. open acts only for two mode names; further name checks decide whether a gzip
 * header or a possible zlib header is buffered. It also allocates 64 KB chunk and output buffers
 * and creates a DeflateDecoder or a RawDecoder according to useInflater. inflate first collects
 * input until that header can be skipped, then runs the chosen decoder over the rest in
 * chunk-sized steps. reset drops the decoders and header buffers, so open must be called again
 * before the next inflate.
 */
package app.text;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;

public class StreamDecompressor {
    public String mode = null;
    /**
     * Must keep the value it had at open, because inflate uses the decoder that open created for
     * that value.
     */
    public boolean useInflater = true;
    public DeflateDecoder inflater = null;
    public RawDecoder altDecoder = null;
    public byte[] chunk = null;
    public ByteAccumulator outputBuffer = null;
    public ByteAccumulator rawBuffer = null;
    public ByteAccumulator gzipHeaderBuffer = null;
    public InputStream stream = null;
    /**
     * Only stored and returned by its accessors here; compressToStream writes gzip whatever this
     * holds.
     */
    public boolean gzipFormat = false;

    /**
     * Keeps the chunk array and the cleared output buffer for reuse by the next open; a null mode
     * marks the object as not open.
     */
    public void reset() {
        this.altDecoder = null;
        this.inflater = null;
        this.gzipHeaderBuffer = null;
        ByteAccumulator byteAccumulator = this.outputBuffer;
        if (byteAccumulator != null) {
            byteAccumulator.clear();
        }
        this.mode = null;
        this.stream = null;
        this.rawBuffer = null;
    }

    public boolean isUseInflater() {
        return this.useInflater;
    }

    public void setUseInflater(boolean z) {
        this.useInflater = z;
    }

    public void open(String str) {
        // Any other name leaves the object unchanged.
        if (str.equals(StringPool.format(10490, 4, 32)) || str.equals(StringPool.format(10494, 7, 26))) {
            this.gzipHeaderBuffer = str.equals(StringPool.format(10501, 4, 19)) ? new ByteAccumulator() : null;
            this.rawBuffer = str.equals(StringPool.format(10505, 7, 49)) ? new ByteAccumulator() : null;
            if (this.chunk == null) {
                // The chunk array is allocated once and reused across opens.
                this.chunk = new byte[65536];
            }
            ByteAccumulator byteAccumulator = this.outputBuffer;
            if (byteAccumulator == null) {
                this.outputBuffer = new ByteAccumulator(65536);
            } else {
                byteAccumulator.clear();
            }
            if (this.useInflater) {
                this.inflater = new DeflateDecoder();
            } else {
                this.altDecoder = new RawDecoder();
            }
            this.mode = str;
        }
    }

    public boolean inflate(byte[] bArr, int i, int i2) {
        ByteAccumulator headerBuffer = this.gzipHeaderBuffer;
        if (headerBuffer != null) {
            // Header bytes may arrive over several calls; each false return means more input is
            // needed and nothing has been decoded yet.
            headerBuffer.append(bArr, i, i2);
            byte[] byteArray = this.gzipHeaderBuffer.toByteArray();
            if (3 > byteArray.length) {
                return false;
            }
            // Gzip magic bytes followed by the deflate method
            if (!(byteArray[0] == 31 && byteArray[1] == -117 && byteArray[2] == 8)) {
                throw new CodecException(102, StringPool.format(10512, 27, 99));
            }
            // The fixed gzip header is 10 bytes, and its byte 3 holds the flag bits tested below.
            if (10 > byteArray.length) {
                return false;
            }
            byte b = byteArray[3];
            // Reserved flag bits 5 to 7 must be zero.
            if ((b & 224) != 0) {
                throw new CodecException(102, StringPool.format(10539, 27, 95));
            }
            int pos;
            // Extra field: a little-endian length at offsets 10 and 11, e.g. bytes 0x05 and 0x01
            // give 5 + 256 = 261 bytes to skip.
            if ((b & 4) != 0) {
                if (12 > byteArray.length) {
                    return false;
                }
                int lowByte = byteArray[10] & 255;
                pos = 12;
                int highByte = byteArray[11] & 255;
                int extraLength = lowByte + (highByte << 8);
                if (pos + extraLength > byteArray.length) {
                    return false;
                }
                for (int i9 = 0; i9 < extraLength; i9++) {
                    pos++;
                }
            } else {
                pos = 10;
            }
            // File name and, below, comment are zero-terminated; each loop leaves pos just after
            // the zero.
            if ((b & 8) != 0) {
                while (pos < byteArray.length) {
                    int current = pos;
                    pos = current + 1;
                    if (byteArray[current] == 0) {
                        break;
                    }
                }
                // Also returns false when the zero is the last buffered byte, since no compressed
                // data follows it yet.
                if (pos >= byteArray.length) {
                    return false;
                }
            }
            if ((b & 16) != 0) {
                while (pos < byteArray.length) {
                    int current = pos;
                    pos = current + 1;
                    if (byteArray[current] == 0) {
                        break;
                    }
                }
                if (pos >= byteArray.length) {
                    return false;
                }
            }
            // The two header CRC bytes are skipped without being checked.
            if ((b & 2) != 0) {
                if (pos + 2 > byteArray.length) {
                    return false;
                }
                pos = pos + 1 + 1;
            }
            // Bytes after the header become the input, and clearing both buffers makes later calls
            // decode directly with no zlib check.
            bArr = HeaderEncoder.copyRange(byteArray, pos, byteArray.length - pos);
            i2 = bArr.length;
            i = 0;
            this.gzipHeaderBuffer = null;
            this.rawBuffer = null;
        }
        ByteAccumulator zlibBuffer = this.rawBuffer;
        if (zlibBuffer != null) {
            zlibBuffer.append(bArr, i, i2);
            ByteAccumulator buffer = this.rawBuffer;
            // Two bytes are needed to decide whether a zlib header is present.
            if (buffer.size < 2) {
                return false;
            }
            int byteAt = buffer.byteAt(0) & 255;
            int byteAt2 = this.rawBuffer.byteAt(1) & 255;
            // Skip a zlib header when present
            if (byteAt == 120 && (byteAt2 == 1 || byteAt2 == 94 || byteAt2 == 156 || byteAt2 == 218)) {
                bArr = this.rawBuffer.copyFrom(2);
            } else {
                bArr = this.rawBuffer.toByteArray();
            }
            i2 = bArr.length;
            i = 0;
            this.rawBuffer = null;
        }
        this.outputBuffer.reset();
        if (this.useInflater) {
            this.inflater.inflater.setInput(bArr, i, i2);
            int remaining;
            do {
                DeflateDecoder inflaterHolder = this.inflater;
                byte[] bArr2 = this.chunk;
                int count = inflaterHolder.inflate(bArr2, 0, bArr2.length);
                this.outputBuffer.append(this.chunk, 0, count);
                DeflateDecoder current = this.inflater;
                // Keeps reading chunk-sized pieces while the inflater is unfinished, its last
                // result was nonzero and input remains, so a large output takes several passes.
                if (!current.inflater.finished() && current.lastResult != 0) {
                    remaining = current.inflater.getRemaining();
                } else {
                    remaining = 0;
                }
            } while (remaining > 0);
        } else {
            this.altDecoder.feed(bArr, i, i2);
            do {
                RawDecoder customCipher3DES = this.altDecoder;
                byte[] bArr3 = this.chunk;
                int count = customCipher3DES.decode(bArr3, 0, bArr3.length);
                this.outputBuffer.append(this.chunk, 0, count);
            } while (this.altDecoder.available() > 0 && !this.altDecoder.isEmpty());
        }
        // true means the input reached the decoder, even when the output is empty.
        return true;
    }

    public boolean isGzipFormat() {
        return this.gzipFormat;
    }

    public void setGzipFormat(boolean z) {
        this.gzipFormat = z;
    }

    /**
     * Compresses the array and then everything readable from inputStream into one in-memory gzip
     * stream; either may be null or empty, and with neither the result holds an empty gzip member.
     */
    public InputStream compressToStream(byte[] bArr, InputStream inputStream) throws IOException {
        this.stream = null;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        GZIPOutputStream gZIPOutputStream = new GZIPOutputStream(byteArrayOutputStream);
        if (bArr != null && bArr.length > 0) {
            gZIPOutputStream.write(bArr, 0, bArr.length);
        }
        if (inputStream != null) {
            byte[] bArr2 = new byte[4096];
            int read = 0;
            // Reading stops at the first read that returns 0 or -1.
            while ((read = inputStream.read(bArr2, 0, bArr2.length)) > 0) {
                gZIPOutputStream.write(bArr2, 0, read);
            }
        }
        gZIPOutputStream.finish();
        gZIPOutputStream.close();
        // The stream is also kept in the stream field until reset.
        this.stream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
        return this.stream;
    }
}
