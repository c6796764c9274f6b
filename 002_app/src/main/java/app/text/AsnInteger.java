/*
 * Holds an integer tagged 2 and rebuilds a signed int from up to four big-endian content bytes in
 * finish.
 */
package app.text;

public class AsnInteger
    extends CodecStage {
    public int value;

    public AsnInteger() {
        super();
        this.type = 2;
    }

    public void writeTo(ByteSink pOutput) throws CodecException {
        pOutput.writeIntegerWithTag(this.value, this.type);
    }

    public void finish() {
        // More than four content bytes cannot fit an int, so they are rejected before decoding.
        if (this.length > 4) {
            throw new CodecException(446,
                StringPool.formatVector(147, 15, 29));
        }

        // sign-extend from the first content byte
        var sign = ((this.buffer[0] & 128) != 0 ? -1 : 0);
        // Seeding with -1 when the top bit is set keeps the sign through the shifts. For example,
        // bytes FF 7F give (-1<<8 | FF) = -1, then (-1<<8 | 7F) = -129.
        this.value = sign;
        for (var i = 0; i < this.length; ++i) {
            this.value = this.value << 8 | buffer[i] & 255;
        }
    }
}
