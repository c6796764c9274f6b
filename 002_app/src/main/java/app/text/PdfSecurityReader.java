package app.text;

/**
 * PDF security handler data of a TLS parameter set.
 */
public class PdfSecurityReader {
}
