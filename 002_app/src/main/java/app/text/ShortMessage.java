/*
 * Parses tag 0x04 by skipping its body and marking itself done.
 */
package app.text;

public class ShortMessage extends CodecStage {
  public ShortMessage() { type = 0x04; }

  @Override
  public int readBody( final byte[] b, int off ) {
    done = true;
    return off+length;
  }
}
