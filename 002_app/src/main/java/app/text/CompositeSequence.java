package app.text;

/**
 * CompositeSequence: SEQUENCE built from three child stages.
 *
 * <pre>
 *   type = 0x30 (SEQUENCE) — set in the ctor.
 *
 *   writeTo(out) writes version and serial into a ByteSink, appends the
 *   name stage's data under its own tag, sets encodeTag to type, and
 *   emits one TLV via out.write.
 *
 *   readBody(data, pos) drives each stage in order and stops at the first
 *   stage that is not done.
 * </pre>
 */
public class CompositeSequence extends CodecStage {

    public CompositeEncoder version = new CompositeEncoder();
    public SuffixStage serial = new SuffixStage();
    public RawBlock name = new RawBlock();

    /**
     * CTOR defines the container as SEQUENCE.
     */
    public CompositeSequence() {
        super();
        type = 48;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeTo(ByteSink out)
            throws CodecException {
        ByteSink encoded = new ByteSink();
        // Children are written as version, serial, name, the same order readBody expects.
        version.writeTo(encoded);   // 0: version
        serial.writeTo(encoded);   // 1: serial

        // name is emitted as its raw buffer under its own type rather than through its writeTo.
        encoded.writeBitString(name.buffer, name.type);   // 2: name, raw bytes under its tag
        encoded.encodeTag = type;
        out.write(encoded.toEncodedValue());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int readBody(byte[] src, int offset) {
        // Defer to the set of data blocks to extract these composite values.
        int pos = version.parseAt(src, offset);
        // If a stage is not done, the position reached so far is returned and later stages are not
        // parsed.
        if (!version.done) return pos;
        pos = serial.parseAt(src, pos);
        if (!serial.done) return pos;
        pos = name.parseAt(src, pos);
        if (!name.done) return pos;
        // The end marker is skipped only after all three stages are done.
        return skipEndMarker(src, pos);
    }

}
