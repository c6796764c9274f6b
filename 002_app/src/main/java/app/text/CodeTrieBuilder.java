/*
 * Builds a binary decoding tree from HuffmanCodec's matching code and symbol lists. Each code's
 * bits are walked from the root, missing children are created along the way, and the node reached
 * after the last bit gets the symbol.
 */
package app.text;

public class CodeTrieBuilder {
   public HuffmanNode root = new HuffmanNode((HuffmanNode)null, (HuffmanNode)null, (HuffmanNode)null);

   public CodeTrieBuilder() {
      for(int index = 0; index < HuffmanCodec.codes.size(); ++index) {
         byte[] code = (byte[])HuffmanCodec.codes.get(index);
         char symbol = ((Character)HuffmanCodec.symbols.get(index)).charValue();
         HuffmanNode node = this.root;

         for(int bit = 0; bit < code.length; ++bit) {
            // Any bit value other than 1 counts as 0 and steps left.
            if(code[bit] != 1) {
               if(node.left == null) {
                  node.left = new HuffmanNode(node, (HuffmanNode)null, (HuffmanNode)null);
               }

               node = node.left;
            } else {
               if(node.right == null) {
                  node.right = new HuffmanNode(node, (HuffmanNode)null, (HuffmanNode)null);
               }

               node = node.right;
            }
         }

         node.symbol = Character.valueOf(symbol);
      }

   }
}
