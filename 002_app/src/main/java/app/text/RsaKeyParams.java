/*
 * Holds RSA key components as BigInteger values, all null at first, and marks itself with key type
 * 1.
 */
package app.text;

import java.math.BigInteger;

public class RsaKeyParams extends KeyParamsBase {
    public BigInteger modulus;
    public BigInteger publicExponent;
    public BigInteger privateExponent;
    public BigInteger expP;
    public BigInteger expQ;
    public BigInteger primeP;
    public BigInteger primeQ;
    public BigInteger crtCoeff;
    public RsaKeyParams() {
        this.modulus = null;
        this.publicExponent = null;
        this.privateExponent = null;
        this.expP = null;
        this.expQ = null;
        this.primeP = null;
        this.primeQ = null;
        this.crtCoeff = null;
        this.keyType = 1;
    }
    @Override
    public int getKeySize() {
        // The size is the modulus bit length, so a 2048-bit modulus gives 2048; with no modulus
        // the size is 0.
        return (this.modulus != null) ? this.modulus.bitLength() : 0;
    }
}
