/*
 * Holds protocol name strings, byte constants and lookup helpers. The name strings come from
 * ConfigStringDecryptor.formatTriple when the class loads. The byte constants come from
 * HeaderEncoder or literal arrays in the static block. Name-to-code lookups compare
 * case-insensitively and throw CodecException on no match. Code-to-name lookups instead fall back
 * to text built from the code, while describeCode and keyLengthOf throw on codes they lack.
 * Byte-array concatenation, a 20 to 23 range test and a splitter for distinguished-name strings
 * complete the helpers.
 */
package app.text;

import java.util.Vector;

/** Protocol constants and conversion helpers. */
public class ProtocolConstants2 {
  /**
   * The bytes of "*" from HeaderEncoder.getBytesDefault, unlike the UTF-8 constants set beside it
   * in the static block.
   */
  public static final byte[] WILDCARD;

  /**
   * These field initializers run in textual order before the static block at the end, so every
   * String constant exists before any byte constant is built.
   */
  public static final String DEFAULT_STRING_1 = ConfigStringDecryptor.formatTriple(0, 8, 114);
  public static final String DEFAULT_STRING_2 = ConfigStringDecryptor.formatTriple(8, 20, 39);

  /**
   * Blank finals, each assigned exactly once in the static block.
   */
  public static final byte[] BYTES_1;
  public static final byte[] BYTES_2;
  public static final byte[] BYTES_3;
  public static final byte[] BYTES_4;
  public static final byte[] BYTES_5;
  public static final byte[] BYTES_6;
  public static final byte[] BYTES_7;
  public static final byte[] BYTES_8;
  public static final byte[] BYTES_9;

  /**
   * The numeric suffix of each cipher field is the code that cipherIdOf returns for it and that
   * cipherNameOf maps back to it.
   */
  public static final String CIPHER_23 = ConfigStringDecryptor.formatTriple(132, 15, 41);
  public static final String CIPHER_24 = ConfigStringDecryptor.formatTriple(147, 15, 116);
  public static final String CIPHER_25 = ConfigStringDecryptor.formatTriple(162, 15, 30);
  public static final String CIPHER_29 = ConfigStringDecryptor.formatTriple(177, 12, 22);
  public static final String CIPHER_30 = ConfigStringDecryptor.formatTriple(189, 10, 34);
  public static final String CIPHER_256 = ConfigStringDecryptor.formatTriple(199, 10, 84);
  public static final String CIPHER_257 = ConfigStringDecryptor.formatTriple(209, 10, 63);
  public static final String CIPHER_258 = ConfigStringDecryptor.formatTriple(219, 10, 7);
  public static final String CIPHER_259 = ConfigStringDecryptor.formatTriple(229, 10, 23);
  public static final String CIPHER_260 = ConfigStringDecryptor.formatTriple(239, 10, 119);

  /**
   * The suffix of each locale field is the code that localeIdOf returns for it and that
   * localeNameOf maps back to it.
   */
  public static final String LOCALE_1025 = ConfigStringDecryptor.formatTriple(249, 16, 29);
  public static final String LOCALE_1281 = ConfigStringDecryptor.formatTriple(265, 16, 74);
  public static final String LOCALE_1537 = ConfigStringDecryptor.formatTriple(281, 16, 4);
  public static final String LOCALE_1027 = ConfigStringDecryptor.formatTriple(297, 22, 63);
  public static final String LOCALE_1283 = ConfigStringDecryptor.formatTriple(319, 22, 44);
  public static final String LOCALE_1539 = ConfigStringDecryptor.formatTriple(341, 22, 92);
  public static final String LOCALE_2052 = ConfigStringDecryptor.formatTriple(363, 14, 126);
  public static final String LOCALE_2053 = ConfigStringDecryptor.formatTriple(377, 14, 101);
  public static final String LOCALE_2054 = ConfigStringDecryptor.formatTriple(391, 14, 69);
  public static final String LOCALE_2055 = ConfigStringDecryptor.formatTriple(405, 7, 1);
  public static final String LOCALE_2056 = ConfigStringDecryptor.formatTriple(412, 5, 111);

