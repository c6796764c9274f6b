package app.text;

/** Sponge digest with 256 output bits and a rate of 168. */
public class ShakeDigest extends SpongeDigest {
    public ShakeDigest() {
        this.mode = 256;
        this.blockSize = 168;
    }
}
