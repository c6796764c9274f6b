/*
 * Decodes and re-encodes one tag-length-value element, where a header of a tag byte and a short or
 * long length form is followed by the body bytes. Parsing can resume: parseAt reads the header
 * once, sets lengthKnown, then copies the body only when all of it is present. The done flag marks
 * completion and causes later calls to return at once. Encoding passes the buffer and type to a
 * ByteSink.
 */
package app.text;

public class CodecStage
{
  public int type = 5;
  public byte[] buffer = new byte[0];
  public boolean strict = true;
  public boolean verify = true;
  public int headerLength = 0;
  public int firstByte = 0;
  public int length = 0;
  public boolean zeroLength = false;
  public boolean lengthKnown = false;
  public boolean done = false;

  public void writeTo(ByteSink sink) throws CodecException {
    sink.writeTagged(this.buffer, this.type);
  }

  public void parse(byte[] data) throws CodecException {
    parseAt(data, 0);
    if (!this.done)
      throw new CodecException(447, StringPool.formatVector(0, 13, 75));
  }

  /**
   * Returns the position after what was consumed; the caller passes that position back in with
   * more data when the element is incomplete.
   */
  public int parseAt(byte[] data, int position)
    throws CodecException
  {
    if (this.done) return position;
    if (!this.lengthKnown) {
      position = readHeader(data, position);
      if (!this.lengthKnown) return position;
      // A definite length of zero finishes at once with an empty buffer.
      if ((!this.zeroLength) && (this.length == 0)) { this.done = true; return position; }
      // Masking out bit 0x20 lets a constructed tag match its primitive type, e.g. 0x30 against
      // 0x10.
      if ((this.strict) && 
        ((this.firstByte & 0xFFFFFFDF) != (this.type & 0xFFFFFFDF))) {
        throw new CodecException(222, StringPool.formatVector(64, 29, 104) + this.type + StringPool.formatVector(93, 8, 15) + this.firstByte);
      }
    }

    position = readBody(data, position);
    if (this.done) finish();
    return position;
  }

  public int readBody(byte[] data, int position) {
    if (this.zeroLength) {
      throw new CodecException(702, StringPool.formatVector(13, 16, 105));
    }

    // When the body is not fully present nothing is copied and position stays after the header, so
    // a later call can finish it.
    if ((this.lengthKnown) && (position + this.length <= data.length)) {
      this.buffer = HeaderEncoder.copyRange(data, position, this.length);
      position += this.length;
      this.done = true;
      position = skipEndMarker(data, position);
    }
    return position;
  }

  public void finish()
  {
  }

  public int readHeader(byte[] data, int position) {
    // Needs both header bytes before reading anything.
    if (data.length - position < 2) return position;
    this.firstByte = readUnsignedByte(data, position++);

    // Low five bits all set mark a multi-byte tag, which is rejected.
    if ((this.firstByte & 0x1F) == 31) {
      throw new CodecException(305, StringPool.formatVector(29, 20, 74));
    }

    int secondByte = readUnsignedByte(data, position++);

    // Two zero bytes (ignoring bit 0x20) form an end marker and complete parsing with no body.
    this.done = ((this.firstByte & 0xFFFFFFDF) == 0) && ((secondByte & 0xFFFFFFDF) == 0);

    if (this.done) return position;

    int headerBytes = 2;

    // High bit set means long form: the low seven bits count the following length bytes. For 0x82
    // 0x01 0x00 the count is 2, length becomes 256 and headerLength 4.
    if ((secondByte & 0x80) > 0) {
      byte lengthBytes = (byte)(secondByte & 0xFFFFFF7F);
      this.zeroLength = (lengthBytes == 0);
      if (this.zeroLength) {
        this.lengthKnown = true;
        return position;
      }
      if (lengthBytes > 4) {
        throw new CodecException(446, StringPool.formatVector(49, 15, 39));
      }
      this.length = 0;

      // Rewinds to the header start so the whole header is read again once more data arrives.
      if (position + lengthBytes > data.length) {
        return position - 2;
      }
      for (int i = 0; i < lengthBytes; i++) {
        this.length = (this.length << 8 | readUnsignedByte(data, position++));
        headerBytes++;
      }
    } else {
      this.length = secondByte;
    }

    this.lengthKnown = true;
    this.headerLength = headerBytes;
    return position;
  }

  public int readUnsignedByte(byte[] data, int position) {
    return data[position] & 0xFF;
  }

  public byte[] toBytes() {
    ByteSink s = new ByteSink();
    writeTo(s);
    return s.toEncodedValue().bytes;
  }

  public ByteArrayHolder getResult() throws CodecException {
    ByteSink sink = new ByteSink();
    writeTo(sink);
    return sink.toEncodedValue();
  }

  public void resetType() {
    this.type = this.firstByte;
  }

  public int skipEndMarker(byte[] data, int position) {
    if (this.zeroLength) {
      // An indefinite length requires two zero bytes after the body; with fewer than two left it
      // waits.
      if (position + 1 >= data.length) return position;
      if ((data[(position++)] & 0xFF) != 0 || (data[(position++)] & 0xFF) != 0) {
        throw new CodecException(446, StringPool.formatVector(101, 15, 115));
      }
    }

    this.done = true;
    return position;
  }
}
