package app.text;

/**
 * Two elements in a fixed order, header then body. writeTo and readBody must agree on that order.
 */
public class FrameStage extends CodecStage {

    /**
     * The first element of this message.
     */
    public BufferedSegment header = new BufferedSegment();

    /**
     * The second element of this message.
     */
    public RawDataItem body = new RawDataItem();


    /**
     * Initializes a new FrameStage object.
     */
    public FrameStage() {
        // writeTo applies this value as the tag wrapped around both elements.
        this.type = 48;
    }


    /**
     * Writes this message to the output.
     *
     */
    @Override
    public void writeTo(ByteSink output) throws CodecException {
        // Both elements go into a separate sink first, so the outer tag covers their combined
        // bytes.
        ByteSink outputItem = new ByteSink();
        this.header.writeTo(outputItem);

        this.body.writeTo(outputItem);


        outputItem.encodeTag = this.type;
        output.write(outputItem.toEncodedValue());
    }


    /**
     * Reads the body.
     *
     * @param buffer    the buffer
     * @param offset the offset
     * @return the next read position
     */
    @Override
    public int readBody(byte[] buffer, int offset) {
        // The next position to be read if actual reading does not end with this method.
        int nextPosX;
        boolean flaX;

        // An unfinished header returns its resume position without touching body.
        nextPosX = this.header.parseAt(buffer, offset);

        flaX = this.header.done;

        if (!flaX) {
            return nextPosX;
        }

        nextPosX = this.body.parseAt(buffer, nextPosX);

        if (!this.body.done) {
            return nextPosX;
        }

        return skipEndMarker(buffer, nextPosX);
    }
}
