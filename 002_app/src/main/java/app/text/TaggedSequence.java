/*
 * Encodes and parses a sequence of a version identifier, an identifier stage and a tagged
 * octet-string part, always in that order.
 */
package app.text;

public class TaggedSequence extends CodecStage
{
    public GenericDigest version = new GenericDigest();
	public SuffixStage identifier = new SuffixStage();
	public BerOctetStringCodec tagged;

	
	public TaggedSequence()
	{
		type = 48;
		tagged = new BerOctetStringCodec();
		// The two constructors differ only in the tag on the tagged part: 128 here, and 160 when a
		// ChallengeMarker is given.
		tagged.type = 128;
	}

	
	public TaggedSequence(ChallengeMarker cfs)
	{
		type = 48;
		tagged = new BerOctetStringCodec(cfs);
		tagged.type = 160;
	}

	
	@Override
	public void writeTo(ByteSink sink) throws CodecException
	{
		ByteSink sw = new ByteSink();
		sw.writeOid(version.oid);
		identifier.writeTo(sw);
		tagged.writeTo(sw);
		sw.encodeTag = type;
		sink.write(sw.toEncodedValue());
	}

	
	@Override
	public int readBody(byte[] source, int pos)
	{
		pos = version.parseAt(source, pos);
		// Stops at the first part that is not yet done and returns the position reached so far.
		if (!version.done)
			return pos;

		pos = identifier.parseAt(source, pos);
		if (!identifier.done)
			return pos;

		pos = tagged.parseAt(source, pos);
		if (!tagged.done)
			return pos;

		return skipEndMarker(source, pos);
	}
}
