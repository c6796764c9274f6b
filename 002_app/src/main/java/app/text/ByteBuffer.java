package app.text;

/**
 * Growable byte buffer with a read/write position; numbers are encoded through a LongByteAccessor.
 */
public class ByteBuffer {

    public LongByteAccessor createEngine() {
        return new MemoryAccessor();
    }

    /**
     * The in memory data buffer. This is the original data array passed to the setData() method.
     */
    public byte[] data = SdkStreamBase.emptyBytes;

    /**
     * The length of the ByteBuffer's useful contents. This is different from data.length because the
     * latter may contain extra bytes left over from a prior operation.
     */
    public int length = 0;

    /**
     * The engine that writes out and reads back the various number types.
     */
    public LongByteAccessor engine = null;
    /**
     * The position index.
     */
    public int position = 0;

    /**
     * Whether or not the data buffer grows proportionally when resized.
     */
    public boolean growable = false;

    public ByteBuffer() {
        engine = createEngine();
    }

    /**
     * The constructor that uses the given array as the buffer contents.
     *
     * @param data the byte array to be read
     */
    public ByteBuffer(byte[] data) {
        this();
        setData(data, 0, data.length);
    }

    /**
     * The constructor that uses the given range as the buffer contents.
     *
     * @param data    the byte array to be read
     * @param start   where to begin the copy
     * @param howMany how many bytes to copy
     */
    public ByteBuffer(byte[] data, int start, int howMany) {
        this();
        setData(data, start, howMany);
    }

    /**
     * Constructor that pre-allocates an internal buffer.
     *
     * @param max the initial capacity of the buffer
     */
    public ByteBuffer(int max) {
        this(new byte[max]);
        length = 0;
    }

    /**
     * Uses the entire passed array as the buffer contents.
     *
     * @param data an array of appropriate bytes
     */
    public void setData(byte[] data) {
        this.data = data;
        length = data.length;
    }

    /**
     * Sets the data internally in this ByteBuffer. Data must be at least start + howMany long.
     *
     * @param data    the data array
     * @param start   offset into the data array
     * @param howMany number of bytes available
     */
    public void setData(byte[] data, int start, int howMany) {
        if (start == 0 && howMany == data.length) {
            this.data = data;
            length = data.length;
        } else {
            setData(HeaderEncoder.copyRange(data, start, howMany));
        }
    }

    /**
     * Reads a byte from the specified 0-based location
     *
     * @param pos where to read the byte
     * @return the read byte
     */
    public byte getByte(int pos) {
        return data[pos];
    }

    /**
     * Writes a value as two bytes to the specified 0-based location
     *
     * @param pos where to write the value
     * @param val the value to write
     */
    public void putLongAt(int pos, long val) {
        engine.writeLong(val, data, pos, 2);
    }

    /**
     * Reads a short from the specified 0-based location
     *
     * @param pos where to begin reading
     * @return the short
     */
    public int getShortAt(int pos) {
        return (short) engine.readLong(data, pos, 2);
    }

    /**
     * Writes a 3-byte long value to the specified 0-based location
     *
     * @param pos where to write the triple word
     * @param val the value to write
     */
    public void putIntAt(int pos, int val) {
        engine.writeLong(val, data, pos, 3);
    }

    /**
     * Reads a byte array from the specified 0-based location
     *
     * @param pos where to start copying the array
     * @param len the length of the array, in bytes
     * @return the array
     */
    public byte[] getBytesAt(int pos, int len) {
        return HeaderEncoder.copyRange(data, pos, len);
    }

    /**
     * Skips indx bytes.
     *
     * @param indx the number of bytes to skip
     */
    public void skip(int indx) {
        position += indx;
    }

    /**
     * Removes all of the bytes from this ByteBuffer.
     */
    public void clear() {
        data = SdkStreamBase.emptyBytes;
        length = 0;
        position = 0;
    }

    /**
     * Resets the list position back to the start.
     */
    public void rewind() {
        position = 0;
    }

    /**
     * The number of bytes remaining in the transform.
     *
     * @return the number of bytes remaining in the transform
     */
    public int remaining() {
        return length - position;
    }

    /**
     * Returns this ByteBuffer's length bytes.
     *
     * @return the internal buffer itself when it holds exactly length bytes, otherwise a copy
     */
    public byte[] toArray() {
        return (length == data.length) ? data : HeaderEncoder.copyRange(data, 0, length);
    }

    /**
     * Gets the bytes from <code>start</code> to the end.
     *
     * @param start where to begin (0-based)
     * @return a self-contained array of the bytes at and above start
     */
    public byte[] copyFrom(int start) {
        return HeaderEncoder.copyRange(data, start, length - start);
    }

