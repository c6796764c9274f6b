/*
 * Runs each buffered 64-byte block through a ChaCha20Engine initialised once from the key, the IV
 * and the extra value.
 */
package app.text;

public class GcmCipher extends SessionBase
{
  public ChaCha20Engine cipher;

  public GcmCipher (byte[] key, byte[] iv, int mode, int size, long extra)
  {
    super (iv, 64, 64, mode, size, 64);

    cipher = new ChaCha20Engine ();
    cipher.init (key, iv, extra);
    
    direct = true;
    finished = true;
  }

  @Override
  public void processBlock()
    throws Exception
  {      
    cipher.processBytes (blockBuf);
  }
}
