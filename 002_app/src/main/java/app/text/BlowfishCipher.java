/*
 * Keeps one instance's Blowfish-shaped tables: 18 P subkeys and four 256-entry S-boxes. The
 * constructor fills them once and then marks the object finished. Each block that reaches
 * processBlock is then run through the round helper using those same tables.
 */
package app.text;

public class BlowfishCipher extends SessionBase
{
    public int[] pSubkeys = new int[18];
    public int[] sBox0 = new int[256];
    public int[] sBox1 = new int[256];
    public int[] sBox2 = new int[256];
    public int[] sBox3 = new int[256];

    public BlowfishCipher(byte[] key, byte[] iv, int mode, int block, int flags)
    {
        super(iv, 8, 8, mode, block, flags);
        int[] p = pSubkeys;
        int[] s0 = sBox0;
        int[] s1 = sBox1;
        int[] s2 = sBox2;
        int[] s3 = sBox3;
        BlowfishHelper.initTables(p, s0, s1, s2, s3);
        // Runs after initTables, so key expansion starts from the filled tables rather than from
        // zeroed arrays; the second key input is passed as null.
        BlowfishHelper.expandKey(key, null, pSubkeys, sBox0, sBox1, sBox2, sBox3);
        finished = true;
    }

    @Override
    public void processBlock() throws Exception
    {
        // Transforms blockBuf in place with the instance tables; this class has no mode-dependent
        // branch.
        BlowfishHelper.runRounds(blockBuf, pSubkeys, sBox0, sBox1, sBox2, sBox3);
    }
}
