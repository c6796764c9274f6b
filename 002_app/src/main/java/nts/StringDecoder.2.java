package nts;

public class StringDecoder {

    // Passes the three values on to xorDecode with an empty leading string.
    public static String       formatCodes (
                                int             start,
                                int             length,
                                int             voice )
    {
        return ( xorDecode( "", start, length, voice ) );
    }

}
