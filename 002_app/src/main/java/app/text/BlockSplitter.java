/*
 * Builds and parses a frame body that carries a compressed header list using HPACK-style
 * representations. encode turns the context's header list into representations over the sink's
 * literalCoder table. decode reads the optional pad-length and priority fields, then decodeHeaders
 * rebuilds the name/value pairs using the sink's distanceCoder table. encodeInteger and
 * decodeInteger give the prefix-integer form that every representation starts with, and
 * decodeString reads the length-prefixed literals. Flag bits 8 and 32 decide which leading fields
 * are present.
 */
package app.text;

import java.util.Vector;

public class BlockSplitter extends MessageEnvelope {

  public static final String[] reservedNames = {
    StringPool.formatTriple4(93, 10, 12), StringPool.formatTriple4(103, 10, 120), StringPool.formatTriple4(113, 16, 121), StringPool.formatTriple4(129, 17, 47), StringPool.formatTriple4(146, 7, 117)};

  /**
   * Makes encode write Huffman-coded literals; false writes raw ASCII bytes with the top bit of
   * the length clear.
   */
  public boolean useHuffman = true;

  /**
   * Zero means no padding; a positive value adds a pad-length byte, sets flag bit 8 and appends
   * that many zero bytes.
   */
  public int padLength = 0;

  /**
   * Written and read only when flag bit 32 is set, as one unsigned byte after the dependency.
   */
  public int weight = 0;

  /**
   * Written and read only when flag bit 32 is set, as a 4-byte int before the weight.
   */
  public int streamDependency = 0;

  /**
   * Filled by decode; encode reads context.headers instead.
   */
  public Vector headers = new Vector();

  /**
   * Supplies the header list to send and the sink that holds both tables, dictSize and the label
   * of sensitive names.
   */
  public KeySchedule context = null;

  public BlockSplitter(KeySchedule c) {
    context = c;
  }

  // Integer with an n-bit prefix, continued in 7-bit groups
  public static byte[] encodeInteger(int i, int n) {
    ByteAccumulator acc = new ByteAccumulator();
    // Example with n = 5 and i = 1337: maxPrefix is 31, so the first byte is 31 and 1306 remains;
    // 1306 % 128 = 26 becomes 154 with the continuation bit, and 1306 / 128 = 10 is the last byte,
    // giving {31, 154, 10}. A value equal to maxPrefix yields {maxPrefix, 0}.
    int maxPrefix = (1 << n) - 1;
    if (i < maxPrefix) {
      acc.append((byte) (i & Integer.MAX_VALUE));
    }
    else {
      acc.append((byte) (maxPrefix & Integer.MAX_VALUE));
      i -= maxPrefix;
      // Low 7 bits go first, and every group except the last carries bit 128.
      while (i >= 128) {
        acc.append((byte) (i % 128 + 128 & Integer.MAX_VALUE));
        i /= 128;
      }
      acc.append((byte) (i & Integer.MAX_VALUE));
    }
    return acc.toByteArray();
  }

  /**
   * Reverses encodeInteger: masks the first byte to n bits and returns it when it is below
   * maxPrefix, otherwise adds the continuation groups, each shifted 7 bits further. Tracing {31,
   * 154, 10} with n = 5 gives 31 + 26 + 10 * 128 = 1337.
   */
  public static int decodeInteger(ByteBuffer reader, int n) {
    int shf = 0;
    int maxPrefix = (1 << n) - 1;
    int i = reader.readByte() & 0xff & maxPrefix;
    if (i < maxPrefix) {
      return i;
    }
    int b;
    do {
      b = reader.readByte() & 0xff;
      // A shift past 28 or a sum above Integer.MAX_VALUE raises CodecException instead of letting
      // the int wrap.
      if (shf > 28) {
        throw new CodecException(1, "Header block integer too large");
      }
      long v = (long) (b & 127) * (1L << shf) + i;
      if (v > Integer.MAX_VALUE) {
        throw new CodecException(1, "Header block integer too large");
      }
      i = (int) v;
      shf += 7;
    }
    while ((b & 128) == 128);
    return i;
  }

  public static String decodeString(ByteBuffer reader) {
    return decodeString(reader, Integer.MAX_VALUE);
  }

