/*
 * Block cipher session with a fixed 8-byte block. The key is expanded once into xb, which each
 * processBlock call passes to WordKeySchedule.transform along with blockBuf.
 */
package app.text;

public class WordCipherStream extends SessionBase
{
    public int[] xb;


    public WordCipherStream(byte[] mask, byte[] initVector, int requiredPadding, int paddingType, int fill)
    {
        super(initVector, 8, 8, requiredPadding, paddingType, fill);
        xb = WordKeySchedule.expand(mask);
        finished = true;
    }

    
    @Override
    public void processBlock() throws Exception
    {
        WordKeySchedule.transform(blockBuf, xb);
    }
}
