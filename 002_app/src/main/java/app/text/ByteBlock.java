package app.text;

/**
 * CodecStage holding a raw byte array written with its type tag.
 * <p>
 * This class encapsulates a simple byte array with the tag type 0x04.
 * It extends {@link CodecStage} to provide writing of its content to an encoder.
 * </p>
 */

public class  ByteBlock  extends  CodecStage  {
	
	/**
	 * Creates a new ByteBlock with type 0x04 and no buffer.
	 */
	public ByteBlock() { 
		super(); 
		// Tag 0x04 is fixed for every instance, and writeTo emits the buffer under this.type.
		this.type = 4; 
	}
	
	/**
	 * Creates a new ByteBlock with the specified buffer and type 0x04.
	 * 
	 * @param buffer The byte array to store
	 */
	public ByteBlock(byte buffer[]) {
		super();
		this.type = 4;
		this.buffer = buffer;
	}
	
	/**
	 * Writes the byte array to the given encoder with its type tag.
	 * 
	 * @param encoder The encoder to write to
	 * @throws CodecException if there is an error during encoding
	 */
	@Override
	public void writeTo(ByteSink encoder) throws CodecException {
		// The buffer is written as held. After the no-argument constructor it is whatever
		// CodecStage leaves it as until it is assigned.
		encoder.writeTagged(this.buffer, this.type);
	}
	
}
