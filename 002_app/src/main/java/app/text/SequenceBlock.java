package app.text;

/**
 * StageChain of EmptyRecord blocks written as a constructed element with tag 0x31.
 * <p>
 * It inherits most functionality from StageChain, overriding only writeTo and createBlock.
 * </p>
 */

public class  SequenceBlock  extends  StageChain  {

	/**
	 * Creates a new SequenceBlock with the type tag 0x31.
	 */
	public SequenceBlock() { 
		// 49 is 0x31.
		type = 49; 
	}
	
	/**
	 * Writes the contained blocks to the given encoder.
	 * <p>
	 * This method creates a temporary encoder, writes all contained blocks
	 * to it, and then adds the complete element to the main encoder with
	 * the type tag.
	 * </p>
	 * 
	 * @param encoder The encoder to write to
	 * @throws CodecException if there is an error during encoding or if a block is not an EmptyRecord
	 */
    @Override
    public void writeTo(ByteSink encoder) throws CodecException {
    	ByteSink blockEncoder = new ByteSink();
    	for (int i = 0; i < blocks.size(); i++) {
    		// Any block that is not an EmptyRecord aborts the whole write with error 222 before
    		// anything reaches the outer encoder.
    		if (blocks.get(i) instanceof EmptyRecord) {
    			((EmptyRecord)blocks.get(i)).writeTo(blockEncoder);
    		} else {
    			throw new CodecException(222, ErrorMessages.formatPartFifteen(120, 39, 59));
    		}
 
    	}
    	// Blocks are collected in a separate sink first, so the outer element wraps them once
    	// under 0x31.
    	blockEncoder.encodeTag = this.type;
    	encoder.write(blockEncoder.toEncodedValue());
    }

	/**
	 * Creates a new EmptyRecord block.
	 * 
	 * @return A new EmptyRecord instance
	 */
	@Override
	public CodecStage createBlock() {
		// Blocks created while parsing are EmptyRecord, which is the only kind writeTo accepts.
		return new EmptyRecord();
	}
    
}
