/*
 * Static helpers that each pass an empty string literal and their three int arguments, in the
 * order factor1, factor2, product, to StringDecoder.xorDecode and return its result unchanged. The
 * class holds no fields, so nothing is shared between calls and they need no set order. The eleven
 * methods differ only in name; their bodies are identical.
 */
package nts;

import app.text.StringDecoder;

public class StringFormats {
    /**
     * No check ties product to factor1 times factor2 here; all three values are forwarded exactly
     * as received, including zero or negative ones.
     */
    public static String format1(int factor1, int factor2, int product) {
        return StringDecoder.xorDecode(
                "",
                factor1,
                factor2,
                product);
    }

    /**
     * Same forwarding as format1, so a change meant for every format has to be repeated in each of
     * the eleven bodies.
     */
    public static String format2(int factor1, int factor2, int product) {
        return StringDecoder.xorDecode(
                "",
                factor1,
                factor2,
                product);
    }

    public static String format3(int factor1, int factor2, int product) {
        return StringDecoder.xorDecode(
                "",
                factor1,
                factor2,
                product);
    }

    public static String format4(int factor1, int factor2, int product) {
        return StringDecoder.xorDecode(
                "",
                factor1,
                factor2,
                product);
    }

    public static String format5(int factor1, int factor2, int product) {
        return StringDecoder.xorDecode(
                "",
                factor1,
                factor2,
                product);
    }

    public static String format6(int factor1, int factor2, int product) {
        return StringDecoder.xorDecode(
                "",
                factor1,
                factor2,
                product);
    }

    public static String format7(int factor1, int factor2, int product) {
        return StringDecoder.xorDecode(
                "",
                factor1,
                factor2,
                product);
    }

    public static String format8(int factor1, int factor2, int product) {
        return StringDecoder.xorDecode(
                "",
                factor1,
                factor2,
                product);
    }

    public static String format9(int factor1, int factor2, int product) {
        return StringDecoder.xorDecode(
                "",
                factor1,
                factor2,
                product);
    }

    public static String format10(int factor1, int factor2, int product) {
        return StringDecoder.xorDecode(
                "",
                factor1,
                factor2,
                product);
    }

    /**
     * Nothing here catches exceptions, so any failure inside xorDecode reaches the caller
     * directly, as in the other ten methods.
     */
    public static String format11(int factor1, int factor2, int product) {
        return StringDecoder.xorDecode(
                "",
                factor1,
                factor2,
                product);
    }
}
