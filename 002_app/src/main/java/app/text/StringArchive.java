package app.text;

public class StringArchive {
    public static String get(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
}
