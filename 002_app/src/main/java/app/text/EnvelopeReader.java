package app.text;

/**
 * Envelope data of a TLS parameter set.
 */
public class EnvelopeReader {
}
