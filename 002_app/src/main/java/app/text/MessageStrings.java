package app.text;

public class MessageStrings {
    public static String decode(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String formatIntTriple3(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
}
