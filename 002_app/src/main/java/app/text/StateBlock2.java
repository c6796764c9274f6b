package app.text;

/**
 * State container with five int arrays of 16 elements each.
 */
public class StateBlock2 {
    /** First register (16 int elements). */
    public int[] roundKeys = new int[16];

    /** Second register (16 int elements). */
    public int[] work = new int[16];

    /** Third register (16 int elements). */
    public int[] tmp = new int[16];

    /** Fourth register (16 int elements). */
    public int[] buf = new int[16];

    /** Fifth register (16 int elements). */
    public int[] out = new int[16];
}
