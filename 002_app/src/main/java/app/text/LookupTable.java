package app.text;

/** Holds three integer settings together with a table of values. */
public class LookupTable {
    public int size;
    public int offset;
    public int count;
    public int[] table;

    public LookupTable(int size, int offset, int count, int[] table) {
        this.size = size;
        this.offset = offset;
        this.count = count;
        this.table = table;
    }
}
