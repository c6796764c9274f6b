/*
 * BlockRecord stores one record's kind and variant codes, a label, payload, extra data, a counter,
 * a key holder and an EC key held in a ParserState, and fillAttributes turns whichever of these
 * are set into attributes. The static helpers move an EC key between ParserState.mainState and a
 * JSON object. writeKeyBlock maps the position to a curve string and encodes publicKey,
 * sharedSecret and privateSeed with StringDecoder.writeDeflated, while parseKeyFile and
 * readKeyBlock walk the JSON members and decode them back with writeDeflatedString. Integer kind
 * and variant codes map to name constants and to a default block size, and reset2 is the single
 * path back to the empty state.
 */
package app.text;

import java.util.Vector;

public class BlockRecord extends EncodedRecord {
    /**
     * Built once at class load; getKindName selects among these by kind2 from 0 to 16, so their
     * declaration order has no effect.
     */
    public static final String KIND_NAME_0 = ErrorMessages.formatPartThree(0, 6, 3);
    public static final String KIND_NAME_1 = ErrorMessages.formatPartThree(6, 8, 65);
    public static final String KIND_NAME_10 = ErrorMessages.formatPartThree(82, 14, 123);
    public static final String KIND_NAME_11 = ErrorMessages.formatPartThree(96, 9, 57);
    public static final String KIND_NAME_12 = ErrorMessages.formatPartThree(105, 9, 15);
    public static final String KIND_NAME_13 = ErrorMessages.formatPartThree(114, 9, 74);
    public static final String KIND_NAME_14 = ErrorMessages.formatPartThree(123, 18, 84);
    public static final String KIND_NAME_15 = ErrorMessages.formatPartThree(141, 18, 104);
    public static final String KIND_NAME_16 = ErrorMessages.formatPartThree(159, 18, 9);
    public static final String KIND_NAME_2 = ErrorMessages.formatPartThree(14, 12, 89);
    public static final String KIND_NAME_3 = ErrorMessages.formatPartThree(26, 6, 78);
    public static final String KIND_NAME_4 = ErrorMessages.formatPartThree(32, 6, 10);
    public static final String KIND_NAME_5 = ErrorMessages.formatPartThree(38, 6, 94);
    public static final String KIND_NAME_6 = ErrorMessages.formatPartThree(44, 3, 30);
    public static final String KIND_NAME_7 = ErrorMessages.formatPartThree(47, 7, 61);
    public static final String KIND_NAME_8 = ErrorMessages.formatPartThree(54, 14, 120);
    public static final String KIND_NAME_9 = ErrorMessages.formatPartThree(68, 14, 116);
    /**
     * Variant names for variant codes 0 to 5, read only through getVariantName.
     */
    public static final String VARIANT_NAME_0 = ErrorMessages.formatPartThree(177, 13, 106);
    public static final String VARIANT_NAME_1 = ErrorMessages.formatPartThree(190, 13, 42);
    public static final String VARIANT_NAME_2 = ErrorMessages.formatPartThree(203, 13, 16);
    public static final String VARIANT_NAME_3 = ErrorMessages.formatPartThree(216, 7, 80);
    public static final String VARIANT_NAME_4 = ErrorMessages.formatPartThree(223, 7, 126);
    public static final String VARIANT_NAME_5 = ErrorMessages.formatPartThree(230, 7, 122);
    /**
     * kind2 drives getKindName and every isKind predicate, and reset2 sets it back to 0.
     */
    public int kind2;
    /**
     * A value of 0 or less tells getBlockSize to derive the size from variant.
     */
    public int blockSize;
    public KeyHolder buffer;
    public int counter;
    public ByteBuffer extraData;
    /**
     * The key is serialised into the attributes only while keys.isEmpty() is false.
     */
    public ParserState keys;
    public ByteBuffer label2;
    public ByteBuffer payload;
    public int variant;

    /**
     * Every buffer is allocated before reset2 runs, because reset2 calls clear or reset on each
     * one and would fail on a null field.
     */
    public BlockRecord() {
        this.label2 = new ByteBuffer();
        this.payload = new ByteBuffer();
        this.extraData = new ByteBuffer();
        this.keys = new ParserState();
        this.buffer = new KeyHolder();
        reset2();
    }