    /**
     * Ensures that there is room for at least size more bytes at the current position, growing the data array
     * if needed.
     *
     * @param size the number of bytes more we need to write
     */
    public void ensureCapacity(int size) {
        int newLen = size + position - data.length;
        if (newLen > 0) {
            if (!growable) {
                byte[] newData = new byte[newLen + data.length];
                System.arraycopy(data, 0, newData, 0, position);
                data = newData;
            } else {
                // Resize the buffer. Do it proportionally.
                byte[] newData = new byte[newLen + data.length + (newLen + data.length) / 2];
                System.arraycopy(data, 0, newData, 0, position);
                data = newData;
            }
        }
    }

    /* ---write methods --- */

    /**
     * Writes a byte array to the transform by calling the write(data, 0, data.length) method.
     *
     * @param data the byte array to be written
     */
    public void write(byte[] data) {
        write(data, 0, data.length);
    }

    /**
     * Writes len bytes from the specified byte array to the transform starting at ofs. Can be used to write any arbitrary
     * range of bytes into this stream.
     *
     * @param data the byte array to be written
     * @param ofs  where from to read the byte array to the transform
     * @param len  how many bytes to read
     */
    public void write(byte[] data, int ofs, int len) {
        ensureCapacity(len);
        System.arraycopy(data, ofs, this.data, position, len);
        position += len;
        length += len;
    }

    /**
     * Writes out a string without its length.
     *
     * @param val the string to be written out without its length
     */
    public void writeCString(String val) {
        byte[] buffer = HeaderEncoder.getBytesDefault(val);
        int i = 0;
        for (; i < buffer.length && buffer[i] != 0; i++)
            ;
        // Write up to the first nul; add a terminating nul if the string has none.
        write(buffer, 0, i);
        if (i == buffer.length)
            writeUnsignedByte(0);
    }

    /**
     * Writes an unsigned byte. The written value must be within 0..255.
     *
     * @param x the unsigned byte value to write
     */
    public void writeUnsignedByte(int x) {
        writeByte((byte) x);
    }

    /**
     * Writes a single byte, growing the buffer if needed.
     *
     * @param val the byte to write.
     */
    public void writeByte(byte val) {
        ensureCapacity(1);
        data[position++] = val;
        length++;
    }

    /**
     * Writes an unsigned short to this stream.
     *
     * @param v the unsigned short value to send to the transform
     */
    public void writeUnsignedShort(int v) {
        writeLongBytes(v, 2);
    }

    /**
     * Writes a short to this stream.
     *
     * @param v the short value to send to the transform
     */
    public void writeShort(short v) {
        writeLongBytes(v, 2);
    }

    /**
     * Writes a 3-byte value to this stream.
     *
     * @param v the 3-byte (upper byte unused) value to send to the transform
     */
    public void writeUInt24(int v) {
        writeLongBytes(v, 3);
    }

    /**
     * Writes an integer value to this stream.
     *
     * @param v the integer value to send to the transform
     */
    public void writeInt(int v) {
        writeLongBytes(v, 4);
    }

    /**
     * Writes a long value to this stream.
     *
     * @param v the long (8 byte) value to send to the transform
     */
    public void writeLong(long v) {
        writeLongBytes(v, 8);
    }

    /**
     * Writes the given number of bytes of a value to this stream.
     *
     * @param x    the value to write
     * @param size how many bytes to write
     */
    public final void writeLongBytes(long x, int size) {
        ensureCapacity(size);
        engine.writeLong(x, data, position, size);
        position += size;
        length += size;
    }

    /**
     * Verifies that requested bytes are available in the buffer.
     *
     * @param needed requested bytes
     */
    public void ensureAvailable(int needed) {
        if (this.position + needed > this.length)
            throw new CodecException(0, StringDecoder.xorDecode("", 0, 17, 31));
    }

    /**
     * Reads a byte array of the specified length from the transform.
     *
     * @param len the number of bytes to read from the transform
     * @return the requested byte array
     */
    public byte[] readBytes(int len) {
        ensureAvailable(len);
        byte[] retVal = new byte[len];
        int readBytes = Math.min(length - position, len);
        System.arraycopy(data, position, retVal, 0, readBytes);
        position += readBytes;
        return retVal;
    }

    /**
     * Reads the rest of the data available in the buffer.
     *
     * @return the rest of the data available in the buffer
     */
    public byte[] readRemaining() {
        return readBytes(this.length - this.position);
    }

    /**
     * Looks for a nul and returns the string before it.
     *
     * @return the string before the nul or the end of buffer
     */
    public String readCString() {
        int newPos = position;
        while (newPos < length && data[newPos] != 0)
            newPos++;
        if (newPos <= length) {
            String retVal = HeaderEncoder.toStringRange(data, position, newPos - position);
            position = newPos + 1;
            return retVal;
        } else
            throw new CodecException(0, StringDecoder.xorDecode("", 17, 42, 38));
    }

    /**
     * Reads on signed byte from the stream.
     *
     * @return the byte just read from the stream
     */
    public byte readByte() {
        ensureAvailable(1);
        return data[position++];
    }

