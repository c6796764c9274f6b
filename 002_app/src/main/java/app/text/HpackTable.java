/*
 * Keeps a header table as one Vector: index 0 is an empty pad entry, indices 1 to 61 are fixed
 * entries rebuilt by reset, and added entries are inserted at 62 so the newest sits first and the
 * oldest last. size tracks only added entries, growing in add and shrinking in evict, which drops
 * entries from the end of the Vector. Callers look entries up by index through get; reset must run
 * before any add, which the constructor ensures.
 */
package app.text;

import java.util.Vector;

/**
 * Header table with fixed entries at indices 0-61; added entries are inserted at index 62.
 * The size counts name length, value length and 32 per added entry.
 */
public class HpackTable {

  /**
   * Raw Vector of KeyValue; get casts each element back, so only KeyValue objects may be stored.
   */
  public Vector entries = new Vector();
  /**
   * Sum over added entries of name length plus value length plus 32; fixed entries never count
   * toward it.
   */
  public int size = 0;

  public HpackTable() {
    reset();
  }

  /**
   * Clears added entries and the size together so the two stay consistent; afterwards the Vector
   * holds exactly 62 entries.
   */
  public void reset() {
    size = 0;
    entries.clear();
    // Fixed entries occupy indices 0-61, added entries start at index 62
    entries.add(new KeyValue("", ""));                          // pad index 0
    // Names and values come from StringPool lookups; the order of these calls fixes each entry's
    // index, so inserting or removing one shifts every later index and the boundary at 62.
    entries.add(new KeyValue(StringPool.formatInts2(0, 10, 13), ""));
    entries.add(new KeyValue(StringPool.formatInts2(10, 7, 55), StringPool.formatInts2(17, 3, 95)));
    entries.add(new KeyValue(StringPool.formatInts2(20, 7, 81), StringPool.formatInts2(27, 4, 32)));
    entries.add(new KeyValue(StringPool.formatInts2(31, 5, 108), "/"));
    entries.add(new KeyValue(StringPool.formatInts2(36, 5, 68), StringPool.formatInts2(41, 11, 10)));
    entries.add(new KeyValue(StringPool.formatInts2(52, 7, 84), StringPool.formatInts2(59, 4, 33)));
    entries.add(new KeyValue(StringPool.formatInts2(63, 7, 29), StringPool.formatInts2(70, 5, 115)));
    entries.add(new KeyValue(StringPool.formatInts2(75, 7, 114), StringPool.formatInts2(82, 3, 86)));
    entries.add(new KeyValue(StringPool.formatInts2(85, 7, 12), StringPool.formatInts2(92, 3, 0)));
    entries.add(new KeyValue(StringPool.formatInts2(95, 7, 19), StringPool.formatInts2(102, 3, 90)));
    entries.add(new KeyValue(StringPool.formatInts2(105, 7, 88), StringPool.formatInts2(112, 3, 45)));
    entries.add(new KeyValue(StringPool.formatInts2(115, 7, 63), StringPool.formatInts2(122, 3, 53)));
    entries.add(new KeyValue(StringPool.formatInts2(125, 7, 73), StringPool.formatInts2(132, 3, 113)));
    entries.add(new KeyValue(StringPool.formatInts2(135, 7, 80), StringPool.formatInts2(142, 3, 60)));
    entries.add(new KeyValue(StringPool.formatInts2(145, 14, 49), ""));
    entries.add(new KeyValue(StringPool.formatInts2(159, 15, 111), StringPool.formatInts2(174, 13, 42)));
    entries.add(new KeyValue(StringPool.formatInts2(187, 15, 5), ""));
    entries.add(new KeyValue(StringPool.formatInts2(202, 13, 55), ""));
    entries.add(new KeyValue(StringPool.formatInts2(215, 6, 90), ""));
    entries.add(new KeyValue(StringPool.formatInts2(221, 27, 47), ""));
    entries.add(new KeyValue(StringPool.formatInts2(248, 3, 37), ""));
    entries.add(new KeyValue(StringPool.formatInts2(251, 5, 45), ""));
    entries.add(new KeyValue(StringPool.formatInts2(256, 13, 1), ""));
    entries.add(new KeyValue(StringPool.formatInts2(269, 13, 85), ""));
    entries.add(new KeyValue(StringPool.formatInts2(282, 19, 36), ""));
    entries.add(new KeyValue(StringPool.formatInts2(301, 16, 67), ""));
    entries.add(new KeyValue(StringPool.formatInts2(317, 16, 5), ""));
    entries.add(new KeyValue(StringPool.formatInts2(333, 14, 52), ""));
    entries.add(new KeyValue(StringPool.formatInts2(347, 16, 127), ""));
    entries.add(new KeyValue(StringPool.formatInts2(363, 13, 124), ""));
    entries.add(new KeyValue(StringPool.formatInts2(376, 12, 50), ""));
    entries.add(new KeyValue(StringPool.formatInts2(388, 6, 83), ""));
    entries.add(new KeyValue(StringPool.formatInts2(394, 4, 115), ""));
    entries.add(new KeyValue(StringPool.formatInts2(398, 4, 90), ""));
    entries.add(new KeyValue(StringPool.formatInts2(402, 6, 4), ""));
    entries.add(new KeyValue(StringPool.formatInts2(408, 7, 56), ""));
    entries.add(new KeyValue(StringPool.formatInts2(415, 4, 73), ""));
    entries.add(new KeyValue(StringPool.formatInts2(419, 4, 24), ""));
    entries.add(new KeyValue(StringPool.formatInts2(423, 8, 64), ""));
    entries.add(new KeyValue(StringPool.formatInts2(431, 17, 42), ""));
    entries.add(new KeyValue(StringPool.formatInts2(448, 13, 111), ""));
    entries.add(new KeyValue(StringPool.formatInts2(461, 8, 53), ""));
    entries.add(new KeyValue(StringPool.formatInts2(469, 19, 107), ""));
    entries.add(new KeyValue(StringPool.formatInts2(488, 13, 96), ""));
    entries.add(new KeyValue(StringPool.formatInts2(501, 4, 28), ""));
    entries.add(new KeyValue(StringPool.formatInts2(505, 8, 48), ""));
    entries.add(new KeyValue(StringPool.formatInts2(513, 12, 107), ""));
    entries.add(new KeyValue(StringPool.formatInts2(525, 18, 87), ""));
    entries.add(new KeyValue(StringPool.formatInts2(543, 19, 37), ""));
    entries.add(new KeyValue(StringPool.formatInts2(562, 5, 15), ""));
    entries.add(new KeyValue(StringPool.formatInts2(567, 7, 31), ""));
    entries.add(new KeyValue(StringPool.formatInts2(574, 7, 23), ""));
    entries.add(new KeyValue(StringPool.formatInts2(581, 11, 78), ""));
    entries.add(new KeyValue(StringPool.formatInts2(592, 6, 33), ""));
    entries.add(new KeyValue(StringPool.formatInts2(598, 10, 12), ""));
    entries.add(new KeyValue(StringPool.formatInts2(608, 25, 11), ""));
    entries.add(new KeyValue(StringPool.formatInts2(633, 17, 83), ""));
    entries.add(new KeyValue(StringPool.formatInts2(650, 10, 47), ""));
    entries.add(new KeyValue(StringPool.formatInts2(660, 4, 13), ""));
    entries.add(new KeyValue(StringPool.formatInts2(664, 3, 29), ""));
    entries.add(new KeyValue(StringPool.formatInts2(667, 16, 67), ""));
  }

  /**
   * Index 0 yields the empty pad entry; an index at or past the Vector's size makes Vector.get
   * throw ArrayIndexOutOfBoundsException.
   */
  public KeyValue get(int index) {
    return (KeyValue) entries.get(index);
  }

  /**
   * Removes entries from the end, oldest added first, until size is at most needed. Example: after
   * add("ab", "cde") and add("x", ""), size is 37 + 33 = 70; evict(40) removes the "ab" entry at
   * the end, leaving 33.
   */
  public void evict(int needed) {
    while (size > needed) {
      int last = entries.size() - 1;
      KeyValue removed = (KeyValue) entries.get(last);
      entries.remove(removed);
      // The subtraction uses the same formula as add, so size returns to exactly what it was
      // before that entry was added.
      size = size
          - (removed.name.length() + removed.value.length() + 32);
    }
  }

  /**
   * Inserting at 62 shifts earlier added entries up by one index. size grows without any limit
   * check here, so a caller wanting a cap must call evict.
   */
  public void add(String name, String value) {
    entries.add(62, new KeyValue(name, value));
    size = size + (name.length() + value.length() + 32);
  }
}
