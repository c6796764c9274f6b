package app.text;

/**
 * Stream cipher session keyed with an {@link Rc4Cipher} schedule.
 */
public class KeyedStreamCipher extends SessionBase {
  public Rc4Cipher keySchedule = new Rc4Cipher();

  public KeyedStreamCipher(byte[] key, byte[] data, int mode,
                           int submode) {
    super(data, 8, 8, mode, submode, 8);
    keySchedule.setKey(key);
    direct = true;
    finished = true;
  }

  /**
   * Applies the keystream to the buffered data in place.
   */
  @Override
  public void processBlock() throws Exception {
    CipherEngine.applyKeystream(blockBuf, keySchedule);
  }
}
