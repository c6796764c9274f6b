/*
 * Plain record of credential cache data held in public fields, with salt and data starting as a
 * shared empty array and the remaining arrays and vectors set as declared; clone defers entirely
 * to the parent class.
 */
package app.text;

import java.util.Vector;

public class CacheEntry extends BaseCredential {
    public String label = "";
    public String value = "";
    public int flags = 0;
    /**
     * Starts as the shared LineEndings.EMPTY_BYTES array rather than null, so its length can be
     * read before anything is assigned.
     */
    public byte[] data = LineEndings.EMPTY_BYTES;
    public long updateTime = 0;
    public long ttl = 0;
    public long startTime = 0;
    public long endTime = 0;
    public boolean ready = false;
    public int retryCount = 0;
    public byte[] salt = LineEndings.EMPTY_BYTES;
    /**
     * Unlike data and salt, this starts as null, so readers must check it before use.
     */
    public byte[] checksum = null;
    public Vector entries = new Vector();
    public Vector listeners = new Vector();

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
