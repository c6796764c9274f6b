package app.text;

/**
 * Mutable holder for one long value, shared by reference.
 */
public class LongBox {
    public long value;
}
