/*
 * Declares no members beyond those inherited from SslListener2; it serves purely as a type.
 */
package app.text;

public interface KeyedHash extends SslListener2 {
}
