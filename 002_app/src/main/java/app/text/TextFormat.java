package app.text;

public class TextFormat {
    public static String formatPartTwenty(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
}
