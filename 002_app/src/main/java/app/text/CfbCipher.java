/*
 * Handles each buffered block by applying the keystream of a cipherState keyed once in the
 * constructor, with 8-byte block sizes given to the base class.
 */
package app.text;

public class CfbCipher extends CipherModeBase
{
  public Rc4Cipher cipherState;

  public CfbCipher (byte[] key, byte[] iv, int source, int sink)
  {
    super (iv, 8, 8, source, sink, 8);
    
    cipherState = new Rc4Cipher();
    cipherState.setKey (key);
    
    direct = true;
    finished = true;
  }

  @Override
  public void encryptBlock()
    throws Exception
  {
    CipherEngine.applyKeystream (blockBuf, cipherState);
  }
}
