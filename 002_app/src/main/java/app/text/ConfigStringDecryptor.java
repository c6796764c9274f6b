package app.text;

public class ConfigStringDecryptor {
    public static String decodeString(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String decryptString(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String describeIntTriple(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String formatIntTriple(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String formatIntTriple3(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String formatIntTripleAlt2(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String formatTriple(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String formatTriple2(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String formatTripleAlt(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String intsToString(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String intsToStringAlt(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String joinIntTriple(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String joinIntegers(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String renderIntTriple(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
}
