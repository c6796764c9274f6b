/*
 * Checks a two-part signature (r, s) against a value using the DSA verification equation over a
 * group loaded from SignatureParams. initParams must run first: it stores the modulus, puts the
 * order in prime, the base in publicValue and the public key in secondValue. verifySignature
 * accepts only a set of pooled names, takes r and s from a DER SEQUENCE of two INTEGERs or from a
 * plain split of the bytes, and compares the computed value with r.
 */
package app.text;

import java.math.BigInteger;

public class RsaSignatureVerifier extends ProtocolHandler {

    public static BigInteger BASE = BigInteger.valueOf(2L);

    static {
        BASE.pow(160);
    }

    public BigInteger modulus;

    public BigInteger prime;
    public BigInteger publicValue;

    public BigInteger secondValue;
    public BigInteger thirdValue;

    /**
     * When true, initParams also checks the modulus bit length against keyGroups.
     */
    public boolean verified;

    public int keyLength;

    public RsaSignatureVerifier() {
        super();

        new Sha1Digest();

        this.modulus = null;
        this.prime = null;
        this.publicValue = null;
        this.secondValue = null;
        this.thirdValue = null;
        this.verified = (false);
        this.keyLength = 0;

        this.verified = false;
        // One allowed range built from 512, 4096 and 64; keySize starts at 1024 until initParams
        // sets it from the modulus.
        super.keyGroups = new KeySizeRange[] {new KeySizeRange(512, 4096, 64)};
        super.keySize = 1024;
    }    

    /**
     * Throws CryptoException if masterSecret or clientWriteKey is null or gives a
     * BigInteger.intValue() of 0, if serverWriteKey is null, or if both IVs are null. Otherwise
     * masterSecret becomes modulus, clientWriteKey prime, serverWriteKey publicValue, clientIv
     * secondValue and serverIv thirdValue, each read as an unsigned big-endian number.
     */
    public void initParams(SignatureParams obj) throws CryptoException {
        BigInteger big;
        byte[] bytes;
        byte[] bytes2;
        BigInteger primeInt;

        if (((bytes = obj.masterSecret) == null || (big = new BigInteger(1, bytes)).intValue() == 0 || (bytes2 = obj.clientWriteKey) == null || (primeInt = new BigInteger(1, bytes2)).intValue() == 0 || obj.serverWriteKey == null || (obj.clientIv == null && obj.serverIv == null))) {
            throw new CryptoException(KeyStringPool.formatTripletB(88, 37, 53));
        } else {

            // With the check on, a bad length goes to reportKeySizeError, and if that returns,
            // nothing is stored and earlier values stay in place.
            if (this.verified && !CipherUtil.isValidKeyLength(super.keyGroups, big.bitLength())) {
                CipherUtil.reportKeySizeError(super.keyGroups);
                return;
            }
            // keySize follows the modulus, e.g. a 1024-bit masterSecret sets it to 1024.
            this.keySize = big.bitLength();
            this.modulus = big;
            this.prime = primeInt;
            this.publicValue = new BigInteger(1, obj.serverWriteKey);            

            if ((bytes = obj.clientIv) != null) {
                this.secondValue = new BigInteger(1, obj.clientIv);
            }

            if ((bytes2 = obj.serverIv) != null) {
                this.thirdValue = new BigInteger(1, obj.serverIv);
            }            
        }
    }    

