package app.text;

public class ErrorMessages {
    public static String decode(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String formatPartEighteen(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String formatPartEleven(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String formatPartFifteen(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String formatPartFourteen(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String formatPartNine(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String formatPartOne(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String formatPartSeven(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String formatPartSix(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String formatPartSixteen(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String formatPartThirteen(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String formatPartThree(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String formatPartTwelve(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String formatPartTwenty(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String formatPartTwentyOne(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
    public static String lookup(int a, int b, int c) { return StringDecoder.xorDecode("", a, b, c); }
}
