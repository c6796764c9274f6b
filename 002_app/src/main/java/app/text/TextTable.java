package app.text;

public class TextTable {
    public static String decode(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String get(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
}
