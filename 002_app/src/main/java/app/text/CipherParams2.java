package app.text;

public class CipherParams2 extends RoundedCipher {

    public CipherParams2() {
        this.keySize = 144;
        this.blockSize = 224;
        init();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        CipherParams2 cloned = new CipherParams2();
        copyTo(cloned);
        return cloned;
    }
}
