/*
 * Binary tree node holding two child links and a char symbol.
 */
package app.text;

public class HuffmanNode {
    public HuffmanNode left;
    public HuffmanNode right;
    public char symbol;

    public HuffmanNode(HuffmanNode parent, HuffmanNode left, HuffmanNode right) {
        this.left = left;
        this.right = right;
    }
}
