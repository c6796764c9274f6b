/*
 * Parses a text key record. The first line is a label and everything after it is armored data that
 * must decode to exactly 14 child elements. Each child is stored under a fixed KEY_FIELD name in
 * fields. Child 9 holds the key itself as text, and its prefix decides whether it is parsed as PEM
 * into a KeyMaterial or dearmored into a CipherContext3, whose keyMaterial is then used. The
 * resulting keyEntry gets the whole fields table as its properties.
 */
package app.text;

import java.util.Hashtable;

public class KeyArmorParser {
    public static final String KEY_FIELD_0 = StringPool.formatTriple(18959, 15, 61);
    public static final String KEY_FIELD_1 = StringPool.formatTriple(18974, 14, 57);
    public static final String KEY_FIELD_2 = StringPool.formatTriple(18988, 16, 69);
    public static final String KEY_FIELD_3 = StringPool.formatTriple(19004, 22, 5);
    public static final String KEY_FIELD_4 = StringPool.formatTriple(19026, 23, 16);
    public static final String KEY_FIELD_5 = StringPool.formatTriple(19049, 23, 28);
    public static final String KEY_FIELD_6 = StringPool.formatTriple(19072, 18, 43);
    public static final String KEY_FIELD_7 = StringPool.formatTriple(19090, 28, 124);
    public static final String KEY_FIELD_8 = StringPool.formatTriple(19118, 18, 37);
    public static final String KEY_FIELD_9 = StringPool.formatTriple(19136, 20, 60);
    public static final String KEY_FIELD_10 = StringPool.formatTriple(19156, 21, 124);
    public static final String KEY_FIELD_11 = StringPool.formatTriple(19177, 13, 94);
    public static final String KEY_FIELD_12 = StringPool.formatTriple(19190, 16, 14);
    public static final String KEY_FIELD_13 = StringPool.formatTriple(19206, 25, 43);
    public static final String KEY_FIELD_14 = StringPool.formatTriple(19231, 24, 33);
    public CipherContext3 secretKeyEntry = null;
    public KeyMaterial keyEntry = null;
    /**
     * Not cleared between parse calls, so a second parse overwrites the same keys in this shared
     * table; keyEntry.properties refers to the same object.
     */
    public Hashtable fields = new Hashtable();

    public void parse(String str) throws CodecException {
        try {
            // Normalizes CRLF and lone CR to LF, so the split below finds the first line break
            // whatever the line-ending style.
            str = str.replace("\r\n", "\n").replace("\r", "\n");
            int indexOf = str.indexOf("\n");
            if (indexOf < 0) {
                throw new CodecException(202, StringPool.formatTriple(19255, 67, 7));
            }
            ByteSink byteSink = new ByteSink(KeyCodec2.decodeArmored(HeaderEncoder.substringRange(str, indexOf + 1, str.length()), StringPool.formatTriple(19322, 12, 112)));
            byteSink.parseAll();
            // Any other element count is rejected, so all fourteen getChild reads below stay in
            // range.
            if (byteSink.getChildCount() == 14) {
                String substring = str.substring(0, indexOf);
                this.fields.put(KEY_FIELD_0, substring);
                this.fields.put(KEY_FIELD_1, byteSink.getChild(0).readInt());
                this.fields.put(KEY_FIELD_2, byteSink.getChild(1).readBytes());
                this.fields.put(KEY_FIELD_3, byteSink.getChild(2).readBytes());
                this.fields.put(KEY_FIELD_4, byteSink.getChild(3).readBytes());
                this.fields.put(KEY_FIELD_5, byteSink.getChild(4).readBytes());
                this.fields.put(KEY_FIELD_6, byteSink.getChild(5).readBytes());
                this.fields.put(KEY_FIELD_7, byteSink.getChild(6).readBytes());
                this.fields.put(KEY_FIELD_8, byteSink.getChild(7).readBytes());
                this.fields.put(KEY_FIELD_9, byteSink.getChild(8).readBytes());
                String utf8String = HeaderEncoder.toUtf8String(byteSink.getChild(9).readBytes());
                this.fields.put(KEY_FIELD_10, utf8String);
                this.fields.put(KEY_FIELD_11, byteSink.getChild(10).readBytes());
                this.fields.put(KEY_FIELD_12, HeaderEncoder.trimNullTerminated(byteSink.getChild(11).readBytes()));
                // Children 12 and 13 must be base-10 decimal text; a NumberFormatException is
                // caught below and rethrown as a CodecException.
                this.fields.put(KEY_FIELD_13, Long.parseLong(HeaderEncoder.toUtf8String(byteSink.getChild(12).readBytes()), 10));
                this.fields.put(KEY_FIELD_14, Long.parseLong(HeaderEncoder.toUtf8String(byteSink.getChild(13).readBytes()), 10));
                if (!utf8String.startsWith(StringPool.formatTriple(19367, 27, 32))) {
                    this.keyEntry = new KeyMaterial();
                    KeyCodec2.parsePem(this.keyEntry, utf8String);
                } else {
                    // Key text with the special prefix is dearmored and wrapped in CipherContext3,
                    // and keyEntry then shares its keyMaterial.
                    this.secretKeyEntry = new CipherContext3(HeaderEncoder.dearmorWithLabel(HeaderEncoder.getUtf8Bytes(utf8String), StringPool.formatTriple(19394, 11, 25)));
                    this.keyEntry = this.secretKeyEntry.keyMaterial;
                }
                this.keyEntry.properties = this.fields;
                return;
            }
            throw new CodecException(202, StringPool.formatTriple(19334, 33, 28));
        } catch (Exception e) {
            // Every failure, including the CodecExceptions thrown above, is rethrown with code 202
            // and the cause's message added to a fixed prefix.
            throw new CodecException(202, StringPool.formatTriple(19405, 36, 112) + CodecException.messageOf(e));
        }
    }
}
