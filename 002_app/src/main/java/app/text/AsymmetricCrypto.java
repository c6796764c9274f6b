package app.text;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.KeySpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

/**
 * Handles asymmetric key based operations such as signatures, 
 * key wrapping and unwrapping and shared secret calculations.
 */
public class AsymmetricCrypto extends ProtocolHandler {
    
	public static final byte[] SHA1_DIGEST_INFO = 
		new byte[] { 0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2B, 0x0E, 0x03, 0x02, 0x1A, 0x05, 0x00, 0x04, 0x14 };

	public static final byte[] SHA256_DIGEST_INFO = 
		new byte[] { 0x30, 0x31, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20 };

	public static final byte[] SHA384_DIGEST_INFO = 
		new byte[] { 0x30, 0x41, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x02, 0x05, 0x00, 0x04, 0x30 };

	public static final byte[] SHA512_DIGEST_INFO = 
		new byte[] { 0x30, 0x51, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x03, 0x05, 0x00, 0x04, 0x40 };

	public static final byte[] SHA224_DIGEST_INFO = 
		new byte[] { 0x30, 0x2D, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x04, 0x05, 0x00, 0x04, 0x1C };

	public String algorithm;
    public PrivateKey privateKey;
    public PublicKey publicKey;
    public Signature signature;
    public javax.crypto.Cipher cipher;
    
    /**
     * Selects the curve for key generation and export; importing an EdxKey overwrites it.
     */
    public int curveId;
	/**
	 * A value of 0 makes sign() convert its output for the matching algorithm; the default of 1
	 * leaves it unchanged.
	 */
	public int signatureFormat = 1;
	
    /**
     * Constructor which initializes members with default values if 
     * the algorithm parameter matches a known key type.
     * @param algorithm The algorithm to be used for signing etc.
     */
    public AsymmetricCrypto(String algorithm) {
        // Upper-casing once here lets every later algorithm comparison be case-sensitive; a null
        // algorithm throws NullPointerException.
        this.algorithm = algorithm.toUpperCase();

        // Each KeySizeRange gives minimum, maximum and step in bits; for an algorithm matching
        // neither branch, keyGroups and keySize stay as ProtocolHandler set them.
        if (this.algorithm.equals(StringPool.formatTriad(74, 3, 62))) {
        	keyGroups = new KeySizeRange[] { new KeySizeRange(384, 4096, 8) };
            keySize = 2048;
        } else if (this.algorithm.equals(StringPool.formatTriad(77, 3, 20))) {
        	keyGroups = new KeySizeRange[] { new KeySizeRange(512, 4096, 64) };
            keySize = 2048;
        }
    }
    
    public static BigInteger toBigInteger(byte[] bytes) {
        // Empty and null both give null, so callers test for null rather than for zero.
        if (isEmpty(bytes)) {
            return null;
        }

        // Signum 1 reads the bytes as an unsigned big-endian magnitude, so {0xFF} gives 255, not
        // -1, and a sign byte added by toByteArray() reads back as the same value.
        return new BigInteger(1, bytes);
    }

    public static boolean isEmpty(byte[] bytes) {
        return bytes == null || bytes.length == 0;
    }
    
    public static String normalizeDigestName(String alg) {
        // Matching is on the upper-cased name, and an unmatched name is returned upper-cased
        // rather than unchanged; null throws NullPointerException.
        alg = alg.toUpperCase();

        if (alg.equals(StringPool.formatTriad(739, 4, 83))) {
            return StringPool.formatTriad(743, 5, 96);
        } else if (alg.equals(StringPool.formatTriad(748, 6, 49))) {
            return StringPool.formatTriad(754, 7, 54);
        } else if (alg.equals(StringPool.formatTriad(761, 6, 113))) {
            return StringPool.formatTriad(767, 7, 62);
        } else if (alg.equals(StringPool.formatTriad(774, 6, 38))) {
            return StringPool.formatTriad(780, 7, 117);
        } else if (alg.equals(StringPool.formatTriad(787, 6, 72))) {
            return StringPool.formatTriad(793, 7, 59);
        }

        return alg;
    }

