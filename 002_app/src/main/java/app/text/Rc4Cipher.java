/*
 * Implements the RC4 key schedule and keystream generator over a 256-entry state table. indexes
 * holds the i and j counters between calls, so output continues across writes.
 */
package app.text;

public class Rc4Cipher extends StreamCipherBase {

    public int[] sBox;
    public int[] indexes;

    public Rc4Cipher() {
        sBox = new int[256];
        indexes = new int[2];
        indexes[0] = indexes[1] = 0;

    }

    public void setKey(byte[] key) {
        int i;
        int temp;        

        indexes[0] = indexes[1] = 0;

        int index1 = 0;

        // A null or empty key returns after zeroing the counters and leaves sBox as it was, which
        // on a new object is all zeros.
        if (key == null || key.length == 0) return;            

        for (i = 0; i < 256; i++) sBox[i] = i;

        for (i = 0; i < 256; i++) {
            // Addition binds tighter than &, so the whole sum is reduced mod 256, and a negative
            // key byte such as -1 still yields an index from 0 to 255.
            index1 = index1 + sBox[i] + key[i % key.length] & 0xff;            
            temp = sBox[i];
            sBox[i] = sBox[index1];
            sBox[index1] = temp;
        }                
    }

    @Override
    public void write(byte[] data) {
        int temp;
        int i;

        if (data == null || data.length <= 0) return;

        int i1 = indexes[0];
        int j1 = indexes[1];

        i = 0;

        if (i < data.length) {
            do {
                i1 = i1 + 1 & 0xff;
                j1 = j1 + sBox[i1] & 0xff;
                temp = sBox[i1];
                sBox[i1] = sBox[j1];
                sBox[j1] = temp;
                // data is overwritten in place with the table entry at (S[i] + S[j]) mod 256.
                data[i] = (byte)(sBox[sBox[i1] + sBox[j1] & 0xff] & 0xff);
                i = i + 1;
            } while (i < data.length);
        }        

        indexes[0] = i1;
        indexes[1] = j1;                
    }
}
