package app.text;

public class TextPool {
    public static String decode(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
}
