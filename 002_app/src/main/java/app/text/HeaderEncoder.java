package app.text;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.UUID;
import java.util.Vector;

/**
 * Static helpers for encoding, armoring, charset conversion, splitting and
 * byte handling.
 */
public class HeaderEncoder extends LineEndings {
	/* Charset names and labels */
	public static final String secondaryCharset = StringTable.resolveName(0, 4, 108);
	public static final String labelBegin = StringTable.resolveName(4, 8, 98);
	public static final String primaryCharset = StringTable.resolveName(12, 10, 99);
	public static final String labelEnd = StringTable.resolveName(22, 11, 27);
	public static final String armorKeyword;

	static {
		StringTable.resolveName(33, 4, 125);
		StringTable.resolveName(37, 8, 121);
		// armorKeyword is final, so this block must assign it exactly once.
		armorKeyword = StringTable.resolveName(45, 8, 72);
		getPrimaryBytes(StringTable.resolveName(53, 27, 40));
		getPrimaryBytes(StringTable.resolveName(80, 25, 109));
		String[] labels = {StringTable.resolveName(105, 11, 22), StringTable.resolveName(116, 5, 48), StringTable.resolveName(121, 9, 111), StringTable.resolveName(130, 6, 16)};
	}

    /** Returns the input string or an empty string if it is null. */
    public static String nullToEmptyString(String value) {
        return value == null ? "" : value;
    }

    /** Returns the input byte array or an empty array if it is null. */
    public static byte[] nullToEmptyArray(byte[] value) {
        return value == null ? EMPTY_BYTES : value;
    }

    /** Returns a defensive copy of the given bytes. */
    public static byte[] copyBytes(byte[] source) {
        // Null yields EMPTY_BYTES itself, not a fresh array.
        if (source == null) return EMPTY_BYTES;
        byte[] result = new byte[source.length];
        System.arraycopy(source, 0, result, 0, source.length);
        return result;
    }

    /** Returns a clamped defensive copy of a byte range. */
    public static byte[] copyRange(byte[] source, int offset, int length) {
        if (source == null) return EMPTY_BYTES;
        // Offset and length are clamped to the array. Example: for 10 bytes, offset 8 and length 5
        // copy 2 bytes, and offset -3 is read as 0.
        if (offset < 0) offset = 0;
        else if (offset > source.length) offset = source.length;
        if (length < 0) length = 0;
        if (offset + length > source.length) length = source.length - offset;
        byte[] result = new byte[length];
        System.arraycopy(source, offset, result, 0, length);
        return result;
    }

    
    public static byte[] encodeBytes(byte[] input)
	{
		// Will run for length of input array
		return encodeWithModeRange(1, input, 0, input.length);
	}

	public static byte[] encodeString(String text)
	{
		byte[] out = getPrimaryBytes(text);
		return encodeWithMode(1, out);
	}

	/**
	 * Encodes the whole array, wrapping the output at 76 characters
     *
	 * @param data
	 * @param crlf
	 * @return encoded data
	 */
	public static byte[] encodeBase64Bytes(byte[] data, boolean crlf)
	{
		return encodeBase64Range(data, 0, data.length, crlf);
	}

	public static String encodeBase64String(byte[] data)
	{
		return toStringDefault(encodeBase64Range(data, 0, data.length, true));
	}

	public static byte[] encodeBase64Range(byte[] data, int off, int len, boolean crlf)
	{
		MailCodec mc = new MailCodec(null, new Object());
		mc.useCrLf = crlf;
		mc.upperCaseHex = false;
		mc.setSource(data, off, len);
		mc.operation = 1;
		mc.lineLength = 76;
		try {
			mc.run(2);
		}
		catch (CodecException e) {
			// A codec failure comes back as an empty array, the same as for empty input.
			return EMPTY_BYTES;
		}
		return mc.resultBytes;
	}
	

