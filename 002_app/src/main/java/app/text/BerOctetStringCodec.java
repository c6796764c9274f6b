/*
 * Handles an ASN.1 OCTET STRING (tag 4) in primitive, constructed definite-length and
 * indefinite-length BER forms. Reading joins the content of every segment into buffer. Writing
 * emits the buffer as one primitive value or, when it is empty, a constructed (0x24)
 * indefinite-length header with no content.
 */
package app.text;

public class BerOctetStringCodec extends ByteBlock {
  public int unusedBits = 0;
  
  public BerOctetStringCodec() {
    this.type = 4;
  }
  
  public BerOctetStringCodec(ChallengeMarker missedCount) {
    this.type = 4;
    this.unusedBits = 0;
  }
  
  @Override
  public void writeTo(ByteSink stream) throws CodecException {
    if (this.buffer.length == 0) {
      ByteSink out = new ByteSink();
      out.definiteLength = false;
      out.encodeTag = this.type | 0x20;
      stream.write(out.toEncodedValue());
    } else {
      stream.writeTagged(this.buffer, this.type);
    } 
  }
  
  @Override
  public int readBody(byte[] input, int start) {
    if (this.zeroLength) {
      // Indefinite length: append constructed segments until the end marker
      while (!this.done) {
        // lengthKnown is cleared so that, after readHeader, it shows whether a complete segment
        // header was read.
        this.lengthKnown = false;
        int nextStart = readHeader(input, start);
        this.zeroLength = true;
        if (this.done)
          break; 
        // An incomplete segment header returns the segment's start without consuming it.
        if (!this.lengthKnown) {
          this.lengthKnown = true;
          return start;
        } 
        if (this.done)
          break; 
        // Stops without consuming anything when the segment's content would reach or pass the end
        // of input.
        if (this.firstByte <= 0 || nextStart + this.length >= input.length)
          return start; 
        // Grows buffer by copying the old bytes, then the segment content; for example, 3 held
        // bytes plus a 2-byte segment give a 5-byte buffer.
        byte[] buffer2 = HeaderEncoder.copyBytes(this.buffer);
        this.buffer = new byte[buffer2.length + this.length];
        System.arraycopy(buffer2, 0, this.buffer, 0, buffer2.length);
        System.arraycopy(input, nextStart, this.buffer, buffer2.length, this.length);
        start = nextStart + this.length;
      } 
    } else {
      // A definite-length body waits until all of its content bytes are present.
      if (!this.lengthKnown || start + this.length > input.length)
        return start; 
      // With the constructed bit (0x20) set, the body is a run of segments ending at limit. For
      // example, length 9 holding 04 03 'abc' and 04 02 'de' gives buffer 'abcde' and returns
      // start + 9.
      if ((this.firstByte & 0x20) == 32) {
        int limit = start + this.length, nextStart;
        for (; !this.done && start < limit; start = nextStart + this.length) {
          this.lengthKnown = false;
          nextStart = readHeader(input, start);
          if (this.done || nextStart > limit)
            break; 
          if (!this.lengthKnown) {
            this.lengthKnown = true;
            break;
          } 
          if (this.firstByte <= 0 || nextStart + this.length > input.length)
            break; 
          byte[] buffer2 = HeaderEncoder.copyBytes(this.buffer);
          this.buffer = new byte[buffer2.length + this.length];
          System.arraycopy(buffer2, 0, this.buffer, 0, buffer2.length);
          System.arraycopy(input, nextStart, this.buffer, buffer2.length, this.length);
        } 
        this.done = true;
        return limit;
      } 
      // In primitive form, the content bytes are copied directly into buffer.
      this.buffer = HeaderEncoder.copyRange(input, start, this.length);
      start += this.length;
    } 
    return skipEndMarker(input, start);
  }
}
