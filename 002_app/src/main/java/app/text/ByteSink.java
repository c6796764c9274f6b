package app.text;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * ASN.1 BER/DER decoder and encoder.
 *
 * <p>How it is used depends on which constructor created the instance:</p>
 * <ul>
 *   <li><b>Decoder</b> &mdash; constructed over a buffer of already-encoded
 *       bytes (<code>ByteSink(byte[])</code>).  The instance holds the bytes
 *       and a read cursor; the read*() methods (readInt, readOid,
 *       readNested, ...) advance the cursor and return decoded values.</li>
 *   <li><b>Encoder</b> &mdash; constructed empty (<code>ByteSink()</code>).
 *       The instance accumulates encoded output into a stream; the write*()
 *       methods append to it (and startSequence()/endSequence() manage nested
 *       constructed values).  The finished form is read back via
 *       {@link #getEncoded} or {@link #toEncodedValue}.</li>
 * </ul>
 */
public class ByteSink
{
    // ===== Decoder state (used when reading) =====
    public byte[] data = SdkStreamBase.emptyBytes;
    public int position = 0;
    // Cursor position and element index reached by the last skip().
    public int markPosition = 0;
    public int markIndex = 0;
    public int limit = 0;
    // Tag (identifier octet) of the most recently read value.
    public int tag = 0;
    // Content length of the most recently read value.
    public int contentLength = 0;
    // True when the most recently read value used the indefinite-length form.
    public boolean indefinite = false;
    // True when this (sub-)buffer is end-of-content-delimited by its parent.
    public boolean nested = false;
    // True when the most recently read value was an end-of-content terminator
    // (tag 0x00 followed by a zero length octet).
    public boolean endOfContent = false;

    // ===== Encoder state (used when writing) =====
    // Tag to stamp on this value when it is embedded in a parent's encoding.
    public int encodeTag = 0;
    public ByteArrayOutputStream output = null;
    // Parent sink for children produced by nested constructors; lets reads on
    // the child propagate back to the parent's cursor.
    public ByteSink parent = null;
    // True when the encoded value should use a definite length.
    public boolean definiteLength = true;
    // Offset carried over from a value appended by writeEncoded; non-zero
    // forces the indefinite-length form in toEncodedValue.
    public int pendingOffset = 0;
    // Stack of start positions of constructed-value headers awaiting close.
    public Vector lengthStack = new Vector();
    // Decoded children for constructed values (decoder side).
    public Vector children = null;

    /** Decoder: parse the bytes between {@code position} and {@code limit}. */
    public ByteSink(byte[] bytes)
    {
        data = bytes;
        limit = bytes.length;
    }

    /** Decoder/encoder: parse {@code bytes}, stamping {@code tag}. */
    public ByteSink(byte[] bytes, int tag)
    {
        data = bytes;
        encodeTag = tag;
        limit = bytes.length;
    }

    /** Decoder: parse {@code bytes} inside {@code parent}'s content. */
    public ByteSink(byte[] bytes, int tag, ByteSink parent)
    {
        data = bytes;
        encodeTag = tag;
        nested = parent.indefinite;
        limit = bytes.length;
        this.parent = parent;
    }

    /** Encoder: start with an empty, growable output. */
    public ByteSink()
    {
        output = new ByteArrayOutputStream();
    }

    /**
     * Parse a dotted-decimal object identifier (e.g. "1.2.840.1.3.2.0")
     * into its numeric arcs.
     */
    public static int[] parseArcs(String oid)
    {
        int[] temp = new int[255];
        int len = 0;
        int i = 0;
        int length = oid.length();
        while (i < length)
        {
            while (i < length && !Character.isDigit(oid.charAt(i)))
                i++;
            int j = i;
            while (j < length && Character.isDigit(oid.charAt(j)))
                j++;
            if (i != j)
                temp[len++] = (int) Long.parseLong(oid.substring(i, j));
            i = j;
        }
        int[] arcs = new int[len];
        System.arraycopy(temp, 0, arcs, 0, len);
        return arcs;
    }

    /** Write a tag and its length to a stream using X.690 length encoding. */
    public static void writeHeader(ByteArrayOutputStream os, int tag, int len)
        throws IOException
    {
        os.write(tag);
        if (len < 0x80)
            os.write(len);
        else
        {
            int lenLen = 0;
            for (int i = 0; i < 4; i++)
                if (len >>> i * 8 != 0)
                    lenLen = i + 1;
            os.write(lenLen | 0x80);
            for (; lenLen > 0; lenLen--)
                os.write(len >>> lenLen * 8 - 8 & 0xff);
        }
    }

    /**
     * Check whether {@code buf} holds exactly one complete tag-length-value
     * encoding starting at its first byte, with no trailing bytes.
     */
    public static boolean isWellFormed(byte[] buf)
    {
        return checkWellFormed(buf, false);
    }

    /**
     * Like {@link #isWellFormed(byte[])} but, when {@code allowTrailing} is
     * true, the first complete value need not span the whole buffer, so
     * trailing bytes are tolerated.
     */
    public static boolean checkWellFormed(byte[] buf, boolean allowTrailing)
    {
        int[] tag = new int[1];
        int[] valOff = new int[1];
        int[] valEnd = new int[1];
        int[] elemOff = new int[1];
        int[] elemEnd = new int[1];
        if (!scanElement(buf, 0, buf.length, tag, valOff, valEnd, elemOff,
            elemEnd))
            return false;
        return allowTrailing
            ? (elemOff[0] == 0 && elemEnd[0] <= buf.length)
            : (elemOff[0] == 0 && elemEnd[0] == buf.length);
    }

    /**
     * See {@link #checkWellFormed}.
     * Parse one element starting at {@code off} within the limit {@code end}.
     * Sets tag[0], the element's total encoded span [elemOff, elemEnd) and
     * the content span [valOff, valEnd); returns false if not a complete
     * element.
     */
    public static boolean scanElement(byte buf[], int off, int end, int[] tag,
        int[] valOff, int[] valEnd, int[] elemOff, int[] elemEnd)
    {
        elemOff[0] = off;
        if (end - off < 2)
            return false;
        tag[0] = buf[off++] & 0xFF;
        int l = buf[off++] & 0xFF;
        if (tag[0] == 0 && l == 0)
        {
            // End-of-contents octets: an element with no content.
            valOff[0] = off;
            valEnd[0] = off;
            elemEnd[0] = off;
            return true;
        }
        boolean indef = false;
        int vlen;
        if ((l & 0x80) > 0)
        {
            l &= ~0x80;
            if (l > 4)
                return false;
            if (l == 0)
            {
                indef = true;
                vlen = 0;
            }
            else
            {
                vlen = 0;
                if (end - off < l)
                    return false;
                for (int i = 0; i < l; i++)
                    vlen = (vlen << 8) | (buf[off++] & 0xFF);
            }
        }
        else
            vlen = l;
        if (vlen < 0)
            return false;
        valOff[0] = off;
        if (indef)
        {
            if ((tag[0] & 0x20) == 0x20)
            {
                int[] t = new int[1];
                int[] vo = new int[1];
                int[] ve = new int[1];
                int[] eo = new int[1];
                int[] e2 = new int[1];
                while (off < end)
                {
                    if (!scanElement(buf, off, end, t, vo, ve, eo, e2))
                        return false;
                    if (t[0] == 0 && (e2[0] - eo[0]) == 2)
                    {
                        valEnd[0] = e2[0] - 2;
                        elemEnd[0] = e2[0];
                        return true;
                    }
                    off = e2[0];
                }
                return false;
            }
            for (int i = off; i < end - 1; i++)
                if ((buf[i] & ~0x20) == 0 && (buf[i + 1] & ~0x20) == 0)
                {
                    valEnd[0] = i;
                    elemEnd[0] = i + 2;
                    return true;
                }
            return false;
        }
        int contentEnd = off + vlen;
        if (contentEnd > end)
            return false;
        valEnd[0] = contentEnd;
        elemEnd[0] = contentEnd;
        return true;
    }

    /** Reset this instance to a fresh, empty encoding state. */
    public void reset()
    {
        output = new ByteArrayOutputStream();
        data = SdkStreamBase.emptyBytes;
        encodeTag = 0;
        this.parent = null;
        position = 0;
        markPosition = 0;
        markIndex = 0;
        limit = 0;
        tag = 0;
        contentLength = 0;
        lengthStack.clear();
        pendingOffset = 0;
    }

    /** Negation of {@link #isEndOfContent()}. */
    public boolean hasNext() throws CodecException
    {
        return !isEndOfContent();
    }

    /**
     * Peek at the next header without consuming it; true when a value other
     * than an end-of-content marker follows and fits in the buffer.
     */
    public boolean isEndOfContent() throws CodecException
    {
        int oldPosition = position;
        int oldlen = contentLength;
        int oldtag = tag;
        boolean found = false;
        try
        {
            if (position < limit)
            {
                readHeader();
                if (!endOfContent
                    && (nested || position + contentLength - 1 < data.length))
                    found = true;
            }
        }
        catch (CodecException e)
        {
            if (e.errorCode != 447)
                throw e;
        }
        position = oldPosition;
        contentLength = oldlen;
        tag = oldtag;
        return found;
    }

    /** Discard bytes outside the next value, keeping only its contents. */
    public void trimToContent() throws CodecException
    {
        readHeader();
        if (position + contentLength > data.length)
            throw new CodecException(447, StringTable.get(0, 13, 64));
        byte[] newData = new byte[contentLength];
        System.arraycopy(data, position, newData, 0, contentLength);
        data = newData;
        limit = contentLength;
        markIndex = 0;
        markPosition = 0;
        position = 0;
    }

    /** Read the next value's content as a new decoder carrying its tag. */
    public ByteSink readNested() throws CodecException
    {
        return new ByteSink(readBytes(), tag);
    }

    /** Skip to element {@code index}, then read it as a new decoder. */
    public ByteSink readNestedAfter(int index) throws CodecException
    {
        skip(index);
        return new ByteSink(readBytes(), tag);
    }

    /** Read the current value as a (signed) int. */
    public int readInt() throws CodecException
    {
        readHeader();
        if (contentLength > 4)
        {
            for (int i = 0; i < contentLength - 4; i++)
                if (readByte() != 0)
                    throw new CodecException(446, StringTable.get(13, 15, 111));
        }
        if (position >= limit)
            throw new CodecException(447, StringTable.get(302, 13, 33));
        int val = ((data[position] & 0xFF & 0x80) != 0) ? -1 : 0;
        for (int i = 0; i < Math.min(contentLength, 4); i++)
            val = (val << 8) | readByte();
        return val;
    }

    /** Skip to element {@code arc}, then read it as a byte array. */
    public byte[] readBytesAt(int arc) throws CodecException
    {
        skip(arc);
        return readBytes();
    }

    /** Read the current value as a byte array (resolving indefinite form). */
    public byte[] readBytes() throws CodecException
    {
        readHeader();
        if (!indefinite)
        {
            if (position + contentLength > data.length)
                throw new CodecException(447, StringTable.get(73, 13, 2));
            byte[] ret = new byte[contentLength];
            System.arraycopy(data, position, ret, 0, contentLength);
            position += contentLength;
            return ret;
        }
        if ((tag | 0x20) == 0)
            throw new CodecException(446, StringTable.get(86, 15, 12));
        position -= 2;
        readHeader();
        ByteSink codec = new ByteSink(data, tag, this);
        codec.position = position;
        if (!indefinite)
            codec.limit = position + contentLength;
        ByteAccumulator accum = new ByteAccumulator();
        while (!codec.hasNext())
            accum.add(codec.readBytes());
        if (!codec.hasNext())
            throw new CodecException(446, StringTable.get(58, 15, 122));
        if (codec.nested)
            codec.position += 2;
        if (codec.parent != null)
            codec.parent.position = codec.position;
        return accum.toByteArray();
    }

    /**
     * Read the current value as a bit string, stripping the leading
     * unused-bits octet.
     */
    public byte[] readBitString() throws CodecException
    {
        byte[] bits = readBytes();
        if (contentLength == 0 || bits[0] > 7)
            throw new CodecException(446, StringTable.get(116, 15, 17));
        if (bits.length == 1)
            return SdkStreamBase.emptyBytes;
        byte[] ret = new byte[bits.length - 1];
        System.arraycopy(bits, 1, ret, 0, ret.length);
        return ret;
    }

    /** Read the current value as a dotted-decimal object identifier. */
    public String readOid() throws CodecException
    {
        int[] arcs = readOidArcs();
        StringBuffer oid = new StringBuffer();
        int i = 0;
        for (int len = arcs.length; i < len; i++)
        {
            oid.append(arcs[i] & 0xFFFFFFFFL);
            if (i < len - 1)
                oid.append('.');
        }
        return oid.toString();
    }

    /** Read the current object identifier as its numeric arcs. */
    public int[] readOidArcs() throws CodecException
    {
        int[] temp = new int[255];
        int index = 1;
        readHeader();
        int len = contentLength;
        if (len == 0)
            return (new int[] {0});
        while (len > 0)
        {
            int j = 0;
            do
            {
                int i = readByte();
                if ((j & 0xFE000000) != 0)
                    throw new CodecException(446, StringTable.get(131, 39, 5));
                j = (j << 7) + (i & ~0x80);
                len--;
                if ((i & 0x80) == 0)
                {
                    if (index != 255)
                        temp[index++] = j;
                    else
                        throw new CodecException(446,
                            StringTable.get(170, 32, 68) + 255
                                + StringTable.get(202, 19, 77));
                    break;
                }
            } while (true);
        }

        int[] oid = new int[index];
        System.arraycopy(temp, 0, oid, 0, index);
        int x = oid[1];
        oid[0] = x / 40;
        oid[1] = x % 40;
        return oid;
    }

    /** Read and decode the next tag and length from the buffer. */
    public void readHeader() throws CodecException
    {
        tag = readByte();
        if ((tag & 0x1f) == 0x1f)
            throw new CodecException(305, StringTable.get(252, 20, 29));
        int l = readByte();
        endOfContent = ((tag & ~0x20) == 0 && (l & ~0x20) == 0);
        if (endOfContent)
            return;
        indefinite = false;
        if ((l & 0x80) > 0)
        {
            byte lenLen = (byte) (l & ~0x80);
            indefinite = (lenLen == 0);
            if (indefinite)
                return;
            if (lenLen > 4)
                throw new CodecException(446, StringTable.get(272, 15, 59));
            contentLength = 0;
            for (int i = 0; i < lenLen; i++)
                contentLength = (contentLength << 8) | readByte();
        }
        else
            contentLength = l;
        if (contentLength < 0)
            throw new CodecException(446, StringTable.get(287, 15, 99));
    }

    /** Read the next byte, advancing the cursor. */
    public int readByte() throws CodecException
    {
        if (position < limit)
            return data[position++] & 0xFF;
        throw new CodecException(447, StringTable.get(315, 13, 21));
    }

    /**
     * Move the cursor to element {@code count}, continuing from the last
     * skip() position when possible.
     */
    public void skip(int count) throws CodecException
    {
        if (count < markIndex)
        {
            markPosition = 0;
            markIndex = 0;
        }
        position = markPosition;
        for (; markIndex < count; markIndex++)
        {
            readHeader();
            position += contentLength;
        }
        markPosition = position;
    }

    /**
     * Append a pre-encoded value; a non-zero offset in it is carried over,
     * relative to this output, into pendingOffset.
     */
    public void write(ByteArrayHolder o) throws CodecException
    {
        if (o.offset > 0)
            pendingOffset = output.size() + o.offset;
        try
        {
            output.write(o.bytes);
        }
        catch (IOException e)
        {
            throw new CodecException(e);
        }
    }

    /** Append raw bytes. */
    public void write(byte[] x) throws CodecException
    {
        try
        {
            output.write(x);
        }
        catch (IOException e)
        {
            throw new CodecException(e);
        }
    }

    /** Encode an OCTET STRING. */
    public void writeOctetString(byte[] value) throws CodecException
    {
        writeTagged(value, 4);
    }

    /** Encode a signed integer. */
    public void writeInteger(int value) throws CodecException
    {
        writeIntegerWithTag(value, 2);
    }

    /** Encode an object identifier from its dotted-decimal components. */
    public void writeOid(String oidString) throws CodecException
    {
        writeOidArcs(parseArcs(oidString), 6);
    }

    /** Encode an object identifier from its dotted-decimal components. */
    public void writeOid2(String oidString) throws CodecException
    {
        writeOidArcs(parseArcs(oidString), 6);
    }

    /** Switch this sink to encode as a SEQUENCE. */
    public void useSequenceTag() throws CodecException
    {
        encodeTag = 48;
    }

    /** Encode a signed integer with an explicit tag. */
    public void writeIntegerWithTag(int value, int tag) throws CodecException
    {
        int mask = 0xFF800000;
        int vlen = 4;
        int temp;
        for (; ((temp = value & mask) == 0 || temp == mask) && vlen > 1;
            vlen--)
            value <<= 8;

        int mask1 = 0xff000000;
        try
        {
            writeHeader(output, tag, vlen);
        }
        catch (IOException e)
        {
            throw new CodecException(e);
        }
        for (; vlen > 0; vlen--)
        {
            output.write((byte) ((value & mask1) >>> 24));
            value <<= 8;
        }

    }

    /** Encode bytes with an explicit tag. */
    public void writeTagged(byte[] bytes, int tag) throws CodecException
    {
        if (bytes == null)
            throw new CodecException(445, StringTable.get(328, 15, 40));
        try
        {
            writeHeader(output, tag, bytes.length);
            output.write(bytes);
        }
        catch (IOException e)
        {
            throw new CodecException(e);
        }
    }

    /** Encode a big integer, inserting a leading zero octet when needed. */
    public void writeBigInteger(byte[] bytes) throws CodecException
    {
        writeIntegerBytes(bytes, 2);
    }

    /**
     * Encode an integer from its raw bytes, inserting a leading zero octet
     * when the high bit is set.
     */
    public void writeIntegerBytes(byte[] bytes, int tag) throws CodecException
    {
        if (bytes == null)
            throw new CodecException(445, StringTable.get(343, 15, 104));
        boolean isPadded = false;
        if (bytes.length > 0 && (bytes[0] & 0xFF) >= 0x80)
            isPadded = true;
        try
        {
            writeHeader(output, tag, bytes.length + (isPadded ? 1 : 0));
            if (isPadded)
                output.write(0);
            output.write(bytes);
        }
        catch (IOException e)
        {
            throw new CodecException(e);
        }
    }

    /** Encode bytes with a leading zero octet prepended. */
    public void writePositiveInteger(byte[] bytes, int tag)
        throws CodecException
    {
        if (bytes == null || bytes.length == 0)
            throw new CodecException(445, StringTable.get(358, 15, 119));
        byte[] ret = new byte[bytes.length + 1];
        ret[0] = 0;
        System.arraycopy(bytes, 0, ret, 1, bytes.length);
        writeTagged(ret, tag);
    }

    /** Encode a bit string (first byte is the unused-bit count). */
    public void writeBitString(byte[] bytes, int tag) throws CodecException
    {
        if (bytes == null || bytes.length == 0 || bytes[0] > 7)
            throw new CodecException(445, StringTable.get(373, 15, 91));
        writeTagged(bytes, tag);
    }

    /** Append the encoded form of another sink. */
    public void writeCodec(ByteSink codec) throws CodecException
    {
        try
        {
            if (codec.encodeTag != 0)
                writeHeader(output, codec.encodeTag, codec.output.size());
            output.write(codec.output.toByteArray());
        }
        catch (IOException e)
        {
            throw new CodecException(e);
        }
    }

    /** The encoded form of this sink. */
    public byte[] getEncoded()
    {
        return toEncodedValue().bytes;
    }

    /**
     * Package the encoded output as a ByteArrayHolder, applying the stamped
     * tag; the indefinite-length form is used when pendingOffset is set or
     * definiteLength is false.
     */
    public ByteArrayHolder toEncodedValue() throws CodecException
    {
        ByteArrayHolder result = new ByteArrayHolder();
        if (encodeTag == 0)
        {
            result.bytes = output.toByteArray();
            result.offset = pendingOffset;
        }
        else
        {
            ByteArrayOutputStream contentStream = new ByteArrayOutputStream();
            try
            {
                if (pendingOffset > 0 || !definiteLength)
                {
                    contentStream.write(encodeTag);
                    contentStream.write(0x80);
                    // Account for the tag and length octets written above.
                    result.offset = pendingOffset + 2;
                }
                else
                    writeHeader(contentStream, encodeTag, output.size());
                contentStream.write(output.toByteArray());
                if (result.offset != 0)
                    contentStream.write(new byte[2]);
                result.bytes = contentStream.toByteArray();
            }
            catch (IOException e)
            {
                throw new CodecException(e);
            }
        }
        return result;
    }

    /**
     * Check that the bytes between position and limit form one element and,
     * if it is constructed, record its direct members as children.
     */
    public void parseChildren()
    {
        int[] eTag = new int[1];
        int[] eValOff = new int[1];
        int[] eValEnd = new int[1];
        int[] eElemOff = new int[1];
        int[] eElemEnd = new int[1];
        if (!scanElementHere(position, limit, eTag, eValOff, eValEnd,
            eElemOff, eElemEnd))
            throw new CodecException(446, StringTable.get(424, 13, 70));

        if (eElemEnd[0] != limit)
            throw new CodecException(446, StringTable.get(437, 14, 66));
        tag = eTag[0];
        if ((tag & 0x20) != 0x20)
            return;
        children = new Vector();
        int p = eValOff[0];
        int le = eValEnd[0];
        while (p < le)
        {
            if (!scanElementHere(p, le, eTag, eValOff, eValEnd, eElemOff,
                eElemEnd))
                throw new CodecException(446, StringTable.get(451, 13, 19));
            ByteSink codec = new ByteSink(HeaderEncoder.copyRange(data,
                eElemOff[0], eElemEnd[0] - eElemOff[0]));
            codec.tag = eTag[0];
            children.add(codec);
            p = eElemEnd[0];
        }
    }

    /** Parse this value's children, then recursively parse each child. */
    public void parseAll()
    {
        parseChildren();
        for (int i = 0; i < getChildCount(); i++)
            getChild(i).parseAll();
    }

    /** Number of children produced by parseChildren(). */
    public int getChildCount()
    {
        return children == null ? 0 : children.size();
    }

    /** The child at {@code index}. */
    public ByteSink getChild(int index)
    {
        return (ByteSink) children.get(index);
    }

    /** The first child whose tag is {@code tag}, or null if absent. */
    public ByteSink findChild(int tag)
    {
        for (int i = 0; i < getChildCount(); i++)
            if (getChild(i).tag == tag)
                return getChild(i);
        return null;
    }

    /**
     * Open a constructed value with the given tag; its length is settled
     * when the value is closed.
     */
    public void startIndefinite(int tag)
    {
        int spos = output.size();
        lengthStack.add(Integer.valueOf(spos));
        try
        {
            output.write(new byte[] {(byte) tag, (byte) 0x80});
        }
        catch (Exception e)
        {
            throw new CodecException(e);
        }
    }

    /** Close the current constructed value, back-patching its length. */
    public void endSequence()
    {
        endConstructed(false);
    }

    /**
     * Close the current constructed value. When {@code keepIndefinite} a
     * two-octet end-of-contents is emitted; otherwise the content length is
     * back-patched into the length octets.
     */
    public void endConstructed(boolean keepIndefinite)
    {
        if (lengthStack.size() <= 0)
            throw new CodecException(445, StringTable.get(494, 19, 40));
        int spos = ((Integer) lengthStack.lastElement()).intValue();
        lengthStack.removeElementAt(lengthStack.size() - 1);
        if (keepIndefinite)
            try
            {
                output.write(new byte[] {0, 0});
            }
            catch (Exception e)
            {
                throw new CodecException(e);
            }
        else
        {
            // length octets go at spos+1
            int len = output.size() - (spos + 2);
            byte[] buf = output.toByteArray();
            byte[] newbuf;
            if (len < 0x80)
            {
                buf[spos + 1] = (byte) len;
                newbuf = buf;
            }
            else
            {
                byte[] lb = new byte[4];
                int vlen = 0;
                while (len > 0)
                {
                    lb[3 - vlen] = (byte) (len & 0xFF);
                    len = len >> 8;
                    vlen++;
                }
                buf[spos + 1] = (byte) (vlen | 0x80);
                // insert vlen octets after start of spos+2
                newbuf = new byte[buf.length + vlen];
                System.arraycopy(buf, 0, newbuf, 0, spos + 2);
                System.arraycopy(lb, 4 - vlen, newbuf, spos + 2, vlen);
                System.arraycopy(buf, spos + 2, newbuf, spos + 2 + vlen,
                    buf.length - spos - 2);
            }
            output.reset();
            try
            {
                output.write(newbuf);
            }
            catch (Exception e)
            {
                throw new CodecException(e);
            }
        }
    }

    /** Open a SEQUENCE. */
    public void startSequence()
    {
        startIndefinite(48);
    }

    /** Close the current constructed value, back-patching its length. */
    public void endDefinite()
    {
        endConstructed(false);
    }

    /**
     * Write an object identifier from its numeric arcs at the given tag
     * (joins the first two arcs into one byte and base-128 encodes the rest).
     */
    public final void writeOidArcs(int[] arcs, int tag) throws CodecException
    {
        int len = arcs.length;
        ByteArrayOutputStream temp = new ByteArrayOutputStream();
        int i = 0;
        if (len < 2)
        {
            temp.write(0);
            i = 1;
        }
        else
        {
            temp.write(arcs[0] * 40 + arcs[1]);
            i = 2;
        }
        while (i < len)
        {
            int x = arcs[i++];
            if (x < 0 || x >= 127)
            {
                int mask0 = 127;
                int shift = 0;
                int mask1 = 127;
                int bits = 0;
                while (mask1 != 0)
                {
                    if ((x & mask1) != 0)
                    {
                        shift = bits;
                        mask0 = mask1;
                    }
                    mask1 = mask1 << 7;
                    bits += 7;
                }
                for (; mask0 != 127; shift -= 7)
                {
                    if (mask0 == 0x1E00000)
                        mask0 = 0xFE00000;
                    temp.write(((x & mask0) >>> shift) | 0x80);
                    mask0 = mask0 >>> 7;
                }
                temp.write(x & mask0);
            }
            else
                temp.write(x);
        }
        byte[] buf = temp.toByteArray();
        try
        {
            writeHeader(output, tag, buf.length);
            output.write(buf);
        }
        catch (IOException e)
        {
            throw new CodecException(e);
        }
    }

    /**
     * Parse one tag/length element starting at absolute position {@code off}
     * within the current buffer, limited to {@code end}. Like scanElement but
     * reading directly from {@code data}, and throwing on malformed lengths.
     */
    public final boolean scanElementHere(int off, int end, int[] tag,
        int[] valOff, int[] valEnd, int[] elemOff, int[] elemEnd)
    {
        elemOff[0] = off;
        tag[0] = data[off++] & 0xFF;
        int l = data[off++] & 0xFF;
        if (tag[0] == 0 && l == 0)
        {
            // End-of-contents octets: an element with no content.
            valOff[0] = off;
            valEnd[0] = off;
            elemEnd[0] = off;
            return true;
        }
        boolean indef = false;
        int vlen;
        if ((l & 0x80) > 0)
        {
            l &= ~0x80;
            if (l > 4)
                throw new CodecException(446, StringTable.get(464, 15, 7));
            if (l == 0)
            {
                indef = true;
                vlen = 0;
            }
            else
            {
                vlen = 0;
                for (int i = 0; i < l; i++)
                    vlen = (vlen << 8) | (data[off++] & 0xFF);
            }
        }
        else
            vlen = l;
        if (vlen < 0)
            throw new CodecException(446, StringTable.get(479, 15, 9));
        valOff[0] = off;
        if (indef)
        {
            if ((tag[0] & 0x20) == 0x20)
            {
                int[] t = new int[1];
                int[] vo = new int[1];
                int[] ve = new int[1];
                int[] eo = new int[1];
                int[] e = new int[1];
                while (off < end)
                {
                    if (scanElementHere(off, end, t, vo, ve, eo, e))
                    {
                        if (t[0] == 0 && (e[0] - eo[0]) == 2)
                        {
                            valEnd[0] = e[0] - 2;
                            elemEnd[0] = e[0];
                            return true;
                        }
                    }
                    else
                        return false;
                    off = e[0];
                }
            }
            else
            {
                for (int i = off; i < end - 1; i++)
                {
                    if ((data[i] & ~0x20) == 0 &&
                        (data[i + 1] & ~0x20) == 0)
                    {
                        valEnd[0] = i;
                        elemEnd[0] = i + 2;
                        return true;
                    }
                }
            }
            return false;
        }
        int contentEnd = off + vlen;
        if (contentEnd > end)
            return false;
        valEnd[0] = contentEnd;
        elemEnd[0] = contentEnd;
        return true;
    }

}