	public static byte[] stringToBytes(String text)
	{
		return encodeWithMode(14, text.getBytes());
	}

	public static byte[] encodeWithMode(int op, byte[] input)
	{
		return encodeWithModeRange(op, input, 0, input.length);
	}

	public static byte[] encodeWithModeRange(int op, byte[] source, int offset, int length)
	{
		MailCodec m = new MailCodec(null, new Object());
		m.progressEnabled = false;
		// Input goes in on the result side and run(1) leaves output in sourceBytes, the reverse of
		// the run(2) helpers.
		m.setResult(source, offset, length);
		m.operation = op;
		try {
			m.run(1);
		}
		catch (CodecException e) {
			return EMPTY_BYTES;
		}
		return m.sourceBytes;
	}

	public static String encodeStringWithMode(int mode, String data)
	{
		return toStringDefault(encodeBytesWithMode(mode, data.getBytes()));
	}

	public static String encodeStringWithModeNoBreaks(int mode, String data)
	{
		String out = toStringDefault(encodeBytesWithMode(mode, data.getBytes()));
		// Every CRLF pair is removed, so wrapped lines join into one.
		out = out.replaceAll("\r\n", "");
		return out;
	}

	public static byte[] encodeBytesWithMode(int mode, byte[] source)
	{
		return encodeBytesWithModeFlag(mode, source, 0, source.length, false);
	}

	/*
	 * Encode a range with the given mode; upp sets upper case hex output
	 */
	public static byte[] encodeBytesWithModeFlag(int mode, byte[] source, int off, int len, boolean upp)
	{
		MailCodec mc = new MailCodec(null, new Object());
		mc.useBase64 = false;
		mc.upperCaseHex = upp;
		mc.setSource(source, off, len);
		mc.operation = mode;
		try {
			mc.run(2);
		}
		catch (CodecException e) {
			return EMPTY_BYTES;
		}
		return mc.resultBytes;
	}
	
	/**
	 * Run the given codec on the data converted with the given charset
	 * 
	 * @param codec
	 * @param data
	 * @param qp
	 * @param charset
	 * @return the encoded text
	 */
	public static String encodeWithCodecAndCharset(MailCodec codec, String data, boolean qp, String charset)
	{
		// '/' is marked safe only when qp is false, and '=' only when qp is true.
		codec.setSafeChar('/', !qp);
		codec.setSafeChar('=', qp);
		// An unknown charset raises CodecException to the caller, because nothing here catches it.
		byte[] source = getBytesWithCharset(data, charset);
		source = nullToEmptyArray(source);
		codec.setSource(source, 0, source.length);
		codec.run(2);
		return toStringDefault(codec.resultBytes);
	}

	public static int readIntOrdered(byte[] source, int offset, int len, boolean reversed)
	{
		int out = 0;
		int end = len;
		// Reversed reads the first byte as lowest. Example: 01 02 gives 0x0201 reversed and 0x0102
		// otherwise. Only 1 to 4 bytes fit the int result.
		if (reversed) {
			for (int i = 0; i < end; i++) {
				out |= ((source[offset++] & 0xff) << (i * 8));
			}
		} else {
			while (len-- > 0) {
				int curbyte = source[offset++] & 0xff;
				out = (out << 8) | curbyte;
			}
		}
		return out;
	}
	
	/**
	 * Read len bytes BIG ENDIAN into an integer
	 * 
	 * @param src
	 *            byte array to read from
	 * @param srcOffset
	 *            offset in src
	 * @param len
	 *            length to read
	 * @return the read value
	 */
	public static int readIntBigEndian(byte[] src, int srcOffset, int len)
	{
		return readIntOrdered(src, srcOffset, len, false);
	}

	public static int parseIntOrThrow(String string)
			throws CodecException
	{
		try {
			// Whitespace is trimmed first, and any failure, null included, becomes CodecException
			// 202.
			return Integer.parseInt(string.trim());
		}
		catch (Exception e) {
			throw new CodecException(202, StringTable.resolveName(455, 23, 66) + CodecException.messageOf(e));
		}
	}