  public static final byte[] BYTES_10;
  public static final byte[] BYTES_11;
  public static final byte[] BYTES_12;
  public static final byte[] BYTES_13;
  public static final byte[] BYTES_14;
  public static final byte[] BYTES_15;
  public static final byte[] BYTES_16;
  public static final byte[] BYTES_17;
  public static final byte[] BYTES_18;
  public static final byte[] BYTES_19;
  public static final byte[] BYTES_20;
  public static final byte[] BYTES_21;
  public static final byte[] BYTES_22;

  /** Concatenate two byte arrays. @param a first @param b second */
  public static byte[] concatTwo(byte[] a, byte[] b) {
    // When one side is empty, the other array itself is returned and not a copy, so the result may
    // alias an argument and writes to it change that input.
    if (b.length == 0) {
      return a;
    }
    if (a.length == 0) {
      return b;
    }
    byte[] out;
    byte[] s1 = out = new byte[a.length + b.length];
    System.arraycopy(a, 0, out, 0, a.length);
    System.arraycopy(b, 0, out, a.length, b.length);
    return s1;
  }

  /** Concatenate three byte arrays. @param a first @param b second @param c third */
  public static byte[] concatThree(byte[] a, byte[] b, byte[] c) {
    // Unlike concatTwo, this always allocates a new array: with lengths 2, 0 and 3 the result is 5
    // bytes and c starts at index 2.
    byte[] out;
    byte[] s1 = out = new byte[a.length + b.length + c.length];
    System.arraycopy(a, 0, out, 0, a.length);
    System.arraycopy(b, 0, out, a.length, b.length);
    System.arraycopy(c, 0, out, a.length + b.length, c.length);
    return s1;
  }

  /** Test whether a byte lies in the range 20-23. @param b byte to test */
  public static boolean isAlertByte(byte b) {
    // Signed byte comparison, inclusive at both ends: 20 and 23 pass, while 24 and every negative
    // byte (0x80 to 0xFF) fail.
    if (b >= 20 && b <= 23) {
      return true;
    }
    return false;
  }

  /** Split a distinguished-name string into its comma-separated components, honouring quotes and backslash escapes. */
  public static Vector parseDistinguishedName(String dn) {
    // cur collects the current component. i is set for the character after a backslash, j while
    // inside double quotes, and hex gathers the digits of a hex escape.
    String cur = "";
    Vector result = new Vector();
    int i = 0;
    int j = 0;
    String hex = "";
    int pos = 0;


    while (pos < dn.length()) {
      char ch = dn.charAt(pos);
      // Inside quotes a backslash makes the next character literal, commas do not split, and the
      // closing quote is dropped, so b="x,y" yields b=x,y.
      if (j != 0) {

        if (i != 0) {

          cur = cur + ch;
          i = 0;
        } else {

          if (ch == '\\') {

            i = 1;
          } else {

            if (ch == '"') {

              j = 0;
            } else {

              cur = cur + ch;
            }
          }
        }
      } else {

        if (i != 0) {

          // After a backslash, any of these special characters is kept as is. Any other character
          // is taken as a hex digit, and the escape ends only after two of them: \41 adds 'A',
          // while a non-hex pair makes Integer.parseInt throw NumberFormatException.
          if (!(ch == ',' || ch == '=' || ch == '+' || ch == '<' || ch == '>' || ch == '#' || ch == ':' || ch == ';' || ch == '\\' || ch == '"')) {

            // two hex digits after a backslash encode one character
            if (hex.length() != 0) {
              hex = hex + ch;
              cur = MessageBuilder.newBuilder(cur).append((char) Integer.parseInt(hex, 16)).toString();
              i = 0;
            } else {
              hex = hex + ch;
            }
          } else {
            cur = cur + ch;
            i = 0;
          }
        } else {

          // An unquoted, unescaped comma ends a component, which is trimmed and added even when
          // empty, so ",a" yields an empty first entry.
          if (ch == ',') {

            result.add(cur.trim());
            cur = "";
          } else {

            if (ch == '\\') {

              i = 1;
              hex = "";
            } else {

              if (ch == '"') {

                j = 1;
              } else {

                cur = cur + ch;
              }
            }
          }
        }
      }

      pos++;
    }
    // A final component is added only if it is non-empty, so "a=1," yields one entry; a=1,b="x,y"
    // yields [a=1, b=x,y].
    if (cur.length() > 0) {
      result.add(cur.trim());
    }
    return result;
  }