    /**
     * Computes an ECDH shared secret between a local private key and a peer public key.
     * With isNist set, the agreement is initialized with userInfo as parameter.
     */
    public static byte[] ecdhAgree(EdxKey privateKey, EdxKey publicKey, String kdfDigest, boolean sha3Method, boolean isNist, byte[] userInfo) throws CryptoException {
        
        try {
            EcPrivateKeyImpl ecPrivateKey;
            EcPublicKey ecPublicKey;
            String alg = EdxKey.algorithmName(privateKey.algorithm);
            ECParameterSpec spec = EcParams.lookupCurve(privateKey.algorithm);
            KeyAgreement keyAgreement;
            
            // Which EdxKey field holds the private scalar depends on isStandardAlgorithm(); both
            // sides build the curve from the private key's algorithm, so the peer key must be on
            // the same curve.
            ecPrivateKey = new EcPrivateKeyImpl(toBigInteger(privateKey.isStandardAlgorithm() ? privateKey.privateSeed : privateKey.encryptedKey), toBigInteger(privateKey.publicKey), toBigInteger(privateKey.sharedSecret), spec, alg);
            ecPublicKey = new EcPublicKey(toBigInteger(publicKey.publicKey), toBigInteger(publicKey.sharedSecret), spec, alg);
            
            if (isNist) {
                keyAgreement = KeyAgreement.getInstance(StringPool.formatTriad(1072, 9, 85) + kdfDigest + StringPool.formatTriad(1081, 4, 73), StringPool.formatTriad(1085, 6, 121));
                // The parameter class is resolved by name at run time, so its absence surfaces
                // only here, as a CryptoException; userInfo is passed through unchanged and may be
                // null.
                AlgorithmParameterSpec s = (AlgorithmParameterSpec) Class.forName(StringPool.formatTriad(1118, 51, 93)).getConstructor(byte[].class).newInstance(new Object[] { userInfo });
                
                keyAgreement.init(ecPrivateKey, s);
            } else {
                keyAgreement = KeyAgreement.getInstance(sha3Method ? StringPool.formatTriad(1091, 5, 79) : StringPool.formatTriad(1096, 4, 48), StringPool.formatTriad(1100, 6, 62));
                keyAgreement.init(ecPrivateKey);
            }

            // A single doPhase with lastPhase true makes this a two-party agreement;
            // generateSecret() may be called only after it.
            keyAgreement.doPhase(ecPublicKey, true);
            return keyAgreement.generateSecret();
            
        } catch (Exception ex) {
            // Only the message survives; the original exception and its stack trace are dropped,
            // and the same holds for every catch below.
            throw new CryptoException(ex.getMessage());
        }
    }
    
    /**
     * Generates a key pair if none is loaded yet.
     * @param includePrivate Whether to include the private key as well.
     * @return A key parts object with the public key, and the private key if requested.
     * @throws CryptoException 
     */
    public Object generateKeyPair(boolean includePrivate) throws CryptoException {

        // Keys already loaded are kept and only exported again; publicKey must be cleared to force
        // a new pair.
        if (publicKey == null) {
            KeyPairGenerator keyGen = null;
        
            if (algorithm.equals(StringPool.formatTriad(199, 4, 35)) || algorithm.equals(StringPool.formatTriad(203, 5, 8))) {
                String stdName;

                // The curveId values are not contiguous; any other value yields an empty curve
                // name, which makes initialize() fail and is reported as CryptoException.
                switch (curveId) {
                    case 0:
                        stdName = StringPool.formatTriad(676, 9, 72);
                        break;
                    case 1:
                        stdName = StringPool.formatTriad(685, 9, 19);
                        break;
                    case 2:
                        stdName = StringPool.formatTriad(694, 9, 88);
                        break;
                    case 10:
                        stdName = StringPool.formatTriad(703, 9, 117);
                        break;
                    case 9:
                        stdName = StringPool.formatTriad(712, 9, 77);
                        break;
                    case 8:
                        stdName = StringPool.formatTriad(721, 9, 115);
                        break;
                    case 7:
                        stdName = StringPool.formatTriad(730, 9, 37);
                        break;
                    default:
                        stdName = "";
                }
                
                ECGenParameterSpec pSpec = new ECGenParameterSpec(stdName);

                try {
                    keyGen = KeyPairGenerator.getInstance(algorithm, StringPool.formatTriad(208, 6, 17));
                    keyGen.initialize(pSpec, SecureRandom.getInstance(StringPool.formatTriad(214, 7, 35), StringPool.formatTriad(221, 6, 87)));
                } catch (Exception ex) {
                    throw new CryptoException(ex.getMessage());
                }
                
            } else if (algorithm.equals(StringPool.formatTriad(227, 3, 122))) {
                // Uses the public exponent F4 (65537) and the bit length from keySize, 2048 unless
                // changed after construction.
                RSAKeyGenParameterSpec pSpec = new RSAKeyGenParameterSpec(this.keySize, RSAKeyGenParameterSpec.F4);
            
                try {
                    keyGen = KeyPairGenerator.getInstance(algorithm, StringPool.formatTriad(230, 6, 118));
                    keyGen.initialize(pSpec, SecureRandom.getInstance(StringPool.formatTriad(236, 7, 10), StringPool.formatTriad(243, 6, 47)));
                } catch (Exception ex) {
                    throw new CryptoException(ex.getMessage());
                }
                
            } else if (algorithm.equals(StringPool.formatTriad(249, 3, 58))) {
                try {
                    keyGen = KeyPairGenerator.getInstance(algorithm, StringPool.formatTriad(252, 6, 57));
                    keyGen.initialize(this.keySize, SecureRandom.getInstance(StringPool.formatTriad(258, 7, 76), StringPool.formatTriad(265, 6, 18)));
                } catch (Exception ex) {
                    throw new CryptoException(ex.getMessage());
                }   
            }

            // keyGen is set only when the algorithm matched one of the branches above.
            KeyPair pair = keyGen.generateKeyPair();
            
            privateKey = pair.getPrivate();
            publicKey = pair.getPublic();
        }

        // The private key is exported only when requested, even though it is always kept in this
        // instance.
        return exportKeys(includePrivate ? privateKey : null, publicKey);
    }

