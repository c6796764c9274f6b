package app.text;

import java.security.PublicKey;

/**
 * Holds raw key bytes. getEncoded wraps them together with an algorithm name chosen by
 * params.variant.
 */
public class EncodedPublicKey implements PublicKey {
    public KeySizeSpec params;

    /**
     * The encoded contents of the key.
     */
    public byte[] encoded;

    /**
     * Initialize a new EncodedPublicKey object.
     *
     * @param encodedParam the encoded bytes
     * @param paramParam   the crypto variant part
     */
    public EncodedPublicKey(byte[] encodedParam, KeySizeSpec paramParam) {
        this.params = paramParam;
        this.encoded = encodedParam;
    }


    /**
     * Get the key's encoded contents.
     *
     * @return the encoded contents
     */
    @Override
    public byte[] getEncoded() {
        // The result is the named wrapper built on each call, not the raw bytes held in encoded.
        NamedBlob pub = new NamedBlob();
        pub.name = AsymmetricKeyHolder.algorithmName(this.params.variant);
        pub.data = this.encoded;
        byte[] encoded = pub.toBytes();
        return encoded;
    }


    /**
     * Gets algorithm name.
     *
     * @return the algorithm name
     */
    @Override
    public String getAlgorithm() {
        return KeyStoreEntry.KEY_TYPE_FOUR;
    }

    /**
     * Gets the format.
     *
     * @return the format
     */
    @Override
    public String getFormat() {
        // No standard encoding format is named for this key, so the format is empty.
        return "";
    }


    /**
     * Compare this public key to the specified object.
     *
     * @param obj the object to be compared
     * @return true if obj holds the same encoded bytes
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof EncodedPublicKey)) {
            return false;
        }

        EncodedPublicKey keyObj = (EncodedPublicKey) obj;
        // Only the raw encoded bytes are compared. Two keys with different params but equal bytes
        // are equal.
        return (ByteAccumulator.bytesEqual(this.encoded, keyObj.encoded));
    }


    /**
     * Calculate a hash code.
     *
     * @return the hash
     */
    @Override
    public int hashCode() {
        return super.hashCode();
    }

}