  /** Convert a name to its numeric ID; throws for unknown names. @param name name to look up @return */
  public static int localeIdOf(String name) {
    // equalsIgnoreCase makes each test case-insensitive and the first match wins; a null name
    // throws NullPointerException at the first test.
    if (name.equalsIgnoreCase(LOCALE_1025)) {
      return 1025;
    }
    if (name.equalsIgnoreCase(LOCALE_1281)) {
      return 1281;
    }
    if (name.equalsIgnoreCase(LOCALE_1537)) {
      return 1537;
    }
    if (name.equalsIgnoreCase(LOCALE_1027)) {
      return 1027;
    }
    if (name.equalsIgnoreCase(LOCALE_1283)) {
      return 1283;
    }
    if (name.equalsIgnoreCase(LOCALE_1539)) {
      return 1539;
    }
    if (name.equalsIgnoreCase(LOCALE_2052)) {
      return 2052;
    }
    if (name.equalsIgnoreCase(LOCALE_2053)) {
      return 2053;
    }
    if (name.equalsIgnoreCase(LOCALE_2054)) {
      return 2054;
    }
    if (name.equalsIgnoreCase(LOCALE_2055)) {
      return 2055;
    }
    if (name.equalsIgnoreCase(LOCALE_2056)) {
      return 2056;
    }
    // Unknown names end in a CodecException whose message has the name appended.
    throw new CodecException(ConfigStringDecryptor.formatTriple(1358, 31, 95) + name);
  }

  /** Convert a numeric ID to its name, or to its decimal text if unknown. @param code id @return name */
  public static String localeNameOf(int code) {
    // The inverse of localeIdOf for its eleven codes.
    if (code == 1025) {
      return LOCALE_1025;
    }
    if (code == 1281) {
      return LOCALE_1281;
    }
    if (code == 1537) {
      return LOCALE_1537;
    }
    if (code == 1027) {
      return LOCALE_1027;
    }
    if (code == 1283) {
      return LOCALE_1283;
    }
    if (code == 1539) {
      return LOCALE_1539;
    }
    if (code == 2052) {
      return LOCALE_2052;
    }
    if (code == 2053) {
      return LOCALE_2053;
    }
    if (code == 2054) {
      return LOCALE_2054;
    }
    if (code == 2055) {
      return LOCALE_2055;
    }
    if (code == 2056) {
      return LOCALE_2056;
    }
    // Unknown codes do not throw here but come back as decimal text, so 999 gives "999".
    return code + "";
  }

  /** Map a numeric ID to its associated text; empty for 2055 and 2056, throws for unknown IDs. @param code id @return text */
  public static String describeCode(int code) {
    // 2057 to 2059 share the texts of 2052 to 2054, 2055 and 2056 give an empty string, and 513
    // and 515 have entries although no locale name maps to them.
    switch (code) {
      case 1025:
        return ConfigStringDecryptor.formatTriple(1389, 6, 110);
      case 1281:
        return ConfigStringDecryptor.formatTriple(1395, 6, 38);
      case 1537:
        return ConfigStringDecryptor.formatTriple(1401, 6, 12);
      case 1027:
        return ConfigStringDecryptor.formatTriple(1407, 6, 84);
      case 1283:
        return ConfigStringDecryptor.formatTriple(1413, 6, 100);
      case 1539:
        return ConfigStringDecryptor.formatTriple(1419, 6, 105);
      case 2052:
      case 2057:
        return ConfigStringDecryptor.formatTriple(1425, 6, 34);
      case 2053:
      case 2058:
        return ConfigStringDecryptor.formatTriple(1431, 6, 22);
      case 2054:
      case 2059:
        return ConfigStringDecryptor.formatTriple(1437, 6, 103);
      case 2055:
      case 2056:
        return "";
      case 513:
        return ConfigStringDecryptor.formatTriple(1443, 4, 34);
      case 515:
        return ConfigStringDecryptor.formatTriple(1447, 4, 14);
    }
    // Any other code, including every cipher code, throws CodecException with the code appended.
    throw new CodecException(ConfigStringDecryptor.formatTriple(1451, 25, 49) + code);
  }