	/**
	 * Convert an integer to the fewest bytes that hold it, least significant
	 * byte first
	 * 
	 * @param n
	 *            integer to represent
	 * @return a 1 to 4 byte representation of the integer
	 */
	public static byte[] minimalBigEndianBytes(int n)
	{
		// Example: 0x00012345 keeps 3 bytes, written 45 23 01. Zero gives one zero byte, and a
		// negative value always gives 4 bytes.
		int count = 4;
		int mask = 0xFF000000;

		// Drop high bytes that are zero, keeping at least one byte
		while (count > 1 && (n & mask) == 0) {
			count--;
			mask >>>= 8;
		}

		byte[] out = new byte[count];
		for (int i = 0; i < count; n >>>= 8, i++) {
			out[i] = (byte) (n);
		}
		return out;
	}

	/**
	 * Store the low bytes of an integer BIG ENDIAN
	 * 
	 * @param val
	 *            Integer to store
	 * @param byteCount
	 *            Number of bytes to make, at most 4
	 * @return the bytes
	 */
	public static byte[] intToBytes(int val, int byteCount)
	{
		int maxIndex = byteCount;

		// More than 4 bytes is clamped to 4. Example: 0x1234 with count 3 gives 00 12 34.
		if (maxIndex > 4) {
			maxIndex = 4;
		}
		byte[] out = new byte[maxIndex];
		int i = 0;

		while (i < maxIndex) {
			out[maxIndex - i++ - 1] = (byte) (val & 0xFF);
			val >>= 8;
		}
		return out;
	}

	public static String toHexByte(int b)
			throws CodecException
	{
		// In java bytes are signed, and therefore need to be anded
		try {
			// The mask keeps negative bytes to two digits. Example: -1 gives FF and 10 gives 0A.
			String out = Integer.toHexString((b & 0xFF)).toUpperCase();
			final int len = out.length();
			// If too long, only take the first two digits
			if (len > 2) {
				out = out.substring(0, 2);
			}
			// If too short, prepend a zero
			else if (len < 2) {
				out = "0" + out;
			}
			return out;
		}
		catch (Exception e) {
			throw new CodecException(202, StringTable.resolveName(478, 17, 32));
		}
	}

	/**
	 * Dump a number of bytes into string
	 * 
	 * @param bytes
	 *            Array of bytes
	 * @return Hex formatted bytes, separated by one space each
	 */
	public static String toHexString(byte[] bytes)
			throws CodecException
	{
		if (bytes == null) {
			return "";
		}
		StringBuffer out = new StringBuffer();
		// Example: {1, -2} gives "01 FE"; null gives an empty string.
		for (int i = 0; i < bytes.length; i++) {
			out.append(toHexByte(bytes[i]));
			// Space between
			if (i < (bytes.length - 1)) out.append(' ');
		}
		return out.toString();
	}
			

	public static byte[] armorDefault(byte[] plain)
	{
		return armorWithLabel(plain, StringTable.resolveName(506, 11, 52));
	}

