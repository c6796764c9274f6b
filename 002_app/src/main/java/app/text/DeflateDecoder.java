/*
 * Wraps an Inflater created with nowrap=true, so raw deflate data without a zlib header or
 * checksum is expected.
 */
package app.text;

import java.util.zip.Inflater;

public class DeflateDecoder {
    public Inflater inflater;
    public int lastResult = 0;

    public DeflateDecoder() {
        inflater = new Inflater(true);
    }

    /**
     * Inflater.inflate writes decompressed output into the given array range, with input supplied
     * earlier through the public inflater. Any exception gives 0 and leaves lastResult at 0.
     */
    public int inflate(byte[] compressed, int start, int len) {
        try {
            int res = 0;
            lastResult = 0;
            res = inflater.inflate(compressed, start, len);
            lastResult = res;
            return res;
        } catch (Exception e) {
        }
        return 0;
    }
}
