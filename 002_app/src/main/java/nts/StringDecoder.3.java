package nts;

public class StringDecoder {
    /**
     * Delegates to the four-argument overload with an empty string as its first argument.
     */
    public static String formatInts(int first, int second, int third) {
        return xorDecode("",
                first, second, third);
    }
}
