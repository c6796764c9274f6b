package app.text;

public class IntFormatter {
    public static String resolveText(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
}