    // Writes the key as a JSON object: type "EC", curve, coordinates x and y and, unless pending, d.
    public static void writeKeyBlock(ParserState parserState, ByteBuffer byteBuffer) {
        String formatPartThree;
        // Only positions 0, 1, 2 and 10 pick a curve string; any other position throws
        // CodecException 101 before any JSON is built.
        int position = parserState.getPosition();
        if (position == 0) {
            formatPartThree = ErrorMessages.formatPartThree(261, 5, 96);
        } else if (position == 1) {
            formatPartThree = ErrorMessages.formatPartThree(266, 5, 24);
        } else if (position == 2) {
            formatPartThree = ErrorMessages.formatPartThree(271, 5, 66);
        } else if (position != 10) {
            throw new CodecException(101, ErrorMessages.formatPartThree(285, 17, 122));
        } else {
            formatPartThree = ErrorMessages.formatPartThree(276, 9, 38);
        }
        JsonWriter jsonWriter = new JsonWriter(null, new Object());
        jsonWriter.beginObject();
        jsonWriter.writeNameToken(ErrorMessages.formatPartThree(302, 3, 39), "EC", 2);
        jsonWriter.writeNameToken(ErrorMessages.formatPartThree(305, 3, 92), formatPartThree, 2);
        ByteBuffer byteBuffer2 = new ByteBuffer();
        // byteBuffer2 is shared by x, y and d, so it is cleared before each later value is encoded
        // into it.
        byte[] nullToEmptyArray = HeaderEncoder.nullToEmptyArray(parserState.mainState.publicKey);
        StringDecoder.writeDeflated(nullToEmptyArray, 0, nullToEmptyArray.length, byteBuffer2);
        String xText = byteBuffer2.toText();
        jsonWriter.writeName("x");
        jsonWriter.writeValue(xText, 2);
        byte[] nullToEmptyArray2 = HeaderEncoder.nullToEmptyArray(parserState.mainState.sharedSecret);
        byteBuffer2.clear();
        StringDecoder.writeDeflated(nullToEmptyArray2, 0, nullToEmptyArray2.length, byteBuffer2);
        String yText = byteBuffer2.toText();
        jsonWriter.writeName("y");
        jsonWriter.writeValue(yText, 2);
        // When lacksSecret() is true the object carries only the type, curve, x and y members.
        if (!parserState.lacksSecret()) {
            byte[] nullToEmptyArray3 = HeaderEncoder.nullToEmptyArray(parserState.mainState.privateSeed);
            byteBuffer2.clear();
            StringDecoder.writeDeflated(nullToEmptyArray3, 0, nullToEmptyArray3.length, byteBuffer2);
            String dText = byteBuffer2.toText();
            jsonWriter.writeName("d");
            jsonWriter.writeValue(dText, 2);
        }
        jsonWriter.endObject();
        // Appends rather than replaces, so callers must clear the target first, as fillAttributes
        // does.
        byteBuffer.append(jsonWriter.getOutput());
    }

    /**
     * The input text goes into pendingName and loadInput reads it, then "$" is appended to core
     * before readKeyBlock starts matching member paths.
     */
    public static void parseKeyFile(String str, ParserState parserState) {
        JsonWriter jsonWriter = new JsonWriter(null, new Object());
        jsonWriter.setIndent(3);
        jsonWriter.pendingName = str;
        jsonWriter.setSlashEscaping(true);
        jsonWriter.loadInput();
        jsonWriter.core.append("$");
        readKeyBlock(jsonWriter, parserState);
    }

