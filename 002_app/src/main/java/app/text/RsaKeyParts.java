/*
 * Holds RSA key components as raw byte arrays, all null at first: the modulus, both exponents, the
 * two primes, the two CRT exponents and the coefficient.
 */
package app.text;

public class RsaKeyParts {
    public byte[] modulus;
    public byte[] publicExponent;
    public byte[] privateExponent;
    public byte[] primeP;
    public byte[] primeQ;
    public byte[] expP;
    public byte[] expQ;
    public byte[] crtCoeff;
    public RsaKeyParts() {
        this.modulus = null;
        this.publicExponent = null;
        this.privateExponent = null;
        this.primeP = null;
        this.primeQ = null;
        this.expP = null;
        this.expQ = null;
        this.crtCoeff = null;
    }
}
