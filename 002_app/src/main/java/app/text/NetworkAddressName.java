/*
 * Encodes and parses a tagged name whose form is chosen by the low four bits of its tag. writeTo
 * turns the text into bytes, either the raw string bytes for forms 1, 2 and 6 or four octets for
 * form 7, inside a ByteSink that carries the full tag. parseAt reads the tag byte at a position,
 * delegates to a child codec chosen by the same low bits and converts the child's bytes back to
 * text. Header length and length are copied from the child.
 */
package app.text;

public class NetworkAddressName extends CodecStage {
    public String text;
    public int tagType;
    public NetworkAddressName() {
        this.text = "";
        this.tagType = 0;
        // The default tag 160 has low bits 0, which writeTo rejects, so type must be set to a
        // supported form before encoding.
        this.type = 160;
    }
    @Override
    public void writeTo(final ByteSink sink) throws CodecException {
    final ByteSink ef = new ByteSink();
    ef.encodeTag = this.type;
    this.tagType = (this.type & 0xF);
    switch (this.tagType) {
        case 1:
        case 2:
        case 6: {
            ef.write(this.text.getBytes());
            break;
        }
        case 7: {
            // The text needs exactly four dot-separated parts. Each part is parsed as a decimal
            // int and only its low 8 bits are kept, so "256" becomes 0, and a non-number throws
            // NumberFormatException.
            final String[] octets = HeaderEncoder.splitString(this.text, ".");
            if (octets.length != 4) {
                throw new CodecException(this.text + StringPool.formatTriple(801, 14, 66));
            }
            final byte[] bytes = new byte[4];
            bytes[0] = (byte)(Integer.parseInt(octets[0]) & 0xFF);
            bytes[1] = (byte)(Integer.parseInt(octets[1]) & 0xFF);
            bytes[2] = (byte)(Integer.parseInt(octets[2]) & 0xFF);
            bytes[3] = (byte)(Integer.parseInt(octets[3]) & 0xFF);
            ef.write(bytes);
            break;
        }
        default: {
            throw new CodecException(StringPool.formatTriple(815, 15, 81) + this.type + StringPool.formatTriple(830, 15, 82));
        }
    }
    sink.write(ef.toEncodedValue());
}
    @Override
    public int parseAt(final byte[] data, int pos) {
        // At or past the end of data nothing is consumed and pos is returned unchanged.
        if (pos >= data.length) {
            return pos;
        }
        CodecStage kid = null;
        // The low nibble of the tag byte picks the child: 0 gives a choice sequence, 1, 2 and 6
        // give ArxParams, and anything else gives a ByteBlock.
        int kind = data[pos] & 0xFF & 0xF;
        this.tagType = kind;
        switch (kind) {
            case 0: {
                kid = new ASN1ChoiceSequenceCodec();
                break;
            }
            case 1:
            case 2:
            case 6: {
                kid = new ArxParams();
                break;
            }
            case 7:
            default: {
                kid = new ByteBlock();
                break;
            }
        }
        // The stored tag becomes the nibble with bit 0x80 set, so 0xA7 becomes 0x87, while the
        // child keeps the full byte.
        this.type = (kind | 0x80);
        kid.type = (data[pos] & 0xFF);
        final int rPos = kid.parseAt(data, pos);
        // If the child could not finish, the starting position is returned so no input counts as
        // consumed.
        if (!kid.done) {
            return pos;
        }
        // For form 0 only the matching OID gives text, cut at the first zero byte. Other OIDs fall
        // through to the generic branch, which decodes the child's buffer.
        if (kind == 0 && ((ASN1ChoiceSequenceCodec)kid).headerCodec.oid.equals(StringConstants.constant44)) {
            final byte[] bytes = ((ASN1ChoiceSequenceCodec)kid).choiceCodec.taggedValue.buffer;
            int len = 0;
            while (len < bytes.length && bytes[len] != 0) {
                ++len;
            }
            this.text = HeaderEncoder.toStringRange(bytes, 0, len);
        }
        else if (kind == 7) {
            // Form 7 needs exactly four bytes, shown as unsigned decimals; for example, bytes 0A
            // 00 00 01 give 10.0.0.1.
            if (kid.buffer.length != 4) {
                throw new CodecException(446, StringPool.formatTriple(845, 15, 66));
            }
            this.text = (kid.buffer[0] & 0xFF) + "." + (kid.buffer[1] & 0xFF) + "." + (kid.buffer[2] & 0xFF) + "." + (kid.buffer[3] & 0xFF);
        }
        else {
            this.text = HeaderEncoder.toStringDefault(kid.buffer);
        }
        this.headerLength = kid.headerLength;
        this.length = kid.length;
        // Parsing resumes from the child's end position after it passes through skipEndMarker.
        return this.skipEndMarker(data, rPos);
    }
}