    public static void readKeyBlock(JsonWriter jsonWriter, ParserState parserState) {
        ByteBuffer byteBuffer = new ByteBuffer();
        // The writer's current error key is saved here and handed back through writeRaw once the
        // loop ends.
        byteBuffer.set(jsonWriter.getErrorKey());
        ByteBuffer byteBuffer2 = new ByteBuffer();
        ByteBuffer byteBuffer3 = new ByteBuffer();
        ByteBuffer byteBuffer4 = new ByteBuffer();
        ByteBuffer byteBuffer5 = new ByteBuffer();
        // The first lookup uses a fixed path, and every later one is built as a prefix plus an
        // index and ']'. Because i is incremented before use, the second lookup uses index 2, then
        // 3, and so on.
        byteBuffer3.set(ErrorMessages.formatPartThree(308, 3, 124));
        boolean matchesKey = jsonWriter.matchesKey(byteBuffer3.toText());
        int i = 1;
        // The loop stops at the first index that matchesKey rejects, or at once if the type member
        // holds anything other than "EC".
        while (matchesKey) {
            i++;
            // Each matched member yields its name through getErrorMessage and its value through
            // getErrorDetail.
            byteBuffer4.set(jsonWriter.getErrorMessage());
            byteBuffer5.set(jsonWriter.getErrorDetail());
            if (byteBuffer4.equals(ErrorMessages.formatPartThree(311, 3, 113))) {
                if (!byteBuffer5.equals("EC")) {
                    break;
                }
            } else if (byteBuffer4.equals(ErrorMessages.formatPartThree(314, 3, 21))) {
                // An unrecognised curve value leaves the position unchanged instead of failing.
                if (byteBuffer5.equals(ErrorMessages.formatPartThree(317, 5, 57))) {
                    parserState.setPosition(0);
                } else if (byteBuffer5.equals(ErrorMessages.formatPartThree(322, 5, 45))) {
                    parserState.setPosition(1);
                } else if (byteBuffer5.equals(ErrorMessages.formatPartThree(327, 5, 84))) {
                    parserState.setPosition(2);
                } else if (byteBuffer5.equals(ErrorMessages.formatPartThree(332, 9, 99))) {
                    parserState.setPosition(10);
                }
            } else if (byteBuffer4.equals("x")) {
                byteBuffer2.clear();
                // writeDeflatedString reverses the writeDeflated encoding used by writeKeyBlock,
                // and copyRange keeps only the bytes from 0 to length().
                StringDecoder.writeDeflatedString(byteBuffer5.toText(), byteBuffer2);
                byte[] bytes = byteBuffer2.toBytes();
                int i2 = 0;
                int length = byteBuffer2.length();
                parserState.mainState.publicKey = HeaderEncoder.copyRange(bytes, i2, length);
            } else if (byteBuffer4.equals("y")) {
                byteBuffer2.clear();
                StringDecoder.writeDeflatedString(byteBuffer5.toText(), byteBuffer2);
                byte[] bytes2 = byteBuffer2.toBytes();
                int i3 = 0;
                int length2 = byteBuffer2.length();
                parserState.mainState.sharedSecret = HeaderEncoder.copyRange(bytes2, i3, length2);
            } else if (byteBuffer4.equals("d")) {
                byteBuffer2.clear();
                StringDecoder.writeDeflatedString(byteBuffer5.toText(), byteBuffer2);
                byte[] bytes3 = byteBuffer2.toBytes();
                int i4 = 0;
                int length3 = byteBuffer2.length();
                parserState.mainState.privateSeed = HeaderEncoder.copyRange(bytes3, i4, length3);
            }
            byteBuffer3.set(ErrorMessages.formatPartThree(341, 4, 86));
            byteBuffer3.appendInt(i);
            byteBuffer3.appendChar(']');
            matchesKey = jsonWriter.matchesKey(byteBuffer3.toText());
        }
        jsonWriter.writeRaw(byteBuffer.toText());
        // Both scratch buffers are reset afterwards, which also clears the decoded key bytes they
        // still hold.
        byteBuffer5.reset();
        byteBuffer2.reset();
    }

