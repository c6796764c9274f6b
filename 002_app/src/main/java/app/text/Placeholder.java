package app.text;

/**
 * Declares no members of its own; all behavior comes from ByteBlock.
 */
public class Placeholder extends ByteBlock {

}
