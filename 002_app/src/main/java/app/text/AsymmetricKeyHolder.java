/*
 * Holds an asymmetric key given as raw public and private byte arrays and turns them into key
 * objects at construction. When a factory provider is named, a KeyFactory obtained through
 * KeyParamsBase builds the keys from spec objects. Otherwise the bytes are wrapped directly in
 * EncodedPublicKey and EncodedPrivateKey. The variant picks the KeySizeSpec passed to every key,
 * and getKeySize reports the length of the stored encoded bytes.
 */
package app.text;

import java.security.KeyFactory;

public class AsymmetricKeyHolder extends KeyParamsBase {
    public int variant;
    public byte[] publicKeyBytes;
    public byte[] privateKeyBytes;
    public String providerName;
    public AsymmetricKeyHolder() {
    }
    public AsymmetricKeyHolder(int variant, byte[] publicKeyBytes, byte[] privateKeyBytes,
                               String providerName, String factoryProvider) {
        this.variant = variant;
        this.publicKeyBytes = publicKeyBytes;
        this.privateKeyBytes = privateKeyBytes;
        this.providerName = providerName;
        // At least one of the two arrays must be given; either one alone may be null.
        if (this.privateKeyBytes == null && this.publicKeyBytes == null) {
            throw new CodecException(ConfigStringDecryptor.formatTriple(19775, 53, 61));
        }
        this.keyType = 4;
        // KeySizeSpec rejects variants other than 3 to 6, and it is built before the try block, so
        // that failure is not turned into the code 280 error below.
        KeySizeSpec parSpec = new KeySizeSpec(this.variant);
        try {
            if (!HeaderEncoder.isEmptyString(factoryProvider)) {
                String algName = ConfigStringDecryptor.formatTriple(19828, 5, 84);
                KeyFactory factory = KeyParamsBase.createKeyFactory(algName, factoryProvider);
                if (this.publicKeyBytes != null) {
                    this.publicKey = factory.generatePublic(new KeyMaterialSpec(this.publicKeyBytes, parSpec));
                }
                if (this.privateKeyBytes != null) {
                    this.privateKey = factory.generatePrivate(new CipherKeySpec(this.privateKeyBytes, parSpec));
                }
            } else {
                if (this.publicKeyBytes != null) {
                    this.publicKey = new EncodedPublicKey(this.publicKeyBytes, parSpec);
                }
                if (this.privateKeyBytes != null) {
                    this.privateKey = new EncodedPrivateKey(this.privateKeyBytes, this.publicKeyBytes, this.providerName, parSpec);
                }
            }
        } catch (Exception t) {
            // Any failure from the factory or the key constructors becomes a CodecException with
            // code 280; the caught exception is not passed to it.
            throw new CodecException(280,
                    ConfigStringDecryptor.formatTriple(19833, 34, 92));
        }
    }
    /**
     * Variants 3 and 4 map to fixed name constants. Every other variant, including 5 and 6 that
     * KeySizeSpec accepts, yields an empty string.
     */
    public static String algorithmName(int variant) {
        if (variant == 3) {
            return StringConstants.constant23;
        }
        if (variant == 4) {
            return StringConstants.constant24;
        }
        return "";
    }
    @Override
    public int getKeySize() {
        // The size is a byte count of the encoded public key, which is preferred over the private
        // key. The casts require the EncodedPublicKey and EncodedPrivateKey types that the
        // constructor's no-provider branch creates.
        if (this.publicKey != null) {
            return ((EncodedPublicKey) this.publicKey).encoded == null ? 0 : ((EncodedPublicKey) this.publicKey).encoded.length;
        }
        if (this.privateKey != null) {
            return ((EncodedPrivateKey) this.privateKey).privateKeyBytes == null ? 0 : ((EncodedPrivateKey) this.privateKey).privateKeyBytes.length;
        }
        return 0;
    }
}
