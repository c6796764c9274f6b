package app.text;

/**
 * Skips the two-byte zlib header (CMF, FLG) ahead of the deflate data.
 */
public class ByteSink2 extends BufferedTransform {

  public ByteSink2() {
    pending = 2;
  }

  @Override
  public void emit(byte[] data, int offset, int len) {
    pending = 0;
  }
}
