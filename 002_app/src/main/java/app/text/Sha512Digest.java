/*
 * LongDigest subclass that sets a digest length of 384 and loads its own eight 64-bit starting
 * state words on every reset.
 */
package app.text;

public class Sha512Digest extends LongDigest {
    public Sha512Digest() {
        this.digestLength = 384;
        // Calling reset here loads the state words before first use.
        reset();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Clones by building a fresh instance and copying this one's state into it with copyIn.
        Sha512Digest sha512Digest = new Sha512Digest();
        copyIn(sha512Digest);
        return sha512Digest;
    }

    @Override
    public void reset() {
        // The parent reset runs first, and the state words are written after it.
        super.reset();
        // Initial hash values
        long[] h = this.state;
        h[0] = -3766243637369397544L;
        h[1] = 7105036623409894663L;
        h[2] = -7973340178411365097L;
        h[3] = 1526699215303891257L;
        h[4] = 7436329637833083697L;
        h[5] = -8163818279084223215L;
        h[6] = -2662702644619276377L;
        h[7] = 5167115440072839076L;
    }
}
