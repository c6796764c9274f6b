package app.text;

public class IntFormatter2 {
    public static String concatInts(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String joinIntegers(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
}
