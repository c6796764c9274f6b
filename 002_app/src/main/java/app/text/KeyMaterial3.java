package app.text;

/**
 * Represents a stored key entry with a label, its key bytes, and an enabled flag.
 */
public class KeyMaterial3 extends BaseCredential {
    public String label = "";
    public byte[] keyBytes = new byte[0];
    public boolean enabled = false;

    public KeyMaterial3() {}

    /**
     * Full constructor that sets all three fields.
     *
     * @param label label of the entry
     * @param keyBytes key bytes
     * @param enabled enabled flag
     */
    public KeyMaterial3(String label, byte[] keyBytes, boolean enabled) {
        this.label = label;
        this.keyBytes = keyBytes;
        this.enabled = enabled;
    }

    /**
     * Clones this key entry (delegates to the superclass).
     *
     * @return cloned instance
     * @throws CloneNotSupportedException if cloning is not supported
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
