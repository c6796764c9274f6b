/*
 * Builds three constant strings once, at class initialization, from EncodedText.decode calls; the
 * second is a concatenation of many segments.
 */
package app.text;

public final class CipherStrings
{
  /**
   * 7043 + 10 = 7053, the first argument of the next constant's first segment.
   */
  public static final String LOOKUP_TEXT_ONE =
        EncodedText.decode(7043, 10, 92);

  /**
   * Each segment's first argument equals the previous first argument plus its second, e.g. 7053 +
   * 28 = 7081 and 7081 + 65 = 7146, so the argument ranges are contiguous; the last ends at 8820 +
   * 26 = 8846, where LOOKUP_TEXT_THREE begins.
   */
  public static final String LOOKUP_TEXT_TWO =
      EncodedText.decode(7053, 28, 26) + EncodedText.decode(7081, 65, 117)
    + EncodedText.decode(7146, 65, 5) + EncodedText.decode(7211, 65, 121)
    + EncodedText.decode(7276, 65, 52) + EncodedText.decode(7341, 65, 82)
    + EncodedText.decode(7406, 65, 40) + EncodedText.decode(7471, 65, 54)
    + EncodedText.decode(7536, 65, 45) + EncodedText.decode(7601, 65, 92)
    + EncodedText.decode(7666, 65, 115) + EncodedText.decode(7731, 65, 55)
    + EncodedText.decode(7796, 65, 67) + EncodedText.decode(7861, 65, 93)
    + EncodedText.decode(7926, 65, 103) + EncodedText.decode(7991, 65, 60)
    + EncodedText.decode(8056, 65, 36) + EncodedText.decode(8121, 65, 16)
    + EncodedText.decode(8186, 65, 45) + EncodedText.decode(8251, 65, 100)
    + EncodedText.decode(8316, 65, 114) + EncodedText.decode(8381, 65, 98)
    + EncodedText.decode(8446, 65, 61) + EncodedText.decode(8511, 65, 91)
    + EncodedText.decode(8576, 65, 46) + EncodedText.decode(8641, 65, 28)
    + EncodedText.decode(8706, 65, 75) + EncodedText.decode(8771, 49, 99)
    + EncodedText.decode(8820, 26, 98);

  public static final String LOOKUP_TEXT_THREE =
      EncodedText.decode(8846, 2034, 5);
}
