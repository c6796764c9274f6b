package app.text;

public class TextDecoder {
    public static String decode(String s, int a, int b, int c) { return StringDecoder.xorDecode(s, a, b, c); }
}
