/*
 * Exposes a static method that returns text from StringDecoder.xorDecode with fixed arguments;
 * class initialization also calls that decoder.
 */
package app.text;

public abstract class CryptoConstants extends EmptyHolder {

    static {
        StringDecoder.xorDecode("", 0, 10, 19);
        char[] digits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    }

    public static String decodedText() {
        return StringDecoder.xorDecode("", 10, 38, 65);
    }
}
