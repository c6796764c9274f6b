package app.text;

/**
 * Three elements in a fixed order: header integer, body, trailer. writeTo and readBody must keep
 * the same order.
 */
public class CompositeEncoder extends CodecStage {

    /**
     * The first element of this message.
     */
    public AsnInteger header = new AsnInteger();

    /**
     * The second element of this message.
     */
    public TaggedMessage body = new TaggedMessage();

    /**
     * The third element of this message.
     */
    public ResetFlagTask trailer = new ResetFlagTask();


    /**
     * Initializes a new CompositeEncoder object.
     */
    public CompositeEncoder() {
        // writeTo applies this value as the tag around the combined bytes of all three elements.
        this.type = 48;
    }


    /**
     * Writes this message to the output.
     *
     */
    @Override
    public void writeTo(ByteSink output) throws CodecException {
        // The elements go into a separate sink first, so the outer tag wraps their combined bytes.
        ByteSink outputItem = new ByteSink();
        outputItem.writeIntegerWithTag(this.header.value, this.header.type);


        body.writeTo(outputItem);

        outputItem.writeTagged(this.trailer.buffer, this.trailer.type);

        outputItem.encodeTag = this.type;
        output.write(outputItem.toEncodedValue());
    }


    /**
     * Reads the body.
     *
     * @param buffer     the buffer
     * @param bufferPostion the offset
     * @return the next read position
     */
    @Override
    public int readBody(byte[] buffer, int bufferPostion) {
        // The next position to be read if actual reading does not end with this method.
        int nextPosX;
        boolean flaX;

        // Each element that is not yet done stops parsing and returns the position to resume from.
        // Later elements are only attempted once earlier ones are done.
        nextPosX = this.header.parseAt(buffer, bufferPostion);

        flaX = this.header.done;

        if (!flaX) {
            return nextPosX;
        }

        nextPosX = this.body.parseAt(buffer, nextPosX);

        if (!this.body.done) {
            return nextPosX;
        }

        nextPosX = this.trailer.parseAt(buffer, nextPosX);

        if (!this.trailer.done) {
            return nextPosX;
        }

        return skipEndMarker(buffer, nextPosX);
    }
}
