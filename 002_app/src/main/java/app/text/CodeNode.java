package app.text;

/**
 * Node of a binary code tree: leaves carry an index, inner nodes the summed
 * weight of their two children.
 */
public class CodeNode {

  /**
   * Both children must be non-null; e.g. child weights 3 and 5 give 8.
   */
  public CodeNode(CodeNode left, CodeNode right) {
    this.left = left;
    this.right = right;
    this.weight = left.weight + right.weight;
    this.index = -1; // Inner nodes have no index
  }

  public CodeNode(int weight, int index) {
    this.weight = weight;
    this.index = index;
    this.left = null;
    this.right = null;
  }

  /**
   * Stores each leaf's depth, counted from the given start, at its index.
   */
  public void encode(byte[] buffer, int depth) {
    if (left == null) {
      // Leaf node, store its depth at its index
      buffer[index] = (byte) depth;
    } else {
      // Internal node, recurse
      left.encode(buffer, depth + 1);
      right.encode(buffer, depth + 1);
    }
  }

  public int weight;
  public int index;
  public CodeNode left;
  public CodeNode right;
}
