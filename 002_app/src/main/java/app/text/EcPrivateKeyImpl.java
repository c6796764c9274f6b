/*
 * An ECPrivateKey that holds the scalar privateS, two further BigIntegers and the curve
 * parameters. getEncoded packs all three numbers into an EdxKey inside a PublicKeyMessage and
 * returns that message's bytes. getAlgorithm returns a fixed constant, and getFormat returns an
 * empty string.
 */
package app.text;

import java.math.BigInteger;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;

public class EcPrivateKeyImpl implements ECPrivateKey {
    public String algorithmName;
    public ECParameterSpec curveParams;
    public BigInteger privateS = null;
    public BigInteger componentA = null;
    public BigInteger componentB = null;

    public EcPrivateKeyImpl(BigInteger privateS, BigInteger componentA, BigInteger componentB, ECParameterSpec curveParams, String algorithmName) {
        this.privateS = privateS;
        this.componentA = componentA;
        this.componentB = componentB;
        this.curveParams = curveParams;
        this.algorithmName = algorithmName;
    }

    @Override
    public BigInteger getS() {
        return this.privateS;
    }

    @Override
    public String getAlgorithm() {
        return KeyStoreEntry.KEY_TYPE_THREE;
    }

    @Override
    public String getFormat() {
        return "";
    }

    @Override
    public byte[] getEncoded() {
        PublicKeyMessage publicKeyMessage = new PublicKeyMessage();
        publicKeyMessage.publicKey = new EdxKey();
        // The algorithm is set before the three values are sized, because each one is fitted to
        // getBitLength of this same EdxKey.
        publicKeyMessage.publicKey.setAlgorithm(this.algorithmName);
        // toByteArray gives a two's-complement form, so a value with its top bit set on a byte
        // boundary, such as 2^255, takes 33 bytes; fitLength adjusts each one to the key's bit
        // length.
        publicKeyMessage.publicKey.privateSeed = EdxKey.fitLength(this.privateS.toByteArray(), publicKeyMessage.publicKey.getBitLength());
        // componentA fills the publicKey slot and componentB fills sharedSecret.
        publicKeyMessage.publicKey.publicKey = EdxKey.fitLength(this.componentA.toByteArray(), publicKeyMessage.publicKey.getBitLength());
        publicKeyMessage.publicKey.sharedSecret = EdxKey.fitLength(this.componentB.toByteArray(), publicKeyMessage.publicKey.getBitLength());
        return publicKeyMessage.toBytes();
    }

    @Override
    public ECParameterSpec getParams() {
        return this.curveParams;
    }
}
