package app.text;

/**
 * Only sets mode and blockSize; all other behavior comes from SpongeDigest.
 */
public class LargeBufferConfig extends SpongeDigest {


    /**
     * Initializes a new LargeBufferConfig object.
     */
    public LargeBufferConfig() {
        this.mode = 512;

        this.blockSize = 136;
    }
}