    /**
     * The buffer always ends up holding str, unless str ends with one of the two five-character
     * suffixes; in that case the buffer's prefix(5) text is decoded and replaces the contents.
     */
    public static void unwrapValue(String str, ByteBuffer byteBuffer) {
        byteBuffer.set(str);
        if (byteBuffer.endsWith(ErrorMessages.formatPartThree(345, 5, 110)) || byteBuffer.endsWith(ErrorMessages.formatPartThree(350, 5, 104))) {
            ByteBuffer byteBuffer2 = new ByteBuffer();
            // The prefix is copied into a separate buffer first because byteBuffer is cleared
            // before the decoded bytes are written back into it.
            byteBuffer2.set(byteBuffer.prefix(5));
            byteBuffer.clear();
            StringDecoder.writeDeflatedString(byteBuffer2.toText(), byteBuffer);
        }
    }

    public String getKindName() {
        String str;
        // Any kind2 outside 0 to 16 gives an empty name, yet fillAttributes still adds that empty
        // kind attribute.
        switch (this.kind2) {
            case 0:
                str = KIND_NAME_0;
                break;
            case 1:
                str = KIND_NAME_1;
                break;
            case 2:
                str = KIND_NAME_2;
                break;
            case 3:
                str = KIND_NAME_3;
                break;
            case 4:
                str = KIND_NAME_4;
                break;
            case 5:
                str = KIND_NAME_5;
                break;
            case 6:
                str = KIND_NAME_6;
                break;
            case 7:
                str = KIND_NAME_7;
                break;
            case 8:
                str = KIND_NAME_8;
                break;
            case 9:
                str = KIND_NAME_9;
                break;
            case 10:
                str = KIND_NAME_10;
                break;
            case 11:
                str = KIND_NAME_11;
                break;
            case 12:
                str = KIND_NAME_12;
                break;
            case 13:
                str = KIND_NAME_13;
                break;
            case 14:
                str = KIND_NAME_14;
                break;
            case 15:
                str = KIND_NAME_15;
                break;
            case 16:
                str = KIND_NAME_16;
                break;
            default:
                str = "";
                break;
        }
        return str;
    }

    public void setLabel2(String str) {
        this.label2.set(str);
    }

    public String getLabel() {
        return this.label2.toText();
    }

    public void setExtraData(byte[] bArr) {
        this.extraData.setBytes(bArr);
    }

    public void setBuffer(byte[] bArr) {
        this.buffer.set(bArr);
    }

    public void setCounter(int i) {
        this.counter = i;
    }

    public void setVariant(int i) {
        this.variant = i;
    }

    public int getVariant() {
        return this.variant;
    }

    public String getVariantName() {
        int i = this.variant;
        // Reading the nested ternary from the inside out, variant 0 to 5 returns the matching
        // VARIANT_NAME constant and any other value returns "".
        return i != 0 ? i != 1 ? i != 2 ? i != 3 ? i != 4 ? i != 5 ? "" : VARIANT_NAME_5 : VARIANT_NAME_4 : VARIANT_NAME_3 : VARIANT_NAME_2 : VARIANT_NAME_1 : VARIANT_NAME_0;
    }

    /**
     * The superclass reset runs first, then every local field is cleared. blockSize goes back to 0
     * so that getBlockSize falls back to the variant.
     */
    public void reset2() {
        reset();
        this.label2.clear();
        this.payload.clear();
        this.extraData.clear();
        this.keys.clear();
        this.buffer.reset();
        this.counter = 0;
        this.kind2 = 0;
        this.variant = 0;
        this.blockSize = 0;
    }

    // An explicit block size wins; otherwise the size follows from the variant.
    public int getBlockSize() {
        int i = this.blockSize;
        if (i > 0) {
            return i;
        }
        int i2 = this.variant;
        // Variants 0 and 5 give 32, 1 gives 48, 2 gives 64 and 4 gives 24, while 3 and any unknown
        // variant give 16. For example, with blockSize 0 and variant 2 the result is 64.
        return (i2 == 0 || i2 == 5) ? 32 : i2 != 1 ? i2 != 2 ? i2 != 4 ? 16 : 24 : 64 : 48;
    }

    /**
     * Kinds 14 to 16 satisfy only this predicate, whereas kind 7 satisfies both isOptional and
     * isKindSevenToTen.
     */
    public boolean isExtendedKind() {
        int i = this.kind2;
        return i == 14 || i == 15 || i == 16;
    }

