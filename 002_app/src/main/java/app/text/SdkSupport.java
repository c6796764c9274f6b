package app.text;

public class SdkSupport {
    public static String shortText(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String longText(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String inlineText(String s, int a, int b, int c) { return StringDecoder.xorDecode(s, a, b, c); }
}
