/*
 * Encodes and decodes a structure with tag 48: one leading integer, eight integer codecs in fixed
 * order, and an optional trailing sequence. writeTo concatenates them into one inner sink and
 * wraps the result. readBody parses the same fields in the same order, each starting where the
 * previous one ended. The started flag and padding.verify persist between calls, so the presence
 * of the optional part is decided only once.
 */
package app.text;

public class ExtensionList
    extends CodecStage {
    public AsnInteger headerBlock = new AsnInteger();
    public ASN1IntegerCodec entry1 = new ASN1IntegerCodec();
    public ASN1IntegerCodec entry2 = new ASN1IntegerCodec();
    public ASN1IntegerCodec entry3 = new ASN1IntegerCodec();
    public ASN1IntegerCodec entry4 = new ASN1IntegerCodec();
    public ASN1IntegerCodec entry5 = new ASN1IntegerCodec();
    public ASN1IntegerCodec entry6 = new ASN1IntegerCodec();
    public ASN1IntegerCodec entry7 = new ASN1IntegerCodec();
    public ASN1IntegerCodec entry8 = new ASN1IntegerCodec();
    public SequenceRecord padding = new SequenceRecord();
    /**
     * Set once the presence of the optional trailing sequence has been decided; nothing in this
     * file clears it.
     */
    public boolean started = false;

    public ExtensionList() {
        super();
        this.type = 48;
    }

    public void writeTo(ByteSink pOutput) throws CodecException {
        var encoder = new ByteSink();
        var header = this.headerBlock;
        // The header is written from its value and type directly rather than through its own
        // writeTo. With type 2, this gives the same tagged integer that AsnInteger.writeTo
        // produces.
        encoder.writeIntegerWithTag(header.value, header.type);
        this.entry1.writeTo(encoder);
        this.entry2.writeTo(encoder);
        this.entry3.writeTo(encoder);
        this.entry4.writeTo(encoder);
        this.entry5.writeTo(encoder);
        this.entry6.writeTo(encoder);
        this.entry7.writeTo(encoder);
        this.entry8.writeTo(encoder);
        var optional = this.padding;
        // The trailing sequence is written only when done is set. Its tag is forced to 48 first,
        // whatever type it held before.
        if (optional.done) {
            optional.type = 48;
            optional.writeTo(encoder);
        }

        encoder.encodeTag = this.type;
        pOutput.write(encoder.toEncodedValue());
    }

    public int readBody(byte[] pInput, int pOffset) {
        // Each field is parsed in turn. The first one that is not yet done stops the walk and
        // returns the offset it reached, so later fields are not touched until the earlier ones
        // finish.
        var pos = this.headerBlock.parseAt(pInput, pOffset);
        if (!this.headerBlock.done) {
            return pos;
        } else {
            var first = this.entry1;
            pos = first.parseAt(pInput, pos);
            if (!first.done) {
                return pos;
            } else {
                var second = this.entry2;
                var next = second.parseAt(pInput, pos);
                if (!second.done) {
                    return next;
                } else {
                    var third = this.entry3;
                    pos = third.parseAt(pInput, next);
                    if (!third.done) {
                        return pos;
                    } else {
                        var fourth = this.entry4;
                        next = fourth.parseAt(pInput, pos);
                        if (!fourth.done) {
                            return next;
                        } else {
                            pos = this.entry5.parseAt(pInput, next);
                            if (!this.entry5.done) {
                                return pos;
                            } else {
                                next = this.entry6.parseAt(pInput, pos);
                                if (!this.entry6.done) {
                                    return next;
                                } else {
                                    pos = this.entry7.parseAt(pInput, next);
                                    if (!this.entry7.done) {
                                        return pos;
                                    } else {
                                        next = this.entry8.parseAt(pInput, pos);
                                        if (!this.entry8.done) {
                                            return next;
                                        } else {
                                            // the optional trailing sequence is detected once, by its tag byte
                                            if (!this.started) {
                                                // If the input ends right after entry8, started
                                                // stays false, so the tag check can still run on a
                                                // later call.
                                                if (next >= pInput.length) {
                                                    return this.skipEndMarker(pInput, next);
                                                }

                                                // The optional part counts as present only when the
                                                // next byte is 48. For example, a following byte
                                                // 0x30 parses it, while any other byte skips
                                                // straight to the end marker.
                                                this.padding.verify = (pInput[next] & 255) == 48;

                                                this.started = true;
                                            }

                                            pos = next;
                                            if (this.padding.verify) {
                                                pos = this.padding.parseAt(pInput, next);
                                            }

                                            // The end marker is skipped whether or not the
                                            // optional part was present.
                                            pos = this.skipEndMarker(pInput, pos);
                                            return pos;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