    /**
     * rsaKey is the value being checked, read as an unsigned number, and a null rsaKey throws
     * first. expectedPrefix must equal one of eleven pooled names; any other value, including
     * null, skips to the CryptoException at the end. Malformed or out-of-range signatures return
     * false rather than throwing.
     */
    public boolean verifySignature(byte[] rsaKey, String expectedPrefix, byte[] signature) throws CryptoException {

		BigInteger result;
		BigInteger bigInt1;
		BigInteger bigInt2;

        byte[] x;
		byte[] y;

        if (rsaKey == null) {
            throw new NullArgumentException(KeyStringPool.formatTripletB(344, 7, 66));
        }

        if (expectedPrefix != null 
            && (expectedPrefix.equals(KeyStringPool.formatTripletB(351, 4, 79)) 
                || expectedPrefix.equals(KeyStringPool.formatTripletB(355, 13, 58))
                || expectedPrefix.equals(KeyStringPool.formatTripletB(368, 6, 118))
                || expectedPrefix.equals(KeyStringPool.formatTripletB(374, 22, 111))
                || expectedPrefix.equals(KeyStringPool.formatTripletB(396, 6, 67))
                || expectedPrefix.equals(KeyStringPool.formatTripletB(402, 22, 6))
                || expectedPrefix.equals(KeyStringPool.formatTripletB(424, 6, 38))
                || expectedPrefix.equals(KeyStringPool.formatTripletB(430, 22, 20))
                || expectedPrefix.equals(KeyStringPool.formatTripletB(452, 6, 101))
                || expectedPrefix.equals(KeyStringPool.formatTripletB(458, 22, 107))
                || expectedPrefix.equals(KeyStringPool.formatTripletB(480, 9, 38)))) {

            if (signature == null) {
                throw new NullArgumentException(KeyStringPool.formatTripletB(570, 12, 14));
            }        

            if (this.publicValue == null) {
                throw new CryptoException(KeyStringPool.formatTripletB(582, 23, 5));
            }        

            // Signatures shorter than rsaKey are rejected before either layout is tried.
            if (signature.length < rsaKey.length) {
                return (false);
            } else {

                boolean belle;

                belle = false;

                // DER SEQUENCE holding two INTEGERs
                if (signature.length >= 6) {

					// Index of the second INTEGER tag: the first length byte at index 3, plus that
					// content, plus three more. For 30 2C 02 14 followed by 20 bytes, 02 14 and 20
					// more bytes, signature[3] is 20 and the tag sits at 24.
					int secondTag = (signature[3] & 255) + 1 + 3;

					// Requires SEQUENCE tag 48, an outer length within the array, INTEGER tag 2 at
					// index 2 and at secondTag, and the second INTEGER's content within the array.
					// Only single-byte lengths are read.
					if (signature[0] == 48 && (signature[1] & 255) + 1 <= signature.length && signature[2] == 2 && secondTag < signature.length && signature[secondTag] == 2 && secondTag + 1 + (signature[secondTag + 1] & 255) < signature.length) {
                        belle = true;
                    }
                }

                if (belle) {                    
					
					// Length bytes of 128 or more read as negative Java bytes and are rejected
					// here; zero or negative second lengths are rejected below.
					if (signature[3] < 0) {
						return (false);
					}

					x = new byte[signature[3]];

					System.arraycopy(signature, 4, x, 0, x.length);					

					// In the example, 20 + 1 + 4 = 25 is the second length byte, and y is copied
					// from index 26.
					int yLengthIndex = x.length + 1 + 4;
					byte yLength = signature[yLengthIndex];

					if (yLength <= 0) {
						return (false);
					}

					y = new byte[yLength];

					System.arraycopy(signature, yLengthIndex + 1, y, 0, y.length);

                    // The outer length must equal both contents plus the four tag and length
                    // bytes: 20 + 20 + 4 = 44, which is 0x2C.
                    if (signature[1] != x.length + y.length + 4) {                            
                        return (false);
                    }

                } else {

                    // Non-DER layout: the first rsaKey.length bytes are r and the rest are s, e.g.
                    // a 20-byte rsaKey and a 40-byte signature give two 20-byte halves.
                    x = new byte[rsaKey.length];

                    System.arraycopy(signature, 0, x, 0, rsaKey.length);

					y = new byte[signature.length - rsaKey.length];

					if (y.length <= 0) {
						return (false);
					}

					System.arraycopy(signature, rsaKey.length, y, 0, signature.length - rsaKey.length);
                }

                bigInt1 = new BigInteger(1, x);
                bigInt2 = new BigInteger(1, y);

                // Both r and s must lie strictly between 0 and prime.
                if (BigInteger.ZERO.compareTo(bigInt1) < (0) && this.prime.compareTo(bigInt1) > 0 && BigInteger.ZERO.compareTo(bigInt2) < (0) && this.prime.compareTo(bigInt2) > 0) {
                    
					BigInteger bigInt4;
					BigInteger bigInt5;

                    result = new BigInteger(1, rsaKey);                    

					// w is the inverse of s mod prime; u1 is rsaKey times w and u2 is r times w,
					// both mod prime.
					BigInteger bigInt3 = bigInt2.modInverse(this.prime);					

                    bigInt4 = result.multiply(bigInt3).mod(this.prime);
                    bigInt5 = bigInt1.multiply(bigInt3).mod(this.prime);                    

                    // v is publicValue to the power u1 times secondValue to the power u2, taken
                    // mod modulus and then mod prime; the signature is valid only when v equals r.
                    result = this.publicValue.modPow(bigInt4, this.modulus).multiply(this.secondValue.modPow(bigInt5,this.modulus)).mod(this.modulus).mod(this.prime);

                    return result.equals(bigInt1);
                }

                return (false);
            }
        }

        throw new CryptoException(KeyStringPool.formatTripletB(489, 74, 96));
    }    
}
