package app.text;

public class TransformChain extends CodecStage{
	// set once the presence of the optional [0] element has been checked
	public boolean verifyTag7a;
	// set once the presence of the optional [1] element has been checked
	public boolean verifyTag7b;
	public TransformChain(){
		// 0x30 is SEQUENCE. [0] and [1] are context tags 0xa0 and 0xa1, and both are omitted until
		// verify is set.
		this.type = 0x30;
		this.prefix.verify = false;
		this.tail.verify = false;
		this.prefix.type = 0xa0;
		this.tail.type = 0xa1;
	}
	public AsnInteger header = new AsnInteger();
	public ResetFlagTask frame = new ResetFlagTask();
	public Sha512Params payload = new Sha512Params();
	public SuffixStage padding = new SuffixStage();
	public AsnSequence2 prefix = new AsnSequence2();
	public SuffixStage suffix = new SuffixStage();
	public ResetFlagTask trailer = new ResetFlagTask();
	public ResetFlagTask tail = new ResetFlagTask();
	@Override
	public void writeTo(ByteSink buffer) throws CodecException
	{
		ByteSink tmpB = new ByteSink();

		// The header integer comes first, and its value picks the alternative written next. Values
		// other than 1 and 3 write neither.
		tmpB.writeIntegerWithTag(this.header.value, this.header.type);
		if (this.header.value == 0x01)
			this.frame.writeTo(tmpB);
		else if (this.header.value == 0x03)
		{
			this.payload.type = 0x80;
			// Written as implicit context tag [0] primitive, 0x80.
			tmpB.writeTagged(this.payload.buffer, this.payload.type);
		}
		this.padding.writeTo(tmpB);
		if (this.prefix.verify)
		{
			// The tag is reset in case it changed after construction.
			this.prefix.type = 0xa0;
			this.prefix.writeTo(tmpB);
		}
		this.suffix.writeTo(tmpB);
		tmpB.writeTagged(this.trailer.buffer, this.trailer.type);
		if (this.tail.verify)
		{
			this.tail.type = 0xa1;
			tmpB.writeTagged(this.tail.buffer, this.tail.type);
		}
		tmpB.encodeTag = this.type;
		buffer.write(tmpB.toEncodedValue());
	}	
	@Override
	public int readBody(byte[] buffer, int offset)
	{
		int result;

		result = this.header.parseAt(buffer, offset);
		// Each step returns the offset reached so far as soon as a component is not complete.
		if (!this.header.done)
			return result;

		if (this.header.value == 0x01)
		{
			result = this.frame.parseAt(buffer, result);
			if (!this.frame.done)
				return result;
		}
		else if (this.header.value == 0x03)
		{
			result = this.payload.parseAt(buffer, result);
			if (!this.payload.done)
				return result;
		}
		else
			throw new CodecException(446, TextFormat.formatPartTwenty(664, 28, 93));

		result = this.padding.parseAt(buffer, result);
		if (!this.padding.done)
			return result;

		if (this.verifyTag7a == false)
		{
			// With no byte left after padding, the presence decision waits, and verifyTag7a stays
			// false.
			if (result < buffer.length)
			{
				if ((buffer[result] & 0xff) == 0xa0)
				{
					this.prefix.verify = true;
					this.verifyTag7a = true;
				}
				else
				{
					this.prefix.verify = false;
					this.verifyTag7a = true;
				}
			}
			else
			{
				return result;
			}
		}
		if (this.prefix.verify)
		{
			result = this.prefix.parseAt(buffer, result);
		}
		result = this.suffix.parseAt(buffer, result);
		if (!this.suffix.done)
			return result;

		result = this.trailer.parseAt(buffer, result);
		if (!this.trailer.done)
			return result;

		if (result < buffer.length) //OPTIONAL
		{
			if (this.verifyTag7b == false)
			{
				// Any byte with bits 0xa0 set counts as present, so 0xa0, 0xa1 and 0xb3 all match.
				if ((buffer[result] & 0xff & 0xa0) == 0xa0)
				{
					this.tail.verify = true;
					this.verifyTag7b = true;
				}
				else
				{
					this.tail.verify = false;
					this.verifyTag7b = true;
				}
			}
			if (this.tail.verify)
			{
				result = this.tail.parseAt(buffer, result);
			}
		}
		return this.skipEndMarker(buffer, result);
	}
}
