/*
 * Decodes a value whose first byte picks the delegate: a CompositeSequence or a TaggedMessage. It
 * copies the delegate's header length, length and done flag onto itself. Every byte the delegate
 * consumes is also appended to buffer4, so once done, toBytes returns the exact input bytes rather
 * than a re-encoding. Writing requires one delegate to be set and forwards to it.
 */
package app.text;

public class ASN1AnyCodec extends CodecStage {
  public TaggedMessage sequenceDecoder = null;

  public CompositeSequence otherDecoder = null;
  
  public ByteAccumulator buffer4 = new ByteAccumulator(0);
  
  /**
   * Set once the first byte has chosen a delegate, so later calls skip the dispatch.
   */
  public boolean started = false;

  @Override
  public void writeTo(ByteSink stream) throws CodecException {
    if (this.sequenceDecoder == null && this.otherDecoder == null)
      throw new CodecException(226, ErrorMessages.formatPartTwenty(416, 71, 110)); 
    if (this.sequenceDecoder != null) {
      this.sequenceDecoder.writeTo(stream);
    } else if (this.otherDecoder != null) {
      this.otherDecoder.writeTo(stream);
    } 
  }
  
  @Override
  public int parseAt(byte[] input, int start) {
    if (this.done)
      return start; 
    // A delegate that has already finished is dropped, so it is not fed again.
    if (this.sequenceDecoder != null && this.sequenceDecoder.done)
      this.sequenceDecoder = null; 
    if (this.otherDecoder != null && this.otherDecoder.done)
      this.otherDecoder = null; 
    if (!this.started) {
      // With no byte to inspect, nothing is consumed and the position is returned unchanged.
      if (start >= input.length) {
        this.buffer4.write(input, start, 0);
        return start;
      } 
      // 0xA0 selects the context-tagged form, 0x30 the sequence form
      if ((input[start] & 0xFF) == 160) {
        this.otherDecoder = new CompositeSequence();
        this.started = true;
      } else if ((input[start] & 0xFF) == 48) {
        this.sequenceDecoder = new TaggedMessage();
        this.started = true;
      } else {
        // Any first byte other than 0xA0 or 0x30 throws CodecException 222.
        throw new CodecException(222, ErrorMessages.formatPartTwenty(487, 64, 52));
      } 
    } 
    int end = start;
    if (this.otherDecoder != null) {
      end = this.otherDecoder.parseAt(input, start);
      this.headerLength = this.otherDecoder.headerLength;
      this.length = this.otherDecoder.length;
      this.done = this.otherDecoder.done;
    } else if (this.sequenceDecoder != null) {
      end = this.sequenceDecoder.parseAt(input, start);
      this.headerLength = this.sequenceDecoder.headerLength;
      this.length = this.sequenceDecoder.length;
      this.done = this.sequenceDecoder.done;
    } 
    // Copies exactly the span the delegate consumed; for example, start 10 and end 25 append 15
    // bytes.
    this.buffer4.write(input, start, end - start);
    return end;
  }
  
  @Override
  public byte[] toBytes() {
    if (this.done && this.buffer4.size > 0)
      return this.buffer4.toByteArray(); 
    return super.toBytes();
  }
}
