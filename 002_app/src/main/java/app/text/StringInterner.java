/*
 * Returns one shared String for each distinct run of characters from a StringBuilder, using a
 * chained hash table with a seed taken from the clock. intern hashes the range, walks the matching
 * bucket, and inserts a new node when nothing matches, doubling the table as entries build up.
 */
package app.text;

public class StringInterner {
  public int mask = 31;
  public int size;
  public int seed;
  public Node[] buckets = new Node[mask + 1];
  public StringInterner() {
    seed = (int)System.currentTimeMillis();
  }

  public class Node {
    public Node(String text, int hash, Node next) {
      this.text = text;
      this.hash = hash;
      this.next = next;
    }
    public String text;
    public int hash;
    public Node next;
  }

  /**
   * length acts as the exclusive end, so the run is index up to length; an empty or reversed range
   * returns an empty string without touching the table.
   */
  public String intern(StringBuilder key, int index, int length) {
    int d = length - index;
    if ( d <= 0) {
      return "";
    }
    int i = seed + d;
    i += (i << 7) ^ key.charAt(index);
    for (int j = index + 1; j < length; j++) {
      i += (i << 7) ^ key.charAt(j);
    }
    int hash = seedHash(i);
    int b = hash & mask;
    for (Node n = buckets[b]; n != null; n = n.next) {
      if (n.hash == hash && stringCompare(n.text, key, index, d)){
        return n.text;
      }
    }
    String text = key.substring(index,length);
    buckets[b] = new Node(text, hash, buckets[b]);
    size++;
    // grow once the count before this insert reached the mask
    if (size - 1 == mask){
      // With mask 31 the 32nd insert grows the table to 64 buckets and mask 63, and every node is
      // relinked by its stored hash.
      Node[] old = buckets;
      mask = (mask << 1) + 1;
      buckets = new Node[mask + 1];
      for (Node aOld : old) {
        Node n = aOld;
        while (n != null) {
          int nb = n.hash & mask;
          Node nn = n.next;
          n.next = buckets[nb];
          buckets[nb] = n;
          n = nn;
        }
      }
    }
    return text;
  }
  static int seedHash(int c) {
    c -= c >> 17;
    c -= c >> 11;
    c -= c >> 5;
    return c;
  }
  private static boolean stringCompare(String a, StringBuilder b, int index, int length){

    if (a.length() != length){
      return false;
    }
    for (int n = 0; n < length; n++){
      if (a.charAt(n) != b.charAt(index + n)){
        return false;
      }
    }
    return true;
  }

}
