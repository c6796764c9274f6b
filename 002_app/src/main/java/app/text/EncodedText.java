package app.text;

public class EncodedText {
    public static String decode(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
}
