/*
 * Output stream that writes to a file and, when the size limit is positive, opens a new file each
 * time that many bytes have been written. A run of '?' in the name is filled with a rotation
 * counter, so successive files get distinct names, while a name without one is reopened as it is.
 * openFile closes the current stream, resets the byte count and opens the next file through a
 * buffer, refusing an existing file unless append is set.
 */
package app.text;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class RotatingFileOutput extends OutputStream {
    public OutputStream out;
    public boolean append;
    public String fileName;
    public long sizeLimit;
    public long bytesWritten;
    public int rotationCount;
    public RotatingFileOutput(String fileName, long sizeLimit, boolean append) throws CodecException {
        this.out = null;
        this.append = false;
        this.fileName = "";
        this.sizeLimit = 0L;
        this.bytesWritten = 0L;
        this.rotationCount = 0;
        this.sizeLimit = sizeLimit;
        this.fileName = fileName;
        this.append = append;
        // The first file is opened here, so a bad path, or an existing file without append, makes
        // construction fail.
        this.openFile(fileName);
    }
    @Override
    public void write(byte[] data) throws IOException {
        this.write(data, 0, data.length);
    }
    @Override
    public void write(byte[] data, int offset, int length) throws IOException {
        if (data == null) {
            throw new NullPointerException();
        }
        // Rejects ranges outside data; the offset + length < 0 test catches int overflow.
        if (offset < 0 || offset > data.length || length < 0 || offset + length > data.length || offset + length < 0) {
            throw new IndexOutOfBoundsException();
        }
        if (length == 0) {
            return;
        }
        while (length > 0) {
            // Each piece is cut to the room left in the current file. For example, with limit 100,
            // 70 bytes written and 50 to write, 30 bytes go out, the file rotates, and then 20
            // more follow.
            int chunk = (this.sizeLimit > 0L) ? ((int)Math.min(length, this.sizeLimit - this.bytesWritten)) : length;
            this.out.write(data, offset, chunk);
            offset += chunk;
            length -= chunk;
            this.bytesWritten += chunk;
            // Rotation happens as soon as the limit is reached, so writes through this method
            // never push a file past sizeLimit bytes.
            if (this.sizeLimit > 0L && this.bytesWritten >= this.sizeLimit) {
                this.openFile(this.fileName);
            }
        }
    }
    @Override
    public void flush() throws IOException {
        this.out.flush();
    }
    @Override
    public void close() throws IOException {
        this.out.close();
    }
    @Override
    public void write(int b) throws CodecException {
        // Single-byte writes rotate before writing, once an earlier write has filled the file. An
        // I/O failure becomes a CodecException with code 3.
        if (this.sizeLimit > 0L && this.bytesWritten >= this.sizeLimit) {
            this.openFile(this.fileName);
        }
        try {
            this.out.write(b);
        }
        catch (IOException ie) {
            throw new CodecException(3, MessageBuilder.appendTwo(new StringBuilder().append(MessageStrings.formatIntTriple3(1428, 20, (short)79)), this.fileName, "\"."));
        }
        ++this.bytesWritten;
    }
    public final void openFile(String x) throws CodecException {
        try {
            if (this.out != null) {
                this.out.close();
            }
        }
        catch (IOException ie) {
            throw new CodecException(304, MessageStrings.formatIntTriple3(1343, 20, (short)14) + x + "\".");
        }
        this.bytesWritten = 0L;
        // A run of '?' in the name is replaced by the zero-padded rotation number
        if (this.sizeLimit > 0L && x.indexOf("?") > 0) {
            int qIdx = x.indexOf("?");
            int length;
            // Walks to the end of the '?' run. For example, 'log??.txt' with count 3 becomes
            // 'log03.txt', and a count wider than the run stays whole, so 100 gives 'log100.txt'.
            for (length = 0; qIdx < x.length() && x.charAt(qIdx) == '?'; ++qIdx, ++length) {}
            String curname = MessageBuilder.newBuilder("").append(this.rotationCount).toString();
            while (length > curname.length()) {
                curname = MessageBuilder.concat("0", curname);
            }
            x = x.substring(0, qIdx - length) + curname + x.substring(qIdx);
            // The counter advances only when a placeholder was filled, so numbering starts at 0.
            ++this.rotationCount;
        }
        File f = new File(x);
        boolean exists = f.exists();
        // Without append, an existing target stops with code 8 instead of being overwritten.
        if (!this.append && exists) {
            throw new CodecException(8, MessageStrings.formatIntTriple3(1363, 6, (short)55) + x + MessageStrings.formatIntTriple3(1369, 39, (short)66));
        }
        try {
            this.out = new BufferedOutputStream(new FileOutputStream(x, this.append));
        }
        catch (IOException ie) {
            throw new CodecException(3, MessageStrings.formatIntTriple3(1408, 20, (short)85) + x + "\".");
        }
    }
}
