package app.text;

public class DecodeTable {
    public static String decodeKey(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
}