    /**
     * Reads from the stream (the current position) for an integral type of up to size bytes.
     *
     * @param size the maximum number of bytes to read for the value
     * @return the integral type just read from the stream
     */
    public long readLong(int size) {
        ensureAvailable(size);
        long retVal = engine.readLong(data, position, size);
        position += size;
        return retVal;
    }

    /**
     * Reads a short value from the stream.
     *
     * @return the short value just read from the stream
     */
    public short readShort() {
        return (short) readLong(2);
    }

    /**
     * Reads an UInt24 (int enclosed in a 3-byte value) from the stream.
     *
     * @return the unsigned 3-byte value just read from the stream
     */
    public int readUInt24() {
        return (int) readLong(3);
    }

    /**
     * Reads an int (4-byte value) from the stream.
     *
     * @return the int (4-byte value) just read from the stream
     */
    public int readInt() {
        return (int) readLong(4);
    }

    /**
     * Reads a string with its prefixed length from the stream.
     *
     * @return the String just read from the stream
     */
    public String readString() {
        return HeaderEncoder.toStringDefault(readPrefixedBytes());
    }

    /**
     * Reads a byte array prefixed by its length from the transform.
     *
     * @return byte array of bytes just read from the transform
     */
    public byte[] readPrefixedBytes() {
        int intermInt = readInt();
        return readBytes(intermInt);
    }

    /**
     * Reads a byte array specified by a bit-length in the transform.
     *
     * @return byte array of bytes just read from the stream
     */
    public byte[] readBitLengthBytes() {
        int intermInt = readInt();
        return readBytes((intermInt + 7) / 8);
    }

    /* --- builder role: the content is data[0..length), read as bytes or as text --- */

    public int length() { return length; }

    public int size() { return length; }

    public byte[] toBytes() { return toArray(); }

    public byte[] toByteArray() { return toArray(); }

    public byte[] getBytes() { return toArray(); }

    public byte[] getData() { return toArray(); }

    public String toText() { return HeaderEncoder.toStringDefault(toArray()); }

    public String asString() { return toText(); }

    public String contents() { return toText(); }

    public void reset() { clear(); }

    public void setCapacity(int size) { ensureCapacity(size); }

    public void setSize(int size) { length = Math.min(size, length); position = Math.min(position, length); }

    public void setBytes(byte[] b) { clear(); append(b); }

    public void set(byte[] b, int len) { clear(); write(b, 0, len); }

    public void setBytesLength(byte[] b, int len) { set(b, len); }

    public void setBytesRange(byte[] b, int len) { set(b, len); }

    /** True when the content is exactly the first len bytes of b. */
    public boolean matchesPrefix(byte[] b, int len) {
        return len == length && java.util.Arrays.equals(data, 0, len, b, 0, len);
    }

    public void set(String text) { setBytes(HeaderEncoder.getBytesDefault(text)); }

    public void setString(String text) { set(text); }

    public void setText(String text) { set(text); }

    public ByteBuffer append(byte[] b) {
        if (b != null) write(b);
        return this;
    }

    public void append(byte[] b, int len) { write(b, 0, len); }

    public void appendRange(byte[] b, int len) { write(b, 0, len); }

    public void writeBytes(byte[] b, int len) { write(b, 0, len); }

    public void appendBytes(byte[] b) { append(b); }

    public void append(byte b) { writeByte(b); }

    public void append(ByteBuffer b) { write(b.data, 0, b.length); }

    public void appendBuffer(ByteBuffer b) { append(b); }

    public ByteBuffer append(String text) { return text == null ? this : append(HeaderEncoder.getBytesDefault(text)); }

    public void appendString(String text) { append(text); }

    public void appendText(String text) { append(text); }

    public void appendChar(char c) { append(String.valueOf(c)); }

    public void appendInt(int n) { append(String.valueOf(n)); }

    public void appendFormat(String format, Object... args) { append(String.format(format, args)); }

    /** Appends b as is (mode 0), base64 (mode 1) or hex (mode 2). */
    public void appendWithMode(byte[] b, int mode) {
        append(mode == 0 ? b : HeaderEncoder.encodeBytesWithMode(mode == 1 ? 1 : 8, b));
    }

    public char charAt(int pos) { return pos < length ? (char) (data[pos] & 0xFF) : (char) 0; }

    public boolean equalsText(String text) { return toText().equals(text); }

    public int indexOf(String text) { return toText().indexOf(text); }

    public boolean contains(String text) { return toText().contains(text); }

    public boolean startsWith(String text) { return toText().startsWith(text); }

    public boolean endsWith(String text) { return toText().endsWith(text); }

    /** The text without its last n characters. */
    public String prefix(int n) {
        String text = toText();
        return text.substring(0, Math.max(0, text.length() - n));
    }

    public void replace(String from, String to) { setText(toText().replace(from, to)); }
}
