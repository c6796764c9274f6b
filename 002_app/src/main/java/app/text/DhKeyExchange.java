package app.text;

import java.math.BigInteger;

public abstract class DhKeyExchange {
    public int keySize = 0;
    public int securityLevel = 0;

    public abstract byte[] getLocalPublicBytes();

    public abstract byte[] getPaddedLocalPublic();

    public abstract void setLocalPublic(BigInteger localPublic);

    public abstract void setPeerPublic(BigInteger peerPublic);

    public abstract void computeSecret();

    public abstract void generatePrivateKey(int keySize) throws CryptoException;

    public abstract byte[] getSecretBytes() throws CryptoException;

    public abstract byte[] getPaddedSecret() throws CryptoException;

    public abstract void setPeerPublicBytes(byte[] publicBytes);
}
