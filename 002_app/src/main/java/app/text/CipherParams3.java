/*
 * Performs key agreement with EdxKey objects instead of the parent's BigInteger values:
 * setAlgorithm puts an algorithm index into params, generatePrivateKey creates the local pair in
 * block for that index, setPeerPublicBytes stores the peer key in params, and getSecretBytes
 * agrees a secret from block and params. setAlgorithm must run first, since key generation and
 * peer input both read params. The BigInteger setters and computeSecret do nothing.
 */
package app.text;

import java.math.BigInteger;

public class CipherParams3 extends DhKeyExchange {
    public EdxKey block = null;
    public EdxKey params = null;

    /**
     * Indexes 3 and 5 both give 29, 4 and 6 both give 30, and any other index throws.
     */
    public static int toAlgorithmCode(int algorithm) {
        switch (algorithm) {
            case 0:
                return 23;
            case 1:
                return 24;
            case 2:
                return 25;
            case 3:
            case 5:
                return 29;
            case 4:
            case 6:
                return 30;
            default:
                throw new CodecException(TextTable.decode(12544, 28, 88));
        }
    }

    @Override
    public byte[] getLocalPublicBytes() {
        // Standard algorithms are serialized by their encoder; others return the stored raw key
        // bytes.
        if (block.isStandardAlgorithm()) {
            return block.encode(false);
        }
        return block.encryptedKey;
    }

    @Override
    public byte[] getPaddedLocalPublic() {
        return getLocalPublicBytes();
    }

    @Override
    public void setLocalPublic(BigInteger localPublic) {
    }

    @Override
    public void setPeerPublic(BigInteger peerPublic) {
    }

    @Override
    public void computeSecret() {
    }

    @Override
    public void generatePrivateKey(int keySize) throws CryptoException {
        // keySize is not used; the key type comes from params.algorithm.
        loadBlock();
    }

    @Override
    public byte[] getSecretBytes() throws CryptoException {
        return RandomBytes.agreeSecret(block, params);
    }

    @Override
    public byte[] getPaddedSecret() throws CryptoException {
        return getSecretBytes();
    }

    public void loadBlock() throws CryptoException {
        block = (EdxKey) RandomBytes.generateKeyPairByType(params.algorithm);
    }

    @Override
    public void setPeerPublicBytes(byte[] publicBytes) {
        if (params.isStandardAlgorithm()) {
            params.decode(publicBytes);
            // keySize is in bits, e.g. a 32-byte key gives 256, and is 0 if no key was decoded.
            keySize = params.publicKey == null ? 0 : params.publicKey.length * 8;
            return;
        }
        params.encryptedKey = publicBytes;
        keySize = publicBytes.length * 8;
    }

    /**
     * Reverses toAlgorithmCode, except that 29 and 30 always give indexes 5 and 6;
     * keepSecurityLevel also stores the external code in securityLevel.
     */
    public void setAlgorithm(int algorithm, boolean keepSecurityLevel) {
        int selectedAlgorithm;
        switch (algorithm) {
            case 23:
                selectedAlgorithm = 0;
                break;
            case 24:
                selectedAlgorithm = 1;
                break;
            case 25:
                selectedAlgorithm = 2;
                break;
            case 29:
                selectedAlgorithm = 5;
                break;
            case 30:
                selectedAlgorithm = 6;
                break;
            default:
                throw new CodecException(TextTable.decode(12572, 25, 62));
        }
        if (params == null) {
            params = new EdxKey();
        }
        params.algorithm = selectedAlgorithm;
        if (keepSecurityLevel) {
            securityLevel = algorithm;
        }
    }
}
