/*
 * Holds the data for one certificate: raw bytes, hash and signature bytes, index, version and a
 * label decoded when the object is built.
 */
package app.text;

public class CertInfo {
    public byte[] hashBytes;
    public byte[] raw;
    public byte[] signatureBytes;
    public int index;
    public String label;
    public int version;
    public static byte[] emptyBytes = new byte[0];

    public CertInfo() {
        this.label = StringDecoder.decode("", 0, 8, 95);
        this.hashBytes = new byte[0];
        this.signatureBytes = new byte[0];
    }
}
