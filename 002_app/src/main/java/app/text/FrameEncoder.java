package app.text;

/**
 * A frame that encodes a {@link HeaderSpec}, a {@link TrailerSpec} and, when present, a
 * {@link RecordHandler}, wrapped in an outer tag.
 */
public class FrameEncoder extends CodecStage {
    public AsnInteger header;
    public TrailerSpec body;
    public RecordHandler trailer;
    public boolean headerChecked;

    public FrameEncoder() {
        this.header = new AsnInteger();
        this.body = new TrailerSpec();
        this.trailer = new RecordHandler();
        this.headerChecked = false;
        // Outer tag 0x30
        this.type = 0x30;
    }

    /**
     * Serialize this frame to a {@link ByteSink}.
     * Encodes the header, body, and (if present) trailer,
     * then wraps the result in the outer tag.
     */
    @Override
    public void writeTo(ByteSink sink) throws CodecException {
        ByteSink encoded = new ByteSink();
        encoded.writeIntegerWithTag(header.value, header.type);
        body.writeTo(encoded);
        if (trailer.verify) {
            trailer.writeTo(encoded);
        }
        encoded.encodeTag = type;
        sink.write(encoded.toEncodedValue());
    }

    /**
     * Parse a frame from raw bytes starting at {@code offset}.
     * Returns the position reached; parsing stops early
     * if a part is not complete yet.
     */
    @Override
    public int readBody(byte[] data, int offset) {
        int pos = offset;
        pos = header.parseAt(data, pos);
        if (!header.done) return pos;
        pos = body.parseAt(data, pos);
        if (!body.done) return pos;
        if (!headerChecked) {
            if (pos >= data.length) return pos;
            // A following 0x30 tag means a trailer is present
            int nextTag = data[pos] & 0xFF;
            if (nextTag == 0x30) {
                trailer.verify = true;
            }
            headerChecked = true;
        }
        if (trailer.verify) {
            pos = trailer.parseAt(data, pos);
            if (!trailer.done) return pos;
        }
        return skipEndMarker(data, pos);
    }
}
