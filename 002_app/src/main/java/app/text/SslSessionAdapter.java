/*
 * Adds no members to EncodedMessage; it only supplies another type name.
 */
package app.text;

public class SslSessionAdapter extends EncodedMessage {
}
