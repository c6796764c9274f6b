package app.text;

public class KeyStringPool {
    public static String formatTripletB(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
}
