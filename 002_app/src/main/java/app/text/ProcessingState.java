/*
 * Bundles a phase counter, flags, a count and fresh buffer, hash and key holders; each instance
 * starts at phase 0.
 */
package app.text;

public class ProcessingState {
  public int phase;
  public int flags = 0;
  public ByteBuffer bufferState = new ByteBuffer();
  public StringList hashState = new StringList();
  public KeyHolder cipherState = new KeyHolder();
  public int count = 0;

  public ProcessingState() {
    this.phase = 0;
  }
}
