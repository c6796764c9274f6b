package app.text;

/**
 * A byte string backed by ByteAccumulator. All mutators return 0.
 */
public class KeyHolder {
    public ByteAccumulator buffer = new ByteAccumulator();

    /**
     * Appends a block of bytes to the string.
     *
     * @param contentParam the bytes to add
     * @return 0
     */
    public int append(byte[] contentParam) {
        // A null block is ignored and leaves the content unchanged.
        if (contentParam != null) {
            this.buffer.append(contentParam);
        }
        return 0;
    }

    /**
     * Appends a block of the specified size to the string.
     *
     * @param contentParam the bytes
     * @param size    the number of bytes to be added
     * @return 0
     */
    public int append(byte[] contentParam, int size) {
        // A size of zero or less adds nothing.
        if (size > 0) {
            this.buffer.append(contentParam, 0, size);
        }
        return 0;
    }

    /**
     * Sets the string to the bytes specified.
     *
     * @param contentParam the new content bytes
     * @return 0
     */
    public int set(byte[] contentParam) {
        // null clears the content instead of failing.
        if (contentParam == null) {
            this.reset();
        } else {
            this.buffer.set(contentParam);
        }
        return 0;
    }

    /**
     * Sets the string to the first size bytes specified.
     *
     * @param contentParam the new content bytes
     * @param size    the number of bytes to use
     * @return 0
     */
    public int set(byte[] contentParam, int size) {
        if (contentParam == null) {
            this.reset();
        } else if (size >= 0) {
            this.buffer.set(contentParam, 0, size);
        }
        return 0;
    }

    /**
     * Returns the string as a Java string.
     *
     * @return the java string
     */
    public String toText() {
        return HeaderEncoder.toStringDefault(this.buffer.toByteArray());
    }

    /**
     * Returns the content as a byte array.
     *
     * @return the bytes
     */
    public byte[] toBytes() {
        return this.buffer.toByteArray();
    }

    /**
     * Clears the string.
     *
     * @return 0
     */

    public int reset() {
        this.buffer.clear();
        return 0;
    }

    /**
     * Returns the length of the string in bytes.
     *
     * @return the number of bytes in the string
     */
    public int length() {
        return this.buffer.size;
    }

    /**
     * Shortens the string to at most newLength bytes.
     *
     * @param newLength the maximum length
     * @return 0
     */
    public int truncate(int newLength) {
        // A length beyond the current size keeps everything: with 10 bytes, truncate(20) keeps 10.
        newLength = Math.min(newLength, this.buffer.size);
        this.buffer.set(this.buffer.prefix(newLength));
        return 0;
    }

    /**
     * Gets the bytes from the offset to the end of the string.
     *
     * @param offset the start offset
     * @return the bytes copied from the string, or null if the offset is out of range
     */
    public byte[] getBlock(int offset) {
        // 检查参数的有效性
        if (offset < 0 || offset >= length()) {
            // An offset equal to length() returns null, not an empty array.
            return null;
        }

        // 返回从偏移量到末尾的字节
        return this.buffer.range(offset, this.buffer.size);
    }



    /**
     * Gets the character at the position specified.
     *
     * @param pos the position in the string
     * @return the char at that position
     */
    public char charAt(int pos) {
        // A position past the end yields char 0. Each stored byte maps to a char from 0 to 255.
        if (pos >= this.buffer.size) {
            return (char) 0;
        }

        return (char) (this.buffer.buffer[pos] & 0xFF);
    }

    /**
     * Compares this string to the given object.
     *
     * @param contentParam the value to compare
     * @return true if equal, false otherwise
     */

    @Override
    public boolean equals(Object contentParam) {
        // A String is compared by decoding the bytes with toStringDefault. Any other object falls
        // back to Object.equals identity.
        if (contentParam instanceof String) {
            if (contentParam == null) {
                contentParam = "";
            }

            return toText().equals(contentParam);
        }

        return super.equals(contentParam);
    }
}