	public static byte[] armorWithLabel(byte[] plain, String label)
	{
		// Empty input gets no header or footer at all.
		if (plain == null || plain.length == 0) return EMPTY_BYTES;
		
		String dash = "";
		final String sp = "", enter = "\r\n";
		int dashes = 5;
		for (int i = 0; i < dashes; i++) {
			dash += '-';
		}
		byte[] header = getPrimaryBytes(MessageBuilder.newBuilderWith(dash, sp)
				.append(StringTable.resolveName(517, 6, 58))
				.append(label.toUpperCase())
				.append(sp)
				.append(dash)
				.append(enter)
				.toString());
		byte[] footer = getPrimaryBytes(MessageBuilder.newBuilderWith(dash, sp)
				.append(StringTable.resolveName(523, 4, 113))
				.append(label.toUpperCase())
				.append(sp)
				.append(dash)
				.append(enter)
				.toString());		
		// Check if we have anything besides ascii
		if (containsHighByte(plain)) {
			// Input with a high byte in its first 5000 bytes is re-encoded with mode 1 at 72
			// characters per line before wrapping.
			MailCodec mc = new MailCodec(null, new Object());
			mc.setSource(plain, 0, plain.length);
			mc.operation = 1;
			mc.lineLength = 72;
			mc.run(2);
			plain = mc.resultBytes;
		}
		// Add a line break before the footer unless the body already ends with one
		boolean endsWithLineBreak = false;
		// The footer must start on its own line; a body already ending in CRLF gets no extra
		// break.
		if (plain.length >= CRLF_BYTES.length) {
			endsWithLineBreak = true;
			for (int i = 1; i <= CRLF_BYTES.length; i++) {
				if (plain[plain.length - i] != CRLF_BYTES[CRLF_BYTES.length - i]) {
					endsWithLineBreak = false;
					break;
				}
			}
		}
		byte[] lineEnd = endsWithLineBreak ? EMPTY_BYTES : CRLF_BYTES;
		final ByteAccumulator buffer = new ByteAccumulator().append(header);
		return buffer.append(getBytesWithCharset("", buffer.charset)).append(plain).append(lineEnd).append(footer).build();
	}
	
