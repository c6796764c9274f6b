package app.text;

/**
 * Tagged object: a type identifier followed by a wrapped value.
 */
public class Asn1TaggedObject extends CodecStage
{
	/** The value after the tag */
	public CodecStage taggedValue = null;

	public Asn1TaggedObject(int tagged)
	{
		this.type = tagged;
	}

	/**
	 * Write the tagged object.
	 */
	@Override
	public void writeTo(ByteSink sink)
			throws CodecException
	{
		// Write the value into a temporary sink and wrap it with this tag
		ByteSink out = new ByteSink();
		taggedValue.writeTo(out);
		out.encodeTag = type;
		sink.write(out.toEncodedValue());
		return;
	}

	/**
	 * Decode binary content as generic object
	 * 
	 * @return Returns the new offset after all data has been consumed
	 */
	@Override
	public int parseAt(byte[] source, int offset)
			throws CodecException
	{
		// A finished object consumes nothing, so repeated calls return the offset unchanged.
		if (done) return offset;
		int off = super.parseAt(source, offset);
		// Make a replacement value
		if (taggedValue == null) {
			// Without a preset value, the content is read as a generic stage.
			taggedValue = new CodecStage();
		}
		off = taggedValue.parseAt(source, off);
		// The end marker is skipped only once the wrapped value reports done.
		if (taggedValue.done) return skipEndMarker(source, off);
		else return off;
	}
	/**
	 * Decode binary content, using the given stage for the value if none is set yet
	 * @param encoded Binary encoded source
	 * @return Returns the new offset after all data has been consumed
	 * @throws CodecException 
	 */
	public int decodeWithValue(byte[] encoded, int offset, CodecStage taggedValue)
			throws CodecException
	{
		// Unlike parseAt, this does not return early when the object is already done.
		int off = super.parseAt(encoded, offset);
		// Make a replacement value
		if (this.taggedValue == null) {
			// A value set earlier wins over the one passed in.
			this.taggedValue = taggedValue;
		}
		off = this.taggedValue.parseAt(encoded, off);
		if (this.taggedValue.done) return skipEndMarker(encoded, off);
		else return off;
	}

	@Override
	public int readBody(byte[] source, int offset)
	{
		// The content is read through taggedValue in parseAt, so nothing is consumed here.
		return offset;
	}
}
