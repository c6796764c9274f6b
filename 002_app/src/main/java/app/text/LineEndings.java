/*
 * Holds shared constants: an empty byte array, CRLF as bytes 13 10, and a line separator read from
 * a system property with \r\n as the default.
 */
package app.text;

import java.io.File;

public class LineEndings {
  public static final byte[] EMPTY_BYTES = new byte[0];
  
  public static final byte[] CRLF_BYTES;
  
  public static final String LINE_SEPARATOR;
  
  static {
    byte[] cr = { 13 };
    byte[] lf = { 10 };
    byte[] space = { 32 };
    byte[] tab = { 9 };
    CRLF_BYTES = new byte[] { 13, 10 };
    byte[] crlfCrlf = { 13, 10, 13, 10 };
    String separator = File.separator;
    // LINE_SEPARATOR is fixed when the class loads, so later changes to the property do not reach
    // it.
    LINE_SEPARATOR = lineSeparator();
    HeaderEncoder.getBytesDefault(LINE_SEPARATOR);
    String propertyValue = System.getProperty(StringTable.resolveValue(14, 12, 88), StringTable.resolveValue(26, 3, 82));
    String derived = StringTable.resolveValue(29, 3, 38) + propertyValue.substring(propertyValue.indexOf(".") + 1);
  }
  
  public static String lineSeparator() {
    return System.getProperty(StringTable.resolveValue(0, 14, 120), "\r\n");
  }
}
