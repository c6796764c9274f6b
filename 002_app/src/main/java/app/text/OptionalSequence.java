/*
 * Encodes and parses a tagged sequence made of a head identifier, an optional stage and a byte
 * block. The optional part is written and read only when its verify flag is set.
 */
package app.text;

public class OptionalSequence extends CodecStage
{
    public ObjectIdentifier head = new ObjectIdentifier();
	public CodecStage optional   = new CodecStage();
	public ByteBlock    tail     = new ByteBlock();
	public boolean optionalParsed = false;

	
	public OptionalSequence()
	{
		type = 48;
		optional.type = 1;
	}

	
	@Override
	public void writeTo(ByteSink out) throws CodecException
	{
		ByteSink temp = new ByteSink();
		head.writeTo(temp);
		
		if (optional.verify)
		    optional.writeTo(temp);
    
		tail.writeTo(temp);
		temp.encodeTag = type;
		out.write(temp.toEncodedValue());
	}


	@Override
	public int readBody(byte[] input, int pos)
	{
		pos = head.parseAt(input, pos);
		if (!head.done)
			return pos;

		// Whether the optional part is present is decided once, from whether the next byte is 1.
		// optionalParsed keeps that decision across resumed calls, and running out of input leaves
		// it undecided.
		if (!optionalParsed)
		{
		    if (pos >= input.length)
		        return pos;
		    
		    if ((input[pos] & 0xFF) == 1)
		        optional.verify = true;
		    else
		        optional.verify = false;
		    
		    optionalParsed = true;
		}
		
    	if (optional.verify)
    	{
    		pos = optional.parseAt(input, pos);
    	}

		pos = tail.parseAt(input, pos);
		if (!tail.done)
			return pos;

		return skipEndMarker(input, pos);
	}
}
