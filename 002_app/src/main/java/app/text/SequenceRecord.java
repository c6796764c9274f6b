/*
 * Sequence (tag 0x30) whose elements are all SegmentedBlock stages: createBlock supplies
 * SegmentedBlock instances for decoding, and writeTo encodes the list into a nested sink before
 * adding the outer tag and length.
 */
package app.text;

public class SequenceRecord extends StageChain
{
	public SequenceRecord()
	{
		type = (byte) 0x30;
	}
	
	@Override
	public CodecStage createBlock()
	{
		return new SegmentedBlock();
	}
	
	@Override
	public void writeTo(ByteSink output) throws CodecException
	{	
		ByteSink osSeq = new ByteSink();
		for (int a=0;a<blocks.size();a++)
		{
			// Any element of another type aborts the whole encoding with error 222, so nothing
			// partial reaches output.
			if (blocks.get(a) instanceof SegmentedBlock)
			{
				((SegmentedBlock)blocks.get(a)).writeTo(osSeq);
			}
			else
				throw new CodecException(222, StringTable.formatTriple2("", 46, 41, 38));
		}
		osSeq.encodeTag = type;
		output.write(osSeq.toEncodedValue());
	}
}
