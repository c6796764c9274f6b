package nts;

import app.text.StringDecoder;

public class Strings {
    public static String get(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
}