  /** Convert a name to its numeric ID; throws for unknown names. @param name name to look up @return */
  public static int cipherIdOf(String name) {
    // Case-insensitive like localeIdOf; the group 256 to 260 is tested before 23 to 30, which
    // matters only if two names compare equal ignoring case.
    if (name.equalsIgnoreCase(CIPHER_256)) {
      return 256;
    }
    if (name.equalsIgnoreCase(CIPHER_257)) {
      return 257;
    }
    if (name.equalsIgnoreCase(CIPHER_258)) {
      return 258;
    }
    if (name.equalsIgnoreCase(CIPHER_259)) {
      return 259;
    }
    if (name.equalsIgnoreCase(CIPHER_260)) {
      return 260;
    }
    if (name.equalsIgnoreCase(CIPHER_23)) {
      return 23;
    }
    if (name.equalsIgnoreCase(CIPHER_24)) {
      return 24;
    }
    if (name.equalsIgnoreCase(CIPHER_25)) {
      return 25;
    }
    if (name.equalsIgnoreCase(CIPHER_29)) {
      return 29;
    }
    if (name.equalsIgnoreCase(CIPHER_30)) {
      return 30;
    }
    throw new CodecException(ConfigStringDecryptor.formatTriple(1476, 20, 122) + name);
  }

  /** Convert a numeric ID to its name. @param code id @return name */
  public static String cipherNameOf(int code) {
    if (code == 256) {
      return CIPHER_256;
    }
    if (code == 257) {
      return CIPHER_257;
    }
    if (code == 258) {
      return CIPHER_258;
    }
    if (code == 259) {
      return CIPHER_259;
    }
    if (code == 260) {
      return CIPHER_260;
    }
    if (code == 23) {
      return CIPHER_23;
    }
    if (code == 24) {
      return CIPHER_24;
    }
    if (code == 25) {
      return CIPHER_25;
    }
    if (code == 29) {
      return CIPHER_29;
    }
    if (code == 30) {
      return CIPHER_30;
    }
    // Unknown codes give a fixed text with the code appended, not an exception.
    return ConfigStringDecryptor.formatTriple(1496, 27, 32) + code;
  }

  /** Get the key length in bits for an ID; throws for IDs without one. @param code id @return key length in bits */
  public static int keyLengthOf(int code) {
    // 256 to 260 map to 2048, 3072, 4096, 6144 and 8192 bits, and 23, 24 and 25 map to 256, 384
    // and 521.
    if (code == 256) {
      return 2048;
    }
    if (code == 257) {
      return 3072;
    }
    if (code == 258) {
      return 4096;
    }
    if (code == 259) {
      return 6144;
    }
    if (code == 260) {
      return 8192;
    }
    if (code == 23) {
      return 256;
    }
    if (code == 24) {
      return 384;
    }
    if (code == 25) {
      return 521;
    }
    // Codes 29 and 30 are known to cipherIdOf but have no length here, so they reach this
    // CodecException like any unknown code.
    throw new CodecException(ConfigStringDecryptor.formatTriple(1523, 18, 107) + code);
  }

