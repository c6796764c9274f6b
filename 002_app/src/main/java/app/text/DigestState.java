package app.text;

import java.io.ByteArrayOutputStream;

/** The "no hash" digest: its output is the data itself (signing of data hashed beforehand). */
public class DigestState extends CipherHandle {
    public ByteArrayOutputStream data = new ByteArrayOutputStream();

    @Override
    public void init() {
        data.reset();
    }

    @Override
    public void update(byte[] input, int offset, int length) {
        data.write(input, offset, length);
    }

    @Override
    public byte[] finish() {
        this.output = data.toByteArray();
        this.mode = output.length * 8;
        return output;
    }
}