    /**
     * Loads a RsaKeyParts, EdxKey or SignatureParams object into this instance for later processing,
     * replacing the public and/or private key that the object contains.
     * @param keyParameters A RsaKeyParts, EdxKey or SignatureParams object.
     */
    public void loadKey(Object keyParameters) throws CryptoException {
        try {
            // Only the keys the parameter object describes are replaced; the other one stays as it
            // was.
            importKey(keyParameters);
        } catch (Exception ex) {
            throw new CryptoException(ex.getMessage());
        }
    }
    
    /**
     * Initializes signature operations et al (makes sure that a signature object has been created and re/initializes it).
     * Any signature operations after this method has been called (updateSignature(), sign() and verify()) work with the last init() call data.
     * Must be called before updateSignature(), sign() or verify()!
     * @param hashAlg The hash algorithm to be applied.
     * @param usePrivate Work with the private key instead of the public key if set to true.
     * @param isPss Whether to use salted PSS padding (for RSA keys) or regular PKCS#1 v1.5 padding.
     * @param saltLength Desired salt size in bytes - negative for the digest length of hashAlg.
     */
    public void initSignature(String hashAlg, boolean usePrivate, boolean isPss, int saltLength) throws CryptoException {
        try {
            if (isPss) {
                String algo = hashAlg + StringPool.formatTriad(448, 14, 35);

                // The Signature object is reused when its algorithm name matches, which avoids a
                // new provider lookup; it is still re-initialized below on every call.
                if (signature == null || !algo.equals(signature.getAlgorithm())) {
                    signature = Signature.getInstance(algo, StringPool.formatTriad(462, 6, 46));
                }

                if (saltLength < 0) {
                    // A negative salt length means the digest length in bytes; for example, a
                    // length of 256 bits from macLengthFor gives a 32-byte salt.
                    saltLength = RandomBytes.macLengthFor(hashAlg) / 8;
                }

                // PSS parameters have to be set before initSign or initVerify, so this precedes
                // the key initialization.
                signature.setParameter(new PSSParameterSpec(hashAlg, StringPool.formatTriad(468, 4, 40), new MGF1ParameterSpec(hashAlg), saltLength, PSSParameterSpec.DEFAULT.getTrailerField()));
            } else {
                String algo = hashAlg + StringPool.formatTriad(472, 4, 104) + algorithm;

                if (signature == null || !algo.equals(signature.getAlgorithm())) {
                    signature = Signature.getInstance(algo, StringPool.formatTriad(476, 6, 24));
                }
            }
            
            // Re-initializing discards any data already passed to updateSignature().
            if (usePrivate) {
                signature.initSign(privateKey);
            } else {
                signature.initVerify(publicKey);
            }
        } catch (Exception ex) {
            throw new CryptoException(ex.getMessage());
        }
    }

