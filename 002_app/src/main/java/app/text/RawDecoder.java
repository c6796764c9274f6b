package app.text;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Raw deflate decoder fed in pieces; hands on to java.util.zip.Inflater.
 */
public class RawDecoder {
    public Inflater inflater = new Inflater(true);
    public Input reader = new Input();

    public void feed(byte[] data, int offset, int length) {
        reader.data = data;
        reader.end = offset + length;
        inflater.setInput(data, offset, length);
    }

    public int decode(byte[] dst, int offset, int length) throws CodecException {
        try {
            return inflater.finished() ? 0 : inflater.inflate(dst, offset, length);
        } catch (DataFormatException e) {
            throw new CodecException(127, e.getMessage());
        }
    }

    /** Input bytes not consumed by the decoder. */
    public int available() {
        return inflater.getRemaining();
    }

    /** True once the end of the deflate stream is reached. */
    public boolean isEmpty() {
        return inflater.finished();
    }

    /** The source has no more input. */
    public void fail() {
        reader.open = false;
    }

    /** The input bytes left over after the deflate stream. */
    public class Input {
        public byte[] data;
        public int end;
        public int position;
        public boolean open = true;

        public boolean canRead() {
            return open;
        }

        public void beginRead() {
            position = end - inflater.getRemaining();
        }

        public int read(byte[] dst, int offset, int length) {
            int count = Math.min(length, end - position);
            System.arraycopy(data, position, dst, offset, count);
            position += count;
            return count;
        }
    }
}