  private static String decodeString(ByteBuffer reader, int limit) {
    // The Huffman flag is the top bit of the length byte, so that byte is peeked before
    // decodeInteger consumes it.
    boolean huff = (reader.getByte(reader.position) & 128) == 128;
    int len = decodeInteger(reader, 7);
    // A length larger than the bytes left before limit, counted from the current position, is
    // rejected before anything is read.
    if (len < 0 || len > limit - reader.position) {
      throw new CodecException(1, "Header string length exceeds block");
    }
    byte[] data = reader.readBytes(len);
    String result = "";
    if (huff) {
      result = HuffmanCodec.decode(data);
    }
    else {
      result = HeaderEncoder.trimNullTerminated(data);
    }
    return result;
  }

  /**
   * Index 0 and any index at or past the table size throw; encode also searches from index 1.
   */
  private static KeyValue tableEntry(HpackTable table, int index) {
    if (index <= 0 || index >= table.entries.size()) {
      throw new CodecException(1, "Header table index out of range");
    }
    return table.get(index);
  }

  /**
   * Walks the block one representation at a time and picks the branch from the leading bits of the
   * current byte; every byte value falls into exactly one branch. Only the 01 pattern adds to the
   * table, and the size-update pattern changes dictSize without emitting a header.
   */
  public static Vector decodeHeaders(byte[] buffer, int startIndex, int endIndex, KeySchedule context) {
    HpackTable dTable = context.sink.distanceCoder;
    Vector result = new Vector();
    int limit = endIndex - startIndex;
    int a = 0;
    ByteBuffer reader = new ByteBuffer(buffer);
    // The reader starts at 0 in buffer, so position plus startIndex is what gets compared with
    // endIndex.
    while ((a = reader.position) + startIndex < endIndex) {
      String name = "";
      String value = "";
      byte header = reader.getByte(a);
      // Pattern 1xxxxxxx: name and value both come from one table index.
      if ((header & 128) == 128) {
        int index = decodeInteger(reader, 7);
        name = tableEntry(dTable, index).name;
        value = tableEntry(dTable, index).value;
      }
      else if ((header & 64) == 64) {
        if (header != 64) {
          int index = decodeInteger(reader, 6);
          name = tableEntry(dTable, index).name;
        }
        else {
          reader.readByte();
          name = decodeString(reader, limit);
        }
        value = decodeString(reader, limit);
        // Adding and then evicting to dictSize keeps the table within the size set by the last
        // update.
        dTable.add(name, value);
        dTable.evict(context.sink.dictSize);
      }
      else if ((header & 0xf0) == 16) {
        if (header != 16) {
          int index = decodeInteger(reader, 4);
          name = tableEntry(dTable, index).name;
        }
        else {
          reader.readByte();
          name = decodeString(reader, limit);
        }
        value = decodeString(reader, limit);
      }
      else if ((header & 15) == header) {
        if (header != 0) {
          int index = decodeInteger(reader, 4);
          name = tableEntry(dTable, index).name;
        }
        else {
          reader.readByte();
          name = decodeString(reader, limit);
        }
        value = decodeString(reader, limit);
      }
      else if ((header & 32) == 32) {
        // Dynamic table size update
        int l = decodeInteger(reader, 5);
        // The new size replaces dictSize, shrinks the table at once and is recorded as an option;
        // continue skips adding a header.
        context.sink.dictSize = l;
        dTable.evict(l);
        context.sink.putOption(StringPool.formatTriple4(236, 60, 76) + l + ".", BaseRecord.DEFAULT_OPTION);
        continue;
      }
      result.add(new KeyValue(name, value));
    }
    return result;
  }

  /**
   * True when flag bit 1 is set.
   */
  public boolean isEndStream() {
    return (flags & 1) == 1;
  }

