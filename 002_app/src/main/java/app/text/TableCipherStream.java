/*
 * Block cipher session whose block size d is set per instance. The constructor expands the key
 * into xb once, and processBlock transforms blockBuf with that schedule.
 */
package app.text;

public class TableCipherStream extends SessionBase
{
    public int[] xb = new int[120];
    public int d = 16;
	public int n = 10;

	
    public TableCipherStream(byte[] mask,
                             byte[] initVector,
                             int requiredPadding,
                             int paddingType,
                             int d,
                             int fill)
    {
		super(initVector, d, d, requiredPadding, paddingType, fill);
        this.d = d;
		int[] tw = new int[120];
        // The count that expandKey returns is kept in n for every later transform call.
        n = TableKeySchedule.expandKey(mask, d, xb, tw);
        finished = true;
    }

   
    @Override
    public void processBlock() throws Exception
    {
        TableKeySchedule.transform(blockBuf, xb, n, d);
    }
}
