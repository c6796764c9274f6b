/*
 * Pairs a public byte array with an int offset, starting at zero.
 */
package app.text;

public class ByteArrayHolder {
    public byte bytes[];
    public int offset = 0;
}
