package app.text;

public class StringTable {
    public static String buildIntText(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String composeInts(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String decodeFirst(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String decodeSecond(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String decodeThird(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String formatInts(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String formatInts2(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String formatThreeInts(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String formatTriple2(String s, int a, int b, int c) { return StringDecoder.xorDecode(s, a, b, c); }
    public static String get(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String joinInts(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String lookup(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String resolve(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String resolveLabel(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String resolveName(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String resolveText(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String resolveTitle(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String resolveValue(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String substringFrom2(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String toIntString(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
}