    /**
     * Updates a signature with further message bytes so that large data can be processed in multiple steps.
     * Owns the byte array only for the duration of the call.
     * @param message The message byte array.
     * @param offset Offset to begin reading at.
     * @param size Amount of bytes to process/hash.
     */
    public void updateSignature(byte[] message, int offset, int size) throws CryptoException {
        try {
            // Valid only after initSignature(); before any call, signature is null and this throws
            // NullPointerException.
            signature.update(message, offset, size);
        } catch (SignatureException ex) {
            throw new CryptoException(ex.getMessage());
        }
    }

    /**
     * Returns the calculated signature.
     * @return The signature bytes, converted by EdDsaSigner.reduceSecret() for the matching algorithm when signatureFormat is 0.
     */
    public byte[] sign() throws CryptoException {
        try {
            byte[] result = signature.sign();

            // Only with signatureFormat 0 and the matching algorithm is the provider output
            // converted; the default of 1 returns it unchanged.
            if (algorithm.equals(StringPool.formatTriad(482, 5, 97)) && signatureFormat == 0) {
                return EdDsaSigner.reduceSecret(result, curveId); 
            }

            return result;
        } catch (SignatureException ex) {
            throw new CryptoException(ex.getMessage());
        }
    }

    /**
     * Verifies an externally calculated signature.
     * @param sigBytes The signature to verify.
     * @return true if the signature is valid, false otherwise.
     */
    public boolean verify(byte[] sigBytes) throws CryptoException {
        try {
            BytePair b = new BytePair();
            boolean isDerEncoded;

            if (algorithm.equals(StringPool.formatTriad(487, 5, 107)) || algorithm.equals(StringPool.formatTriad(492, 3, 1))) {
                // A signature that does not parse as DER is taken as two concatenated halves and
                // converted before verification; the parsed parts in b are not used further.
                isDerEncoded = RandomBytes.parseDerSignature(sigBytes, b);

                if (!isDerEncoded) {
                    sigBytes = EdDsaSigner.joinHalves(sigBytes);
                }
            }

            return signature.verify(sigBytes);
        } catch (SignatureException ex) {
            throw new CryptoException(ex.getMessage());
        }
    }

    public boolean verifyMessage(byte[] message, String hashAlg, byte[] sigBytes, boolean isPss) throws CryptoException {
        try {
            // Unlike verify(), this sets up its own Signature and public key, so any state from
            // initSignature() is replaced.
            String algo = StringPool.formatTriad(563, 8, 103) + algorithm;

            if (signature == null || !algo.equals(signature.getAlgorithm())) {
                signature = Signature.getInstance(algo, StringPool.formatTriad(571, 6, 10));
            }
            
            signature.initVerify(publicKey);

            if (algorithm.equals(StringPool.formatTriad(577, 3, 8))) {
                if (isPss) {
                    throw new CryptoException(StringPool.formatTriad(580, 43, 15));
                }

                // For this algorithm the digest-info prefix is fed before the message, so the
                // signature is checked over prefix followed by message; PSS cannot be combined
                // with that and is rejected.
                signature.update(getDigestInfo(hashAlg));
            }
            
            BytePair b = new BytePair();
            boolean isDerEncoded;

            if (algorithm.equals(StringPool.formatTriad(623, 5, 53)) || algorithm.equals(StringPool.formatTriad(628, 3, 82))) {
                isDerEncoded = RandomBytes.parseDerSignature(sigBytes, b);

                if (!isDerEncoded) {
                    sigBytes = EdDsaSigner.joinHalves(sigBytes);
                }
            }

            signature.update(message);
            // A leading zero byte is removed from the signature before it is checked.
            return signature.verify(RandomBytes.stripLeadingZero(sigBytes));
        } catch (Exception ex) {
            throw new CryptoException(ex.getMessage());
        }
    }
    
