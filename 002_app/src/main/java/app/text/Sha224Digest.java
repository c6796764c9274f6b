/*
 * Reuses the parent's 256-bit digest machinery with mode 224 and its own eight starting hash
 * words. clone makes a fresh instance and copies this one's state into it through copyTo.
 */
package app.text;

public class Sha224Digest
    extends Sha256Digest {
    public Sha224Digest() {
        super();
        this.mode = 224;
        this.init();
    }

    public Object clone() throws CloneNotSupportedException {
        var copy = new Sha224Digest();
        this.copyTo(copy);
        return copy;
    }

    public void init() {
        super.init();
        var words = this.hashState;
        words[0] = -1056596264;
        words[1] = 914150663;
        words[2] = 812702999;
        words[3] = -150054599;
        words[4] = -4191439;
        words[5] = 1750603025;
        words[6] = 1694076839;
        words[7] = -1090891868;
    }
}
