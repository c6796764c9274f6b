package app.text;

/**
 * Marker interface.
 */
public interface CryptoMarker {
}
