package app.text;

/**
 * Sequence container made of a header, a body and a trailer.
 */
public class Asn1Sequence extends CodecStage
{
	public AsnInteger header = new AsnInteger();
	public SetOfType body = new SetOfType();
	public TaggedSequence trailer;

	/**
	 * Create a sequence with type 48 and an empty trailer
	 */
	public Asn1Sequence()
	{
		this.type = 48;
		trailer = new TaggedSequence(null);
	}

	@Override
	public void writeTo(ByteSink sink)
			throws CodecException
	{
		// Children are written into a temporary sink first, so the finished content can be wrapped
		// under this object's tag as one value.
		ByteSink out = new ByteSink();
		int weite = header.value;
		int tagclas = header.type;
		out.writeIntegerWithTag(weite, tagclas);
		body.writeTo(out);
		trailer.writeTo(out);
		out.encodeTag = this.type;
		sink.write(out.toEncodedValue());
		return;
	}

	@Override
	public int readBody(byte[] source, int offset)
	{
		// Each part must finish before the next is read; if one is incomplete, the offset reached
		// so far is returned and the end marker is not skipped.
		int off = header.parseAt(source, offset);
		if (!header.done) return off;
		off = body.parseAt(source, off);
		if (!body.done) return off;
		off = trailer.parseAt(source, off);
		if (!trailer.done) return off;
		off = skipEndMarker(source, off);
		return off;
	}
}
