/*
 * Encodes and incrementally decodes a tag-0x30 record made of an object identifier, a tagged value
 * whose inner stage is picked by that identifier, and an optional tag-0x31 block. writeTo builds
 * the body in a separate sink and then wraps it with the record's own tag. readBody returns early
 * with the position reached whenever a part is not yet complete.
 */
package app.text;

public class RecordDecoder extends CodecStage 
{
	public ObjectIdentifier decoder = new ObjectIdentifier();
	public Asn1TaggedObject buffer2 = new Asn1TaggedObject(160);
	public SequenceBlock sequence = new SequenceBlock();
	public boolean initialized = false;
	
	public RecordDecoder()
	{
		// 0x30 is the DER tag for a constructed SEQUENCE; writeTo uses it as the outer tag.
		type = (byte) 0x30;
	}
	
	
	@Override
	public void writeTo(ByteSink output) throws CodecException
	{	
		// The body goes into its own sink first so its length is known before the outer tag and
		// length are written.
		ByteSink sink = new ByteSink();
		
		sink.writeOid(decoder.oid);
		buffer2.writeTo(sink);
		
		if (sequence.verify)
		{	
			// The optional block is written with tag 0x31 (a DER SET) whether or not its type was
			// set otherwise.
			sequence.type = (byte) 0x31;
			sequence.writeTo(sink);
		}
		
		
		sink.encodeTag = type;
		output.write(sink.toEncodedValue());
	}

	@Override
	public int readBody(byte[] b, int pos) 
	{
		// An incomplete identifier leaves decoder.done false, and readBody stops there without
		// looking at later bytes.
		pos = decoder.parseAt(b, pos);
		if (!decoder.done)
			return pos;
		// Three known identifiers each select a different inner stage (LeftStage, ExtensionList2
		// or SslSessionAdapter) for the tagged value; the identifier must be parsed first because
		// it decides how the next bytes are read.
		if (decoder.oid.equals(StringConstants.constant41))
		{
			pos = buffer2.decodeWithValue(b, pos, new LeftStage());
			if (!buffer2.done)
				return pos;
		}
		else if (decoder.oid.equals(StringConstants.constant42))
		{
			pos = buffer2.decodeWithValue(b, pos, new ExtensionList2());
			if (!buffer2.done)
				return pos;
		}
		else if (decoder.oid.equals(StringConstants.constant40))
		{
			pos = buffer2.decodeWithValue(b, pos, new SslSessionAdapter());
			if (!buffer2.done)
				return pos;
		}
		else
		{
			// The exception is only created, not thrown, so unknown content types are passed over
			new CodecException(224, ErrorMessages.formatPartFifteen(76, 44, 39) + decoder.oid);
		}
		
		// An optional 0x31 block may follow; its presence is detected once
		if (pos < b.length)
		{
			if (!initialized)
			{
				if ((b[pos] & 0xff) == 0x31)
					sequence.verify = true;
				else
					sequence.verify = false;
				initialized = true;
			}
			if (sequence.verify)
				pos = sequence.parseAt(b, pos);
			
		}
		return skipEndMarker(b, pos);
 	}
}
