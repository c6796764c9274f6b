/*
 * Adds no members of its own; it is a ByteBlock under another type name.
 */
package app.text;

public class DefaultCipherSpec extends ByteBlock {
}
