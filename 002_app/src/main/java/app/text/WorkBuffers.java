/*
 * Holds three separate 16-element int arrays, allocated per instance.
 */
package app.text;

public class WorkBuffers {
    public int[] state = new int[16];
    public int[] work = new int[16];
    public int[] temp = new int[16];
}