    public boolean isKindSix() {
        return this.kind2 == 6;
    }

    // direct key agreement: no encrypted key goes with it.
    public boolean isOptional() {
        return this.kind2 == 7;
    }

    /**
     * Together with the other range predicates, this splits kinds 0 to 16 into groups, and only
     * kind 6 falls outside every range check.
     */
    public boolean isKindZeroToTwo() {
        int i = this.kind2;
        return i == 0 || i == 1 || i == 2;
    }

    public boolean isKindSevenToTen() {
        int i = this.kind2;
        return i == 7 || i == 8 || i == 9 || i == 10;
    }

    public boolean isKindThreeToFive() {
        int i = this.kind2;
        return i == 3 || i == 4 || i == 5;
    }

    public boolean isKindElevenToThirteen() {
        int i = this.kind2;
        return i == 11 || i == 12 || i == 13;
    }

    /**
     * Variant 3 to 5 and variant 0 to 2 split the known variants; any other code satisfies neither
     * check.
     */
    public boolean isVariantThreeToFive() {
        int i = this.variant;
        return i == 3 || i == 4 || i == 5;
    }

    public boolean isVariantZeroToTwo() {
        int i = this.variant;
        return i == 0 || i == 1 || i == 2;
    }

    /**
     * Attributes are added in a fixed order: kind always, then variant, label, key, payload, extra
     * data, counter and buffer, each only when set. The key block passes 0 as the last argument,
     * the counter passes 3 and every other attribute passes 2. The one scratch buffer is cleared
     * before each use because writeKeyBlock, writeDeflated and appendInt all append.
     */
    @Override
    public void fillAttributes(Vector vector) {
        ByteBuffer byteBuffer = new ByteBuffer();
        EncodedRecord.appendAttribute(vector, ErrorMessages.formatPartThree(237, 3, 16), getKindName(), 2);
        String variantName = getVariantName();
        if (!HeaderEncoder.isEmptyString(variantName)) {
            EncodedRecord.appendAttribute(vector, ErrorMessages.formatPartThree(240, 3, 106), variantName, 2);
        }
        if (this.label2.length() > 0) {
            EncodedRecord.appendAttribute(vector, ErrorMessages.formatPartThree(243, 3, 50), this.label2.toText(), 2);
        }
        if (!this.keys.isEmpty()) {
            byteBuffer.clear();
            writeKeyBlock(this.keys, byteBuffer);
            EncodedRecord.appendAttribute(vector, ErrorMessages.formatPartThree(246, 3, 95), byteBuffer.toText(), 0);
        }
        if (this.payload.length() > 0) {
            byteBuffer.clear();
            StringDecoder.writeDeflated(this.payload.toBytes(), 0, this.payload.length(), byteBuffer);
            EncodedRecord.appendAttribute(vector, ErrorMessages.formatPartThree(249, 3, 18), byteBuffer.toText(), 2);
        }
        if (this.extraData.length() > 0) {
            byteBuffer.clear();
            StringDecoder.writeDeflated(this.extraData.toBytes(), 0, this.extraData.length(), byteBuffer);
            EncodedRecord.appendAttribute(vector, ErrorMessages.formatPartThree(252, 3, 17), byteBuffer.toText(), 2);
        }
        // The counter is written only when it is positive, so 0 and negative values are left out.
        if (this.counter > 0) {
            byteBuffer.clear();
            byteBuffer.appendInt(this.counter);
            EncodedRecord.appendAttribute(vector, ErrorMessages.formatPartThree(255, 3, 98), byteBuffer.toText(), 3);
        }
        if (this.buffer.length() > 0) {
            byteBuffer.clear();
            StringDecoder.writeDeflated(this.buffer.toBytes(), 0, this.buffer.length(), byteBuffer);
            EncodedRecord.appendAttribute(vector, ErrorMessages.formatPartThree(258, 3, 51), byteBuffer.toText(), 2);
        }
    }

    /**
     * Delegates entirely to the superclass clone, so no field of this class is copied here.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