    /**
     * Wraps (encrypts) a symmetric key with the current public key.
     * @param symmetricKey The symmetric key to wrap.
     * @param isOaep Whether to use OAEP padding for RSA encryption instead of regular PKCS#1 v1.5 padding. 
     * @param label The OAEP label.
     * @param labelHash The digest for the OAEP parameters, or null to use none.
     * @param hashAlg The hash function to use for the OAEP padding.
     * @return The wrapped, i.e. encrypted and encoded key.
     * @throws CryptoException  */
    public byte[] wrapKey(byte[] symmetricKey, boolean isOaep, byte[] label, Object labelHash, String hashAlg) throws CryptoException {
        if (algorithm.equals(StringPool.formatTriad(800, 3, 104))) {
            if (isOaep) {
                try {
                    // This local name shadows the algorithm field, which is compared only in the
                    // enclosing branch.
                    String algorithm = StringPool.formatTriad(828, 17, 104) + hashAlg + StringPool.formatTriad(845, 14, 80);

                    // The cached cipher is reused only when its transformation name matches; it is
                    // re-initialized either way.
                    if (cipher == null || !algorithm.equals(cipher.getAlgorithm())) {
                        cipher = Cipher.getInstance(algorithm, StringPool.formatTriad(859, 6, 59));
                    }

                    if (labelHash == null) {
                        // Without labelHash, the provider's default OAEP parameters apply and
                        // label is ignored.
                        cipher.init(Cipher.WRAP_MODE, publicKey);
                    } else {
                        // labelHash is accepted as any object and used through toString(); both
                        // digest names go through normalizeDigestName().
                        cipher.init(Cipher.WRAP_MODE, publicKey, new OAEPParameterSpec(normalizeDigestName(labelHash.toString()), StringPool.formatTriad(865, 4, 8), new MGF1ParameterSpec(normalizeDigestName(hashAlg)), new PSource.PSpecified(label)));
                    }

                    return cipher.wrap(new SecretKeySpec(symmetricKey, StringPool.formatTriad(869, 3, 8)));
                } catch (Exception ex) {
                    throw new CryptoException(ex.getMessage());
                }
            } else {
                try {
                    String transformation = StringPool.formatTriad(872, 21, 74);

                    if (cipher == null || !transformation.equals(cipher.getAlgorithm())) {
                        cipher = Cipher.getInstance(transformation, StringPool.formatTriad(893, 6, 76));
                    }

                    cipher.init(Cipher.WRAP_MODE, publicKey);
                    return cipher.wrap(new SecretKeySpec(symmetricKey, StringPool.formatTriad(899, 3, 34)));
                } catch (Exception ex) {
                    throw new CryptoException(ex.getMessage());
                }
            }
        } else {
            throw new CryptoException(StringPool.formatTriad(803, 25, 32));
        }
    }

    /**
     * Unwraps (decrypts) a ciphertext which must represent a symmetric key.
     * @param wrapped The raw encrypted key as produced by wrapKey().
     * @param isOaep Whether to use OAEP padding for RSA encryption instead of regular PKCS#1 v1.5 padding. 
     * @param label The OAEP label.
     * @param labelHash The digest for the OAEP parameters, or null to use none.
     * @param hashAlg The hash function to use for the OAEP padding.
     * @return The calculated symmetric key bytes. 
     * @throws CryptoException 
     */
    public byte[] unwrapKey(byte[] wrapped, boolean isOaep, byte[] label, Object labelHash, String hashAlg) throws CryptoException {
        if (algorithm.equals(StringPool.formatTriad(902, 3, 63))) {
            if (isOaep) {
                try {
                    String algorithm = StringPool.formatTriad(930, 17, 36) + hashAlg + StringPool.formatTriad(947, 14, 8);

                    if (cipher == null || !algorithm.equals(cipher.getAlgorithm())) {
                        cipher = Cipher.getInstance(algorithm, StringPool.formatTriad(961, 6, 30));
                    }

                    if (labelHash == null) {
                        cipher.init(Cipher.UNWRAP_MODE, privateKey);
                    } else {
                        cipher.init(Cipher.UNWRAP_MODE, privateKey, new OAEPParameterSpec(normalizeDigestName(labelHash.toString()), StringPool.formatTriad(967, 4, 59), new MGF1ParameterSpec(normalizeDigestName(hashAlg)), new PSource.PSpecified(label)));
                    }

                    // Returns the encoded bytes of the unwrapped key rather than the Key object.
                    return cipher.unwrap(wrapped, StringPool.formatTriad(971, 3, 49), Cipher.SECRET_KEY).getEncoded();
                } catch (Exception ex) {
                    throw new CryptoException(ex.getMessage());
                }
            } else {
                try {
                    String transformation = StringPool.formatTriad(974, 21, 118);

                    if (cipher == null || !transformation.equals(cipher.getAlgorithm())) {
                        cipher = Cipher.getInstance(transformation, StringPool.formatTriad(995, 6, 57));
                    }

                    cipher.init(Cipher.UNWRAP_MODE, privateKey);
                    return cipher.unwrap(wrapped, StringPool.formatTriad(1001, 3, 12), Cipher.SECRET_KEY).getEncoded();
                } catch (Exception ex) {
                    throw new CryptoException(ex.getMessage());
                }
            }
        } else {
            throw new CryptoException(StringPool.formatTriad(905, 25, 80));
        }
    }

