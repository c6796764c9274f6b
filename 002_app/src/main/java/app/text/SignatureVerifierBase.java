/*
 * Abstract and adds no members, so only its subclasses can be instantiated.
 */
package app.text;

public abstract class SignatureVerifierBase extends ProtocolHandler {
}
