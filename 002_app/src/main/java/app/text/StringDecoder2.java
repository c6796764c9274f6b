package app.text;

public class StringDecoder2 {
    public static String decodeTag(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String decodeTitle(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
}