  static {
    WILDCARD = HeaderEncoder.getBytesDefault("*");
    // Each of these constants is the UTF-8 encoding, from HeaderEncoder, of a string made by
    // formatTriple.
    BYTES_1 = HeaderEncoder.getUtf8Bytes(ConfigStringDecryptor.formatTriple(28, 13, 50));
    BYTES_2 = HeaderEncoder.getUtf8Bytes(ConfigStringDecryptor.formatTriple(41, 15, 74));
    BYTES_3 = HeaderEncoder.getUtf8Bytes(ConfigStringDecryptor.formatTriple(56, 15, 71));
    BYTES_4 = HeaderEncoder.getUtf8Bytes(ConfigStringDecryptor.formatTriple(71, 13, 12));
    BYTES_5 = HeaderEncoder.getUtf8Bytes(ConfigStringDecryptor.formatTriple(84, 16, 120));
    BYTES_6 = HeaderEncoder.getUtf8Bytes(ConfigStringDecryptor.formatTriple(100, 16, 108));
    BYTES_7 = HeaderEncoder.getUtf8Bytes(ConfigStringDecryptor.formatTriple(116, 8, 103));
    BYTES_8 = HeaderEncoder.getUtf8Bytes(ConfigStringDecryptor.formatTriple(124, 4, 33));
    BYTES_9 = HeaderEncoder.getUtf8Bytes(ConfigStringDecryptor.formatTriple(128, 4, 102));
    HeaderEncoder.getUtf8Bytes(ConfigStringDecryptor.formatTriple(417, 23, 109));
    HeaderEncoder.getUtf8Bytes(ConfigStringDecryptor.formatTriple(440, 25, 24));
    HeaderEncoder.getUtf8Bytes(ConfigStringDecryptor.formatTriple(465, 27, 12));
    HeaderEncoder.getUtf8Bytes(ConfigStringDecryptor.formatTriple(492, 28, 33));
    BYTES_10 = HeaderEncoder.getUtf8Bytes(ConfigStringDecryptor.formatTriple(520, 22, 27));
    HeaderEncoder.getUtf8Bytes(ConfigStringDecryptor.formatTriple(542, 24, 31));
    BYTES_11 = HeaderEncoder.getUtf8Bytes(ConfigStringDecryptor.formatTriple(566, 8, 17));
    BYTES_12 = HeaderEncoder.getUtf8Bytes(ConfigStringDecryptor.formatTriple(574, 33, 110));
    BYTES_13 = HeaderEncoder.getUtf8Bytes(ConfigStringDecryptor.formatTriple(607, 33, 112));
    BYTES_14 = HeaderEncoder.getUtf8Bytes(ConfigStringDecryptor.formatTriple(640, 12, 31));
    BYTES_15 = HeaderEncoder.getUtf8Bytes(ConfigStringDecryptor.formatTriple(652, 12, 57));
    BYTES_16 = HeaderEncoder.getUtf8Bytes(ConfigStringDecryptor.formatTriple(664, 12, 41));
    BYTES_17 = HeaderEncoder.getUtf8Bytes(ConfigStringDecryptor.formatTriple(676, 12, 80));
    BYTES_18 = HeaderEncoder.getUtf8Bytes(ConfigStringDecryptor.formatTriple(688, 7, 14));
    BYTES_19 = HeaderEncoder.getUtf8Bytes(ConfigStringDecryptor.formatTriple(695, 6, 96));
    // ASCII "DOWNGRD" followed by a version byte
    BYTES_20 = (new byte[]{(byte) 68, (byte) 79, (byte) 87, (byte) 78, (byte) 71, (byte) 82, (byte) 68, (byte) 1});
    // The same eight bytes as BYTES_20 except the last one, 0 instead of 1.
    BYTES_21 = (new byte[]{(byte) 68, (byte) 79, (byte) 87, (byte) 78, (byte) 71, (byte) 82, (byte) 68, (byte) 0});
    BYTES_22 = (new byte[]{(byte) -49, (byte) 33, (byte) -83, (byte) 116, (byte) -27, (byte) -102, (byte) 97, (byte) 17, (byte) -66, (byte) 29, (byte) -116, (byte) 2, (byte) 30, (byte) 101, (byte) -72, (byte) -111, (byte) -62, (byte) -94, (byte) 17, (byte) 22, (byte) 122, (byte) -69, (byte) -116, (byte) 94, (byte) 7, (byte) -98, (byte) 9, (byte) -30, (byte) -56, (byte) -88, (byte) 51, (byte) -100});
  }
}
