/*
 * Holds three string constants, each built once at class initialization from SdkSupport.longText
 * segments.
 */
package app.text;

public final class ProtocolConstants {
    /**
     * Concatenates 29 segments whose ranges are contiguous: each start is the previous start plus
     * its length (19409+28=19437, then steps of 65, then 21127+13=21140), so together they cover
     * 19409 up to 21166. The third argument differs per segment.
     */
    public static final String LONG_TEXT = SdkSupport.longText(19409, 28, 60) +
                SdkSupport.longText(19437, 65, 13) +
                SdkSupport.longText(19502, 65, 16) +
                SdkSupport.longText(19567, 65, 95) +
                SdkSupport.longText(19632, 65, 62) +
                SdkSupport.longText(19697, 65, 6) +
                SdkSupport.longText(19762, 65, 2) +
                SdkSupport.longText(19827, 65, 18) +
                SdkSupport.longText(19892, 65, 23) +
                SdkSupport.longText(19957, 65, 76) +
                SdkSupport.longText(20022, 65, 33) +
                SdkSupport.longText(20087, 65, 1) +
                SdkSupport.longText(20152, 65, 87) +
                SdkSupport.longText(20217, 65, 58) +
                SdkSupport.longText(20282, 65, 102) +
                SdkSupport.longText(20347, 65, 86) +
                SdkSupport.longText(20412, 65, 70) +
                SdkSupport.longText(20477, 65, 55) +
                SdkSupport.longText(20542, 65, 12) +
                SdkSupport.longText(20607, 65, 84) +
                SdkSupport.longText(20672, 65, 94) +
                SdkSupport.longText(20737, 65, 12) +
                SdkSupport.longText(20802, 65, 96) +
                SdkSupport.longText(20867, 65, 17) +
                SdkSupport.longText(20932, 65, 36) +
                SdkSupport.longText(20997, 65, 114) +
                SdkSupport.longText(21062, 65, 108) +
                SdkSupport.longText(21127, 13, 68) +
                SdkSupport.longText(21140, 26, 68);

    /**
     * Ends at 19409, exactly where LONG_TEXT begins.
     */
    public static final String FIRST = SdkSupport.longText(19399, 10, 73);
    /**
     * Starts at 21166, exactly where LONG_TEXT ends, so FIRST, LONG_TEXT and LAST read one
     * unbroken range.
     */
    public static final String LAST = SdkSupport.longText(21166, 1970, 81);

}