  @Override
  public byte[] encode() {
    ByteBuffer writer = new ByteBuffer();
    if (padLength > 0) {
      writer.writeUnsignedByte(padLength);
      flags |= 8;
    }
    boolean canPrioritize = (flags & 32) == 32;
    if (canPrioritize) {
      writer.writeInt(streamDependency);
      writer.writeUnsignedByte(weight);
    }
    boolean huff = useHuffman;
    // This local hides the headers field, so encode sends context.headers and not the list that
    // decode stored.
    Vector headers = context.headers;
    CompressionEncoder sink = context.sink;
    HpackTable table = sink.literalCoder;
    String sens = sink.label;
    // Headers listed here are sent as literals without indexing
    String[] sensitive = null;
    // An empty label leaves the array empty, so no header is treated as sensitive.
    if (sens.length() >= (0 + 1)) {
      sensitive = HeaderEncoder.splitTrimmed(sens, ",", true);
    }
    else {
      sensitive = new String[(0 + 0)];
    }
    ByteBuffer payload = new ByteBuffer();
    for (int h = 0; h < headers.size(); h++) {
      int i = -1;
      int j = -1;
      int n = 1;
      boolean nonIndexed = false;
      // Names are lowercased and then compared case-sensitively with table entries; only the
      // sensitive check ignores case.
      String headerName = ((KeyValue) headers.get(h)).name.toLowerCase();
      String headerValue = ((KeyValue) headers.get(h)).value;
      for (int s = 0; s < sensitive.length; s++) {
        if (headerName.equalsIgnoreCase(sensitive[s])) {
          nonIndexed = true;
          break;
        }
      }
      // A full name-and-value match is searched first, from index 1; a hit is written as one index
      // with bit 128.
      for (int p = n; p < table.entries.size(); p++) {
        if (((KeyValue) table.entries.get(p)).name.equals(headerName) && ((KeyValue) table.entries.get(p)).value.equals(headerValue)) {
          i = p;
          break;
        }
      }
      // Without a full match, a name-only match gives an indexed name: a 4-bit prefix (pattern
      // 0000) for sensitive headers, or a 6-bit prefix with bit 64 for the others.
      if (i == -1) {
        for (int p = n; p < table.entries.size(); p++) {
          if (((KeyValue) table.entries.get(p)).name.equals(headerName)) {
            j = p;
            break;
          }
        }
        if (j != -1) {
          byte[] prefix;
          if (nonIndexed) {
            prefix = encodeInteger(j, 4);
            prefix[0] &= 15;
          }
          else {
            prefix = encodeInteger(j, 6);
            prefix[0] |= 64;
          }
          payload.write(prefix);
        }
        else {
          // With no name match, byte 0 or 64 comes before the literal name.
          if (nonIndexed) {
            payload.writeByte((byte) 0);
          }
          else {
            payload.writeByte((byte) 64);
          }
          if (huff) {
            byte[] huffman = HuffmanCodec.encode(headerName);
            int cl = huffman.length;
            byte[] huffmanLen = encodeInteger(cl, 7);
            // encodeInteger with n = 7 never sets bit 128 in its first byte, so OR-ing it in marks
            // the string as Huffman-coded.
            huffmanLen[0] |= 128;
            payload.write(huffmanLen);
            payload.write(huffman, 0, cl);
          }
          else {
            payload.write(encodeInteger(headerName.length(), 7));
            payload.write(HeaderEncoder.getBytesAscii(headerName));
          }
        }
        if (huff) {
          byte[] huffman = HuffmanCodec.encode(headerValue);
          int cl = huffman.length;
          byte[] huffmanLen = encodeInteger(cl, 7);
          huffmanLen[0] |= 128;
          payload.write(huffmanLen);
          payload.write(huffman, 0, cl);
        }
        else {
          payload.write(encodeInteger(headerValue.length(), 7));
          payload.write(HeaderEncoder.getBytesAscii(headerValue));
        }
        // Sensitive headers never enter the table; other headers are added and the table is
        // trimmed to 4096.
        if (!nonIndexed) {
          table.add(headerName, headerValue);
          table.evict(4096);
        }
      }
      else {
        byte[] index = encodeInteger(i, 7);
        index[0] |= 128;
        payload.write(index);
      }
    }
    writer.write(payload.toArray());
    if (padLength > 0) {
      writer.write(new byte[padLength]);
    }
    // type is set before super.encode so that the frame is built around this.payload.
    type = 1;
    this.payload = writer.toArray();
    return super.encode();
  }

  @Override
  public void decode(byte[] buffer) {
    // The fields read below (payload, flags and payloadLength) are inherited, and they are read
    // after super.decode has handled the whole buffer.
    super.decode(buffer);
    ByteBuffer reader = new ByteBuffer(payload);
    boolean hasPadLength = (flags & 8) == 8;
    if (hasPadLength) {
      padLength = reader.readByte() & 0xff;
      // A pad length as large as payloadLength leaves no room for a header block, so it is
      // rejected.
      if (padLength >= payloadLength) {
        throw new CodecException(1, StringPool.formatTriple4(161, 75, 92));
      }
    }
    boolean canPrioritize = (flags & 32) == 32;
    if (canPrioritize) {
      streamDependency = reader.readInt();
      weight = reader.readByte() & 0xff;
    }
    byte[] block = reader.readRemaining();
    // The end index leaves out the last padLength bytes, so the padding is never parsed as
    // headers.
    headers = decodeHeaders(block, 0, block.length - padLength, context);
  }

}
