/*
 * Sets blockSize to 144 and mode to 224 before init; clone builds a fresh instance and fills it
 * through copyTo.
 */
package app.text;

public class CipherParams2 extends RoundedCipher {

    public CipherParams2() {
        this.blockSize = 144;
        this.mode = 224;
        init();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        CipherParams2 cloned = new CipherParams2();
        copyTo(cloned);
        return cloned;
    }
}