	/**
	 * Returns true if any of the first 5000 bytes has its high bit set
	 * 
	 * @param data
	 * @return true if a high byte was found
	 */
	public static boolean containsHighByte(byte[] data)
	{
		// Only the first 5000 bytes are checked, so a high byte after that is not seen. A negative
		// Java byte has bit 7 set.
		int len =Math.min(5000, data.length);
		for (int i = 0; i < len; i++) {
			if (data[i] <0 ){
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true if every byte is whitespace or lies between '+' and 'z'
	 * 
	 * @param data
	 * @return true if all bytes are printable
	 */
	public static boolean isPrintableAscii(final byte[] data)
	{
		for (int i = 0; i < data.length; i++) {
			int c = data[i] & 0xFF;
			// Allowed are '+' through 'z' plus space, tab, CR and LF, so '!' or '{' fail. An empty
			// array passes.
			if ((c < '+' && c != ' ' && c != '\r' && c != '\n' && c != '\t') || c > 'z') {
				return false;
			}
		}
		return true;
	}

	/**
	 * Extract the block between the begin and end markers for the given label.
	 * If no begin marker is found, the data is tried as a file name to read from.
	 * 
	 * @param data
	 * @param labelHint
	 *            The label of the block
	 * @return Data taken from the block
	 */
	public static byte[] dearmorWithLabel(byte[] data, String labelHint)
	{
		if (data == null || data.length == 0) return EMPTY_BYTES;
		final byte[] begin = getPrimaryBytes(StringTable.resolveName(527, 11, 122) + labelHint.toUpperCase() + StringTable.resolveName(538, 5, 51)), end = getPrimaryBytes(StringTable.resolveName(543, 9, 12) + labelHint.toUpperCase() + StringTable.resolveName(552, 5, 25));
		int startIndex, endIndex;
		ByteAccumulator b = new ByteAccumulator();
		b.setContent(data);
		int begIndex = ByteAccumulator.indexOfBytes(b.buffer, begin, 0, b.size);
		// Without a begin marker, the data is taken as a file path, and that file's content is
		// searched instead.
		if (begIndex == -1) {
			// Try to load as file
			File in = new File(toStringDefault(data));
			if (in.exists()) {
				try {
					InputStream br = new BufferedInputStream(new FileInputStream(in));
					data = new byte[(int) in.length()];
					int ccount = 0;
					// Read until we have no more input
					while (true) {
						// The loop ends on -1 at end of stream, or on 0 once the array is full and
						// the requested length is 0.
						final int read = br.read(data, ccount, data.length - ccount);
						if (read > 0) {
							ccount += read;
						} else
							break;
					}
					br.close();
					b.setContent(data);
				}
				catch (IOException e) {
					return EMPTY_BYTES;
				}
			}
			// Try to find start
			startIndex = ByteAccumulator.indexOfBytes(b.buffer, begin, 0, b.size);
		} else {
			startIndex = begIndex;
		}
		if (startIndex >= 0) {
			startIndex += begin.length;
		} else if (startIndex < 0) {
			// If no begin marker is found, the block starts at offset 0.
			startIndex = 0;
		}
		// Try to find end of block
		endIndex = ByteAccumulator.indexOfBytes(b.buffer, end, startIndex, b.size);
		// Tolerate missing footer
		if (!(endIndex >= startIndex)) endIndex = data.length;
		// Copy range out of data
		byte[] filteredImport = copyRange(data, startIndex, endIndex-startIndex);
		// A block with high bytes is returned as is; otherwise it is run through mode 1.
		if (containsHighByte(filteredImport)) {
			return filteredImport;
		}
		else {
			filteredImport = encodeWithModeRange(1, filteredImport, 0, filteredImport.length);
			return filteredImport;
		}
	}

	public static boolean compareEncodedBytes(byte[] left, byte[] right)
	{
		// decode armored bytes
		left = dearmorWithLabel (left, StringTable.resolveName(495, 11, 17));
		right = dearmorWithLabel (right, StringTable.resolveName(495, 11, 17));
		return ByteAccumulator.sameBytes(left, right);
	}
	
	/**
	 * @return True if both arrays are null, or both have the same length and content
	 */
	public static boolean bytesEqual(byte[] left, byte[] right)
	{
		if (left == null && right == null) {
			return true;
		}
		// A null array equals only another null, never an empty array.
		if (left != null && right != null && left.length == right.length) {
			for (int i = 0; i < left.length; i++) {
				if (left[i] != right[i]) {
					return false;
				}
			}
			return true;
		}
		return false;
	}
    
	/**
	 * Split a string at any of the given separator characters
	 * 
	 * @param in
	 *            String to split
	 * @param defaultSep
	 *            Characters to split on
	 * @param trim
	 *            Trim whitespace from the elements
	 * @param keepEmpty
	 *            When true, empty elements are kept too
	 * @return A string array of the split string
	 */
	public static String[] splitStringWithFlags(String in, String defaultSep, boolean trim, boolean keepEmpty)
	{
		// Null or empty input gives an empty array, even with keepEmpty.
		if (in == null || in.length() == 0) {
			return new String[0];
		}
		char[] ex = in.toCharArray();
		char[] ch = defaultSep.toCharArray();
		Vector out = new Vector();
		int start = 0;
		// Loop through all characters
		for (int pos = 0; pos < ex.length; pos++) {
			// Loop through all separator characters
			for (int idx = 0; idx < ch.length; idx++) {
				// Is this end of elem
				if (ex[pos] == ch[idx]) {
					int end;
					// Trim possible WS if wanted
					if (trim) {
						while (start < pos) {
							if (Character.isWhitespace(ex[start])) {
								start++;
							} else
								break;
						}
						// Move back until we hit content
						end = pos;
						while (start < end) {
							if (Character.isWhitespace(ex[end - 1])) {
								end--;
							} else
								break;
						}
					} else {
						end = pos;
					}
					// Example: "a,,b" split on "," gives [a, b], or [a, "", b] with keepEmpty.
					if (start != end || keepEmpty) {
						out.add(in.substring(start, end));
					}
					start = pos + 1;
					break;
				}
			}
		}

		// A trailing separator leaves start at the string length, so no trailing empty element is
		// added, even with keepEmpty.
		if (start < in.length()) {
			String elem = in.substring(start);
			if (trim) {
				elem = elem.trim();
			}
			if (elem.length() > 0 || keepEmpty) {
				out.add(elem);
			}
		}
		return ((String[]) out.toArray(new String[0]));
	}
	
	public static String[] splitTrimmed(String in, String defaultSep, boolean trim)
	{
		return splitStringWithFlags(in, defaultSep, trim, false);
	}
	
	/**
	 * Split string on any of the separator characters
	 * @param in
	 * @param defaultSep
	 * @return the non-empty elements
	 */
	public static String[] splitString(String in, String defaultSep)
	{
		return splitTrimmed(in, defaultSep, false);
	}

	public static String decodeWithCharset(byte[] source, int offset, int len, String charset)
	{
		// Zero length returns early, before any charset lookup.
		if (len == 0) return "";
		if (charset != null && charset.length() > 0) {
			try{
				return new String(source, offset, len, charset);
			}
			catch(Exception e){
				// fall back to the primary charset
			}
		}
		// An empty, null or unsupported charset falls back to the primary charset.
		return toCharsetString(source, offset, len);		
	}
	
	public static String decodeString(byte[] result, String name)
	{
		return decodeWithCharset(result, 0, result.length, name);
	}
	
	// Convert an array of bytes to strings
	public static String toStringDefault(final byte[] bytes)
	{
		// Uses the platform default charset.
		return new String(bytes);
	}
	

	/**
	 * @return a string of len bytes from bytes, starting at aOff
	 */
	public static String toStringRange(byte[] bytes, int aOff, int len)
	{
		return new String(bytes, aOff, len);
	}

	/**
	 * @return the bytes decoded with the primary charset
	 */
	public static String toPrimaryString(byte[] aTarget)
	{
		try {
			return new String(aTarget, primaryCharset);
		}
		catch (UnsupportedEncodingException e) {
			return new String(aTarget);
		}
	}
	
	public static String toCharsetString(byte[] aTarget, int offset, int len)
	{
		try {
			return new String(aTarget, offset, len, primaryCharset);
		}
		catch (UnsupportedEncodingException e) {
			return new String(aTarget, offset, len);
		}
	}
	
	public static String trimNullTerminated(byte[] o)
	{
		if (o == null || o.length <= 0) {
			return toStringWithCharset(o, 0, o.length);
		}
		// Truncate trailing null byte
		else if (o[o.length - 1] == 0) {
			return toStringWithCharset(o, 0, o.length - 1);
		}
		return toStringWithCharset(o, 0, o.length);
	}
	
	public static String trimNullTerminatedLength(byte[] o, int len)
	{
		if (o == null || len <= 0) {
			return toStringWithCharset(o, 0, len);
		}
		// Truncate trailing null byte
		else if (o[len - 1] == 0) {
			return toStringWithCharset(o, 0, len - 1);
		} else
			return toStringWithCharset(o, 0, len);
	}
	
	public static String toStringWithCharset(byte[] aTarget, int offset, int len)
	{
		try {
			return new String(aTarget, offset, len, secondaryCharset);
		}
		catch (UnsupportedEncodingException e) {
			return new String(aTarget, offset, len);
		}
	}

	public static String toUtf8String(byte[] data)
	{
		return toStringWithCharset(data, 0, data.length);
	}

	public static byte[] getBytesAscii(String text)
	{
		return getPrimaryBytes(text);
	}
	
	public static byte[] getBytesWithCharset(String text, String charset)
			throws CodecException
	{
		try {
			if (charset == null || charset.length() == 0) {
				return text.getBytes();
			} else {
				return text.getBytes(charset);
			}
		}
		catch (Exception e) {
			throw new CodecException(e);
		}
	}

	public static byte[] getBytesDefault(String text)
	{
		return text.getBytes();
	}

	public static byte[] getPrimaryBytes(String text)
	{
		try {
			return text.getBytes(primaryCharset);
		}
		catch (UnsupportedEncodingException e) {
			return text.getBytes();
		}
	}
	
	public static byte[] getUtf8Bytes(String text)
	{
		try {
			return text.getBytes(secondaryCharset);
		}
		catch (UnsupportedEncodingException e) {
			return text.getBytes();
		}
	}

	public static String toHexIntString(int i)
	{
		return Integer.toHexString(i);
	}

	public static long parseHexInt(String b)
	{
		// This is parsed as an int before widening, so values above 7fffffff throw
		// NumberFormatException; parseHexLong accepts them.
		return Integer.parseInt(b, 16);
	}

	public static long parseHexLong(String b)
	{
		return Long.parseLong(b, 16);
	}
		
	/**
	 * @param sb StringBuilder to operate on
	 * @param from index (inclusive)
	 * @param to index (exclusive)
	 * @return a new string for that range
	 */
	public static String substringBuilder(StringBuilder sb, int from, int to)
	{
		return sb.substring(from, to);
	}
	
	/**
	 * @param sub String to split
 	 * @param from index (inclusive) until end of string
	 * @return a new string for that range
	 */
	public static String substringFrom(String sub, int from)
	{
		return sub.substring(from);
	}
	
	/**
	 * @param sub String to split
	 * @param from index (inclusive)
	 * @param to index (exclusive)
	 * @return a new string for that range
	 */
	public static String substringRange(String sub, int from, int to)
	{
		return sub.substring(from, to);
	}
	

	/**
	 * Compares two strings ignoring case
	 * @param left
	 * @param right
	 * @return true if equal ignoring case
	 */
	public static boolean equalsIgnoreCase(String left, String right)
	{
		return left.equalsIgnoreCase(right);
	}
	
	/**
	 * Encode with mode 8
	 * @param blen
	 * @return the encoded array as a string
	 */
	public static String encodeHex(byte[] blen)
	{
		final byte[] encodeBytesWithMode = encodeBytesWithModeFlag(8, blen, 0, blen.length, false);
		final String toPrimaryString = HeaderEncoder.toPrimaryString(encodeBytesWithMode);
		return toPrimaryString;
	}
	
	/**
	 * Decode a string encoded with mode 8
	 * @param hex
	 * @return decoded bytes
	 */
	public static byte[] decodeHex(String hex)
	{
		// Uses the run(1) path with mode 8, while encodeHex uses the run(2) path with the same
		// mode.
		return encodeWithMode(8, HeaderEncoder.getPrimaryBytes(hex));
	}
	
	/*
	 * Encode the low len bytes of a long with mode 8
	 */
	public static String encodeLongHex(long seed, int len)
	{
		final byte[] bytes = longToBytes(seed, len);
		return toStringDefault(encodeBytesWithModeFlag(8, bytes, 0, bytes.length, false));
	}

	/*
	 * Hex encode the low len bytes of a long
	 */
	public static String encodeLongWithFlag(long seed, int len, boolean crypted)
	{
		final byte[] bytes = longToBytes(seed, len);
		return toStringDefault(MailCodec.hexEncodeAll(bytes, crypted));
	}
	
	/**
	 * Read up to 8 bytes BIG ENDIAN into a long
	 * 
	 * @param src source array to read from
	 * @param off offset to start reading at
	 * @param len max number of bytes to read
	 * @return the read long value
	 */
	public static long readLongBigEndian(byte[] src, int off, int len)
	{
		long result = 0;
		// Reading stops at the array end. With more than 8 bytes, only the last 8 survive the
		// shifts. Example: 01 02 03 gives 0x010203.
		while (len > 0 && off < src.length) {
			result = (result << 8) | (long)(src[off++] & 0xFF);
			len--;
		} 
		return result;
	}

	/**
	 * Read up to 8 bytes LITTLE ENDIAN into a long
	 * 
	 * @param src
	 *            source array to read from
	 * @param off
	 *            offset to start reading at
	 * @param len
	 *            max number of bytes to read
	 * @return the read long value
	 */
	public static long readLongLittleEndian(byte[] src, int off, int len)
	{
		long result = 0;
		// len is clamped to the array end. Bytes are read from the last one back, so the first
		// byte ends up lowest. Example: 01 02 gives 0x0201.
		if (off + len > src.length) len = src.length - off;
		while (len > 0 && off + len <= src.length) {
			result = (result << 8) | (long)(src[off+len-1] & 0xFF);
			len--;
		} 
		return result;
	}

	/**
	 * Store int in 4 bytes
	 *
	 * @param seed the value to convert
	 * @return a byte array of size 4
	 */
	public static byte[] intToBytes4(int seed)
	{
		// The int is sign-extended to a long, but only the low 4 bytes are written.
		return longToBytes(seed, 4);
	}
	
	/**
	 * Convert a long to some bytes
	 * 
	 * @param seed
	 * @param len
	 * @return byte[] with exactly len elements
	 */
	public static byte[] longToBytes(long seed, int len)
	{
		byte[] out = new byte[len];
		// Example: 0x0102 with len 3 gives 00 01 02; a len below 8 drops the high bytes.
		writeLongBigEndian(seed, out, 0, len);
		return out;
	}
	
	/**
	 * Write long in BIG ENDIAN format to dest
	 * 
	 * @param seed
	 * @param dest
	 * @param pos
	 * @param len
	 */
	public static void writeLongBigEndian(long seed, byte[] dest, int pos, int len)
	{
		for (int i = pos + len - 1; i >= pos; i--) {
			dest[i] = (byte) (seed & 0xFF);
			// The shift is arithmetic, so positions past 8 bytes are filled with 00 for
			// non-negative and FF for negative values.
			seed >>=8;
		}
	}
	
	/**
	 * Write long in LITTLE ENDIAN format to dest
	 * 
	 * @param seed
	 * @param dest
	 * @param pos
	 * @param len
	 */
	public static void writeLongLittleEndian(long seed, byte[] dest, int pos, int len)
	{
		// Lower order first
		for (int i = pos; i < pos+len; i++) {
			dest[i] = (byte) (seed & 0xFF);
			seed >>= 8;
		}
	}
		
	/**
	 * True if no length or null string
	 * 
	 * @param id
	 * @return True if empty or null
	 */
	public static boolean isEmptyString(String id)
	{
		return (id == null || id.length() <= 0);
	}

	/**
	 * 
	 * @return a random UUID as a string
	 */
	public static String randomUuid()
	{
		return UUID.randomUUID().toString();
	}

	/**
	 * Concatenate two byte arrays
	 * 
	 * @param left
	 * @param right
	 * @return left followed by right
	 */
	public static byte[] concatBytes(byte[] left, byte[] right)
	{
		final byte[] result = new byte[left.length + right.length];
		System.arraycopy(left, 0, result, 0, left.length);
		System.arraycopy(right, 0, result, left.length, right.length);
		return result;
	}

	/**
	 * 
	 * @param id
	 * @return True if the string is empty or all chars are below 0x80
	 */
	public static boolean isAscii(String id)
	{
		if (isEmptyString(id)) {
			return true;
		}
		for (int i = 0; i < id.length(); i++) {
			// The mask is nonzero for any char at or above 0x80.
			if ((id.charAt(i) & 0xFF80) > 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 
	 * @param data
	 * @return True if all bytes are below 0x80 or the data survives a round trip through the secondary charset
	 */
	public static boolean isValidUtf8(final byte[] data)
	{
		// Everything is ASCII
		boolean onlyAscii = true;
		for (int i = 0; i < data.length; i++) {
			if ((data[i] & 0xff) >= 128) {
				onlyAscii = false;
				break;
			}
		}
		if (onlyAscii) return true;
		// Does the content convert back to the same bytes
		return ByteAccumulator.sameBytes(getUtf8Bytes(toStringWithCharset(data, 0, data.length)), data);
	}

	

}