    /**
     * Derives key material from an ECDH agreement between the local key pair and an external EdxKey,
     * using the concatenated derivation data as user info.
     * The local keypair is converted to EdxKey format.
     * @param publicKey The external public key.
     * @param hashAlg The hash algorithm to be applied.
     * @return The derived secret, truncated to the digest length of hashAlg.
     * @throws CryptoException 
     */
    public byte[] deriveKeyMaterial(EdxKey publicKey, String hashAlg, byte[] salt, byte[] ivDerivationData, byte[] macTagDerivationData, byte[] enclosingKeys, byte[] ivOutput) throws CryptoException {
        // The derivation data is the five inputs concatenated in this order; changing the order
        // changes the derived secret.
        byte[] derivationData = EdDsaSigner.concatParts(salt, ivDerivationData, macTagDerivationData, enclosingKeys, ivOutput);
        // The local keys are converted to EdxKey form so ecdhAgree can rebuild them, and isNist is
        // true, so derivationData becomes the user info.
        byte[] sharedDerivationSecret = ecdhAgree((EdxKey) exportKeys(privateKey, this.publicKey), publicKey, hashAlg, false, true, derivationData); 
        byte[] useSecret; 
        int reqLength = RandomBytes.macLengthFor(hashAlg) / 8;

        // A longer secret is truncated to its first reqLength bytes; for example, 32 of 48. An
        // equal length returns the agreement array itself, not a copy, and a shorter one is
        // rejected.
        if (reqLength <= sharedDerivationSecret.length) {
            if (reqLength == sharedDerivationSecret.length) {
                useSecret = sharedDerivationSecret;
            } else {
                useSecret = new byte[reqLength];
                System.arraycopy(sharedDerivationSecret, 0, useSecret, 0, reqLength);
            }
        } else {
            throw new CryptoException(StringPool.formatTriad(1004, 38, 3)); 
        }
        
        return useSecret;
    }

    /**
     * Derives key material from an ECDH agreement between the local key pair and an external EdxKey,
     * processed by EdDsaSigner.transformWithEngine().
     * The local keypair is converted to EdxKey format.
     * @param publicKey The external public key.
     * @param engineId The symmetric operation id to be used; 12 is rejected.
     * @return The calculated key material.
     * @throws CryptoException 
     */
    public byte[] deriveKeyWithCounter(EdxKey publicKey, int engineId, byte[] extraData, byte[] presharedKey, byte[] dkId) throws CryptoException {
        // engineId 12 is rejected before any agreement takes place.
        if (engineId != 12) {
            // With isNist false, kdfDigest and userInfo are not used; the raw agreement output
            // goes to transformWithEngine.
            byte[] sharedSecret = ecdhAgree((EdxKey) exportKeys(privateKey, this.publicKey), publicKey, "", false, false, null);
            
            return EdDsaSigner.transformWithEngine(engineId, extraData, sharedSecret, presharedKey, dkId);
        } else {
            throw new CryptoException(StringPool.formatTriad(1042, 30, 3)); 
        }
    }
    
