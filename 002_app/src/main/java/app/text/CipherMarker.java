package app.text;

/**
 * Marker interface without methods.
 */
public interface CipherMarker {
}
