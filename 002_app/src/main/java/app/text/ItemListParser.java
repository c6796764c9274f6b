/*
 * Parses the bytes with TrailerSpec and requires the body's tagged value to be a SequenceEncoder;
 * otherwise it throws CodecException. The sequence's blocks are appended to items and ordered by
 * KeyCodec2.orderChain, and the first one becomes rootEntry, which is null when there are no
 * blocks. Repeated parse calls keep adding to the same vector.
 */
package app.text;

import java.util.Vector;

public class ItemListParser {
    public Vector items = new Vector();
    public CipherContext3 rootEntry;

    public ItemListParser() {
        byte[] bytes = SdkStreamBase.emptyBytes;
        this.rootEntry = null;
    }

    public void parse(byte[] data) {
        TrailerSpec p = new TrailerSpec();
        p.parse(data);
        CodecStage root = p.body.taggedValue;
        if (root instanceof SequenceEncoder) {
            SequenceEncoder seq = (SequenceEncoder) root;
            for (int i = 0; i < seq.optionalField.blockCount(); i++) {
                this.items.add(seq.optionalField.getBlock(i));
            }
            KeyCodec2.orderChain(this.items);
            this.rootEntry = this.items.size() == 0 ? null : new CipherContext3((ASN1AnyCodec) this.items.get(0));
            return;
        }
        throw new CodecException(271, StringPool.formatTriple(18921, 38, 117));
    }
}
