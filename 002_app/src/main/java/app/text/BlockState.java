/*
 * Holds five int arrays of 16 elements each, all zeroed at construction.
 */
package app.text;

public class BlockState {
    public int[] keyA;
    public int[] keyB;
    public int[] keyC;
    public int[] keyD;
    public int[] keyE;
    public BlockState() {
        this.keyA = new int[16];
        this.keyB = new int[16];
        this.keyC = new int[16];
        this.keyD = new int[16];
        this.keyE = new int[16];
    }
}
