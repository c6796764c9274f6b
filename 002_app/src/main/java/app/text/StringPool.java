package app.text;

public class StringPool {
    public static String buildKey(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String buildString(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String buildValue(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String format(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String formatCoords(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String formatIntTriple2(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String formatInts(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String formatInts2(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String formatRange(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String formatTriad(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String formatTriple(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String formatTriple2(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String formatTriple3(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String formatTriple4(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String formatTriple5(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String formatTriplePadded(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String formatTuple(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String formatVector(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String get(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String joinTripleA(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String joinTripleB(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String resolve(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String toIntText(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
}
