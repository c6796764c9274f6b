/*
 * Adds no members of its own to ObjectIdentifier, only a separate type name.
 */
package app.text;

public class GenericDigest
    extends ObjectIdentifier {
}
