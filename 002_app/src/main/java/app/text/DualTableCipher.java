/*
 * Block cipher stage whose key schedule is expanded once into tables. For mode 3 or 4, the
 * schedule fills tables through expandKey's first array and blocks are encrypted; otherwise it
 * fills them through the second array and blocks are decrypted. rounds comes from expandKey and,
 * like blockSize2, is passed to each block call.
 */
package app.text;

public class DualTableCipher extends CipherModeBase
{
  public int blockSize2 = 16;
  public int rounds = 10;
  public int[] tables = new int[4 * 30];

  public DualTableCipher (
    byte[] key, 
    byte[] iv, 
    int source, 
    int sink, 
    int blockSize,
    int extra)
  {
    super (iv, blockSize, blockSize, source, sink, extra);
    
    blockSize2 = blockSize;
    
    if ((mode == 4) || (mode == 3))
    {
      rounds = TableKeySchedule.expandKey (
        key, blockSize, tables, new int [tables.length]);
    }
    else
    {
      rounds = TableKeySchedule.expandKey (
        key, blockSize, new int [tables.length], tables);
    }

    finished = true;
  }

  @Override
  public void encryptBlock()
    throws Exception
  {
    if ((mode == 4) || (mode == 3))
      TableKeySchedule.encryptBlock (blockBuf, tables, rounds, blockSize2);
    else
      TableKeySchedule.decryptBlock (blockBuf, tables, rounds, blockSize2);
  }
}
