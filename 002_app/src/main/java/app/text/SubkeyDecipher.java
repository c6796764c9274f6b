/*
 * Sets up the same three subkey sets as SubkeyCipher, with the third set shared with the first for
 * non-24-byte keys. Per block, the direction depends on the mode: modes 3 and 4 run the encrypt
 * path and every other mode decrypts. Mode 2, for example, calls decryptBlock.
 */
package app.text;

public class SubkeyDecipher extends CipherModeBase
{
    public int[] subkeys1;
    public int[] subkeys2;
    public int[] subkeys3;

    public SubkeyDecipher(byte[] key, byte[] iv, int mode, int block, int flags)
    {
        super(iv, 8, 8, mode, block, flags);
        subkeys1 = new int[32];
        subkeys2 = new int[32];
        subkeys3 = new int[32];
        CipherCore2.loadWords(key, 0, subkeys1);
        CipherCore2.loadWords(key, 8, subkeys2);
        // a 16-byte key reuses the first subkey set as the third
        if(key.length == 24)
        {
            subkeys3 = new int[32];
            CipherCore2.loadWords(key, 16, subkeys3);
        } else
        {
            subkeys3 = subkeys1;
        }
        finished = true;
    }

    @Override
    public void encryptBlock() throws Exception
    {
        // Modes 3 and 4 need the forward transform even when deciphering, so only the remaining
        // modes use decryptBlock.
        if(mode == 4 || mode == 3)
            SymmetricCipher.encryptBlock(blockBuf, subkeys1, subkeys2, subkeys3);
        else
            SymmetricCipher.decryptBlock(blockBuf, subkeys1, subkeys2, subkeys3);
    }
}
