package app.text;

/**
 * Header tree of a stream buffer set.
 */
public class BitTree {
}
