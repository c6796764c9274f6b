/*
 * Holds three string constants that are built once, when the class is first initialized, from
 * StringDecoder.formatInts calls. KEY_BODY joins 27 such pieces in a fixed order, so changing that
 * order changes its value.
 */
package app.text;

public final class Defaults {
    public static final String KEY_HEADER = StringDecoder.formatInts(10880, 10, 89);
    /**
     * Its first argument, 12553, continues the chain that KEY_BODY ends with 12527 + 26.
     */
    public static final String KEY_FOOTER = StringDecoder.formatInts(12553, 1306, 32);

    /**
     * In each call, the first argument equals the previous call's first argument plus its second.
     * The chain starts from KEY_HEADER (10880 + 10 = 10890), then runs 10890 + 28 = 10918, then
     * 10918 + 65 = 10983, and goes on the same way to the last piece.
     */
    public static final String KEY_BODY =
            StringDecoder.formatInts(10890, 28, 66)
                    + StringDecoder.formatInts(10918, 65, 83)
                    + StringDecoder.formatInts(10983, 65, 118)
                    + StringDecoder.formatInts(11048, 65, 89)
                    + StringDecoder.formatInts(11113, 65, 25)
                    + StringDecoder.formatInts(11178, 65, 15)
                    + StringDecoder.formatInts(11243, 65, 103)
                    + StringDecoder.formatInts(11308, 65, 73)
                    + StringDecoder.formatInts(11373, 65, 127)
                    + StringDecoder.formatInts(11438, 65, 47)
                    + StringDecoder.formatInts(11503, 65, 117)
                    + StringDecoder.formatInts(11568, 65, 30)
                    + StringDecoder.formatInts(11633, 65, 104)
                    + StringDecoder.formatInts(11698, 65, 45)
                    + StringDecoder.formatInts(11763, 65, 28)
                    + StringDecoder.formatInts(11828, 65, 119)
                    + StringDecoder.formatInts(11893, 65, 87)
                    + StringDecoder.formatInts(11958, 65, 111)
                    + StringDecoder.formatInts(12023, 65, 39)
                    + StringDecoder.formatInts(12088, 65, 94)
                    + StringDecoder.formatInts(12153, 65, 90)
                    + StringDecoder.formatInts(12218, 65, 20)
                    + StringDecoder.formatInts(12283, 65, 71)
                    + StringDecoder.formatInts(12348, 65, 38)
                    + StringDecoder.formatInts(12413, 65, 102)
                    + StringDecoder.formatInts(12478, 49, 52)
                    + StringDecoder.formatInts(12527, 26, 17);
}
