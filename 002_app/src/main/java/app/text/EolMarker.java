package app.text;

public class EolMarker {
    // the one JWE "zip" value, DEFLATE (RFC 7516 4.1.3; RFC 7518 7.3)
    public static final String TEXT = "DEF";
}
