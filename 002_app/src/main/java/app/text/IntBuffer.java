/*
 * Int array with a separate capacity and used size, starting with 16 slots and size 0.
 */
package app.text;

public class IntBuffer {
    public int[] data;
    public int capacity;
    public int size;
    public IntBuffer() {
        data = new int[16];
        capacity = 16;
        size = 0;
    }
}
