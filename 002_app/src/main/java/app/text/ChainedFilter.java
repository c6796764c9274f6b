/*
 * Encodes and decodes a sequence holding an object identifier header followed by a non-strict body
 * stage. Writing collects both parts in a nested sink before emitting them as one value. Reading
 * stops early whenever either part is still incomplete.
 */
package app.text;

/**
 * A stage made of a header stage followed by a body stage.
 */
public class ChainedFilter extends CodecStage {

    public ObjectIdentifier header = new ObjectIdentifier();
    public CodecStage body = new CodecStage();

    {
        type = 48;
        body.strict = false;
    }

    @Override
    public void writeTo(ByteSink sink) throws CodecException {
        ByteSink nested = new ByteSink();
        nested.writeOid(header.oid);
        body.writeTo(nested);
        nested.useSequenceTag();
        sink.write(nested.toEncodedValue());
    }

    @Override
    public int readBody(byte[] buffer, int offset) {
        offset = header.parseAt(buffer, offset);
        // Returning here without parsing the body lets a later call resume once more bytes arrive.
        if (!header.done) {
            return offset;
        }

        offset = body.parseAt(buffer, offset);
        if (!body.done) {
            return offset;
        }
        body.resetType();

        return skipEndMarker(buffer, offset);
    }
}
