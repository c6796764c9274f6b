package app.text;

/**
 * Adds nothing beyond the behaviour inherited from AsnTypedSequence.
 */
public class EmptyRecord extends AsnTypedSequence {
}