    public final Object exportKeys(PrivateKey privateKey, PublicKey publicKey) {
        Object result = null;

        // The key type is taken from publicKey; with a null publicKey the result is null even if
        // privateKey is set.
        if (privateKey != null || publicKey != null) {
            if (publicKey instanceof ECPublicKey) {
                EdxKey edDSA = new EdxKey();
 
                if (privateKey != null) {
                    // fitLength sizes each value to the curve's field width, since toByteArray()
                    // may add a sign byte or drop leading zeros; curveId must therefore match the
                    // key.
                    edDSA.privateSeed = EdxKey.fitLength(((ECPrivateKey) privateKey).getS().toByteArray(), EdxKey.fieldBits(curveId));
                }

                edDSA.publicKey = EdxKey.fitLength(((ECPublicKey) publicKey).getW().getAffineX().toByteArray(), EdxKey.fieldBits(curveId));
                edDSA.sharedSecret = EdxKey.fitLength(((ECPublicKey) publicKey).getW().getAffineY().toByteArray(), EdxKey.fieldBits(curveId));
                // curveId is stored in the result so importKey can look up the same curve again.
                edDSA.algorithm = curveId;
                result = edDSA;
            } else if (publicKey instanceof RSAPublicKey) {
                RsaKeyParts rsa = new RsaKeyParts();

                if (privateKey != null) {
                    rsa.crtCoeff = ((RSAPrivateKey) privateKey).getPrivateExponent().toByteArray();
                }
                
                rsa.modulus = ((RSAPublicKey) publicKey).getPublicExponent().toByteArray();
                rsa.publicExponent = ((RSAPublicKey) publicKey).getModulus().toByteArray();
                result = rsa;
            } else if (publicKey instanceof DSAPublicKey) {
                SignatureParams dsa = new SignatureParams();
                DSAParams params = ((DSAPublicKey) publicKey).getParams();

                dsa.masterSecret = params.getP().toByteArray();
                dsa.clientWriteKey = params.getQ().toByteArray();
                dsa.serverWriteKey = params.getG().toByteArray();
                dsa.clientIv = ((DSAPublicKey) publicKey).getY().toByteArray();

                if (privateKey != null) {
                    dsa.serverIv = ((DSAPrivateKey) privateKey).getX().toByteArray();
                }
                
                result = dsa;
            }
        }
        
        return result;
    }
    
