package app.text;

public class LargeBufferConfig extends SpongeDigest {


    /**
     * Initializes a new LargeBufferConfig object.
     */
    public LargeBufferConfig() {
        this.hashBitLength = 512;

        this.rto = 136;
    }
}