    public final void importKey(Object parameters) throws Exception {
        KeySpec pubSpec = null;
        KeySpec privSpec = null;
        KeyFactory factory = null;

        // A null parameter object is a no-op and leaves both keys as they are.
        if (parameters == null) {
            return;
        }
        
        if (parameters instanceof RsaKeyParts) {
            RsaKeyParts rsaKey = (RsaKeyParts) parameters;

            factory = KeyFactory.getInstance(StringPool.formatTriad(271, 3, 85), StringPool.formatTriad(274, 6, 13));

            if (!isEmpty(rsaKey.modulus)) {
                pubSpec = new RSAPublicKeySpec(toBigInteger(rsaKey.publicExponent), toBigInteger(rsaKey.modulus));
            }
            
            if (!isEmpty(rsaKey.crtCoeff)) {
                if (isEmpty(rsaKey.modulus) || isEmpty(rsaKey.privateExponent) || isEmpty(rsaKey.primeP)) {
                    privSpec = new RSAPrivateKeySpec(toBigInteger(rsaKey.publicExponent), toBigInteger(rsaKey.crtCoeff));
                } else {
                    BigInteger pCoeff = toBigInteger(rsaKey.crtCoeff);
                    BigInteger modulus = toBigInteger(rsaKey.privateExponent);
                    BigInteger primeP = toBigInteger(rsaKey.primeP);
                    BigInteger primeQ = !isEmpty(rsaKey.primeQ) ? toBigInteger(rsaKey.primeQ) : pCoeff.mod(modulus.subtract(BigInteger.ONE));
                    BigInteger primeExpP = !isEmpty(rsaKey.expP) ? toBigInteger(rsaKey.expP) : pCoeff.mod(primeP.subtract(BigInteger.ONE));
                    BigInteger primeExpQ = !isEmpty(rsaKey.expQ) ? toBigInteger(rsaKey.expQ) : primeP.modInverse(modulus);
                    privSpec = new RSAPrivateCrtKeySpec(toBigInteger(rsaKey.publicExponent), toBigInteger(rsaKey.modulus), pCoeff, modulus, primeP, primeQ, primeExpP, primeExpQ);
                }
            }
        } else if (parameters instanceof EdxKey) {
            EdxKey edDSA = (EdxKey) parameters;
            factory = KeyFactory.getInstance(StringPool.formatTriad(280, 5, 59), StringPool.formatTriad(285, 6, 71));
            BigInteger w = null; 
            BigInteger k = null; 
            BigInteger s = null; 

            // A public point needs both coordinates; with only one present, the key is treated as
            // having no public part.
            if (!isEmpty(edDSA.publicKey) && !isEmpty(edDSA.sharedSecret)) {
                w = toBigInteger(edDSA.publicKey);
                k = toBigInteger(edDSA.sharedSecret);
            }
            
            if (!isEmpty(edDSA.privateSeed)) {
                s = toBigInteger(edDSA.privateSeed);
            }
            
            // At least a public point or a private scalar is required; either one alone is
            // accepted.
            if (w == null || k == null) {
                if (s == null) {
                    throw new CryptoException(StringPool.formatTriad(291, 50, 96));
                }
            }

            ECParameterSpec ecSpec = EcParams.lookupCurve(edDSA.algorithm);

            if (w != null && k != null) {
                pubSpec = new ECPublicKeySpec(new ECPoint(w, k), ecSpec);
            }

            if (s != null) {
                privSpec = new ECPrivateKeySpec(s, ecSpec);
            }

            // curveId is updated even when only a private key is imported, so later exports use
            // this curve.
            curveId = edDSA.algorithm;
        } else if (parameters instanceof SignatureParams) {
            SignatureParams signature = (SignatureParams) parameters;
            BigInteger p = null; 
            BigInteger q = null; 
            BigInteger g = null; 
            BigInteger y = null; 
            BigInteger x = null; 
            
            if (!isEmpty(signature.masterSecret)) {
                p = toBigInteger(signature.masterSecret);
            }
            
            if (!isEmpty(signature.clientWriteKey)) {
                q = toBigInteger(signature.clientWriteKey);
            }
            
            if (!isEmpty(signature.serverWriteKey)) {
                g = toBigInteger(signature.serverWriteKey);
            }
            
            if (!isEmpty(signature.clientIv)) {
                y = toBigInteger(signature.clientIv);
            }
            
            if (!isEmpty(signature.serverIv)) {
                x = toBigInteger(signature.serverIv);
            }

            // p, q and g are always required, plus at least one of y and x.
            if (p == null || q == null || g == null) {
                throw new CryptoException(StringPool.formatTriad(341, 47, 114));
            } else if (y == null && x == null) {
                throw new CryptoException(StringPool.formatTriad(388, 51, 114));
            } else if (y == null) {
                // The public value is derived from the private one as y = g^x mod p; for example,
                // p=23, g=5 and x=6 give y=8.
                y = g.modPow(x, p);
            }

            factory = KeyFactory.getInstance(StringPool.formatTriad(439, 3, 64), StringPool.formatTriad(442, 6, 113));
            pubSpec = new DSAPublicKeySpec(y, p, q, g);

            if (x != null) {
                privSpec = new DSAPrivateKeySpec(x, p, q, g);
            }
        }
        
        // A key is replaced only when its spec was built, so a private-only import keeps the
        // earlier public key.
        if (pubSpec != null) {
            publicKey = factory.generatePublic(pubSpec);
        }

        if (privSpec != null) {
            privateKey = factory.generatePrivate(privSpec);
        }
    }
    
    public final byte[] getDigestInfo(String hashAlgorithm) throws CryptoException {
        // Only non-empty names are upper-cased; null selects the first table, and any other
        // unmatched name, including an empty one, throws.
        if (!HeaderEncoder.isEmptyString(hashAlgorithm)) {
            hashAlgorithm = hashAlgorithm.toUpperCase();
        }

        if (hashAlgorithm == null || hashAlgorithm.equals(StringPool.formatTriad(631, 4, 55))) {
            // The returned arrays are the shared static constants, so callers must not modify
            // them.
            return SHA1_DIGEST_INFO;
        } else if (hashAlgorithm.equals(StringPool.formatTriad(635, 6, 47))) {
            return SHA256_DIGEST_INFO;
        } else if (hashAlgorithm.equals(StringPool.formatTriad(641, 6, 43))) {
            return SHA384_DIGEST_INFO;
        } else if (hashAlgorithm.equals(StringPool.formatTriad(647, 6, 121))) {
            return SHA512_DIGEST_INFO;
        } else if (hashAlgorithm.equals(StringPool.formatTriad(653, 6, 30))) {
            return SHA224_DIGEST_INFO;
        } else {
            throw new CryptoException(StringPool.formatTriad(659, 17, 7));
        }
    }
}
