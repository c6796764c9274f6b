/*
 * Static helpers that stand between callers and the engines registered in BaseRegistry. They look
 * engines up by name, generate or export asymmetric key material, and sign, verify, encrypt or
 * decrypt with whichever engine the key object's runtime type selects. They also derive keys by
 * PBKDF2 and fill buffers with random bytes. Most operations first branch on
 * BaseRegistry.isAlternate(): in that mode AsymmetricCrypto does the work, and otherwise
 * RsaEngine, RsaSignatureVerifier or EdDsaSigner do. Big integers pass between these as unsigned
 * byte arrays through toUnsignedBytes and are resized by leftPad and the two normalize methods.
 * The DSA-style signer packs its r and s values raw or as DER through encodeDerSignature, and
 * parseDerSignature reads that DER form back.
 */
package app.text;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Random;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class RandomBytes {

	// group 1 of a match names the cipher to create
	public static PatternMatcher TRANSFORMATION_PATTERN = transformationPattern();

	// The decoded pattern; one that matches nothing when the hidden text does not decode to a pattern.
	public static PatternMatcher transformationPattern() {
		try {
			return new PatternMatcher(StringTable.formatInts(0, 239, 40), 4);
		} catch (RuntimeException e) {
			// The empty negative lookahead can never succeed, so a table that fails to decode
			// makes every parse take the error branch instead of failing class initialisation.
			return new PatternMatcher("(?!)", 4);
		}
	}
	
	public static void setCounter(CipherSpec2 cs, int value) 
	   {
		cs.mode = value;
	   }
	
	public static void setBlockSize(CipherSpec2 cs, int value) {
		cs.padding = value;
	}
	
	public static void setKeyBytes(CipherSpec2 cs,byte[] bytes) throws CryptoException {
		if (cs instanceof CipherSpec) {
			((CipherSpec)cs).setIv(bytes);
		}else {
			cs.setIv(bytes);
		}
	}
	
	public static void setIvBytes(CipherSpec2 cs,byte[] bytes) throws CryptoException{
		if (cs instanceof CipherSpec) {
			((CipherSpec)cs).setKey(bytes);
		}else {
			cs.setKey(bytes);
		}
	}
	
	public static byte[] getIv(CipherSpec2 cs) throws CryptoException{
		return cs.key;
	}
	
	public static int getBitLength(CipherSpec2 cs) throws CryptoException {
		return cs.keyBits;
	}
	
	public static int getBlockBitLength(CipherSpec2 cs) {
		return cs.ivBits;
	}
	
	public static int getKeySize(ProtocolHandler ph) throws CryptoException {
		return ph.keySize;
	}

	/**
	 * Returns the key pair of the handler, generating the key material first
	 * when the handler has none yet.
	 *
	 * @param handler        the key handler
	 * @param includePrivate whether the private part is exported as well
	 */
	public static Object generateKeyPair(ProtocolHandler handler, boolean includePrivate) throws CryptoException {
		// Handlers that have their own generator do all of the work themselves; the branches below
		// build key material in place on the handler's fields.
		if (handler instanceof AsymmetricCrypto) {
			return ((AsymmetricCrypto) handler).generateKeyPair(includePrivate);
		}
		if (handler instanceof RsaEngine) {
			RsaEngine rsa = (RsaEngine) handler;
			// Keys are generated only while the modulus is null, so a handler that already holds a
			// key is exported unchanged, and repeated calls return the same key.
			if (rsa.modulus == null) {
				rsa.publicExponent = new BigInteger(StringArchive.get(1257, 5, 126));
				SecureRandom random = new SecureRandom();
				while (true) {
					// Each candidate prime has keySize/2 bits and certainty 100, so the chance
					// that it is composite is below 2^-100.
					rsa.primeP = new BigInteger(rsa.keySize / 2, 100, random);
					rsa.primeQ = new BigInteger(rsa.keySize / 2, 100, random);
					// keep the larger prime in primeP
					if (rsa.primeP.compareTo(rsa.primeQ) < 0) {
						BigInteger swap = rsa.primeP;
						rsa.primeP = rsa.primeQ;
						rsa.primeQ = swap;
					}
					rsa.modulus = rsa.primeP.multiply(rsa.primeQ);
					// The product of two n-bit primes has 2n-1 or 2n bits, so short products are
					// discarded and both primes are drawn again. For example, keySize 2048 keeps
					// only a modulus of exactly 2048 bits.
					if (rsa.modulus.bitLength() == rsa.keySize) {
						BigInteger pMinusOne = rsa.primeP.subtract(BigInteger.ONE);
						BigInteger qMinusOne = rsa.primeQ.subtract(BigInteger.ONE);
						BigInteger phi = pMinusOne.multiply(qMinusOne);
						// The modular inverse of e exists only when e is coprime to phi; otherwise
						// modInverse would throw, so the loop draws new primes instead.
						if (rsa.publicExponent.gcd(phi).equals(BigInteger.ONE)) {
							rsa.privateExponent = rsa.publicExponent.modInverse(phi);
							// e^-1 mod (p-1) is the same as d mod (p-1), because d*e ≡ 1 modulo
							// phi and p-1 divides phi; the same holds for q.
							rsa.primeExponentP = rsa.publicExponent.modInverse(pMinusOne);
							rsa.primeExponentQ = rsa.publicExponent.modInverse(qMinusOne);
							// Because the larger prime was moved into primeP, the coefficient is
							// q^-1 mod p with q < p.
							rsa.crtCoefficient = rsa.primeQ.modInverse(rsa.primeP);
							// The private exponent must take exactly keySize/8 bytes. For keySize
							// 2048 its bit length must be between 2041 and 2048; a shorter d
							// starts the whole loop again with fresh primes.
							if ((rsa.privateExponent.bitLength() + 7) / 8 == rsa.keySize / 8) {
								break;
							}
						}
					}
				}
			}
			RsaKeyParts parts = new RsaKeyParts();
			parts.publicExponent = rsa.modulus.toByteArray();
			parts.modulus = toUnsignedBytes(rsa.publicExponent);
			parts.privateExponent = toUnsignedBytes(rsa.primeP);
			parts.primeP = toUnsignedBytes(rsa.primeQ);
			parts.primeQ = toUnsignedBytes(rsa.primeExponentP);
			parts.expP = toUnsignedBytes(rsa.primeExponentQ);
			parts.expQ = toUnsignedBytes(rsa.crtCoefficient);
			// Only the field that receives the private exponent depends on includePrivate; every
			// other field is always filled.
			if (includePrivate) {
				parts.crtCoeff = toUnsignedBytes(rsa.privateExponent);
			}
			return parts;
		}
		// Builds DSA-style domain parameters: prime is the subgroup order q, modulus is p with q
		// dividing p-1, publicValue is the generator, thirdValue is the private value and
		// secondValue the public one.
		if (handler instanceof RsaSignatureVerifier) {
			RsaSignatureVerifier dsa = (RsaSignatureVerifier) handler;
			if (dsa.publicValue == null) {
				int subgroupBits = 0;
				Random random = new SecureRandom();
				int keyBits = dsa.keySize;
				// Key sizes that are multiples of 64 from 512 to 4096 get a 160-bit subgroup below
				// 2048 and a 256-bit one from 2048 up, so 1024 gives 160 and 3072 gives 256. Any
				// other size leaves subgroupBits at 0, and the following pow(-1) throws
				// ArithmeticException.
				if (keyBits >= 512 && keyBits <= 4096 && keyBits % 64 == 0) {
					if (keyBits < 2048) {
						subgroupBits = 160;
					} else {
						subgroupBits = 256;
					}
				}
				// These bounds run from BASE^(n-1) to BASE^n - 1, once for the subgroup size and
				// once for the key size.
				BigInteger subgroupMin = RsaSignatureVerifier.BASE.pow(subgroupBits - 1);
				BigInteger subgroupMax = RsaSignatureVerifier.BASE.pow(subgroupBits).subtract(BigInteger.ONE);
				BigInteger modulusMin = RsaSignatureVerifier.BASE.pow(dsa.keySize - 1);
				BigInteger modulusMax = RsaSignatureVerifier.BASE.pow(dsa.keySize).subtract(BigInteger.ONE);
				BigInteger modulus;
				do {
					// A remainder of 0 modulo 1 puts no constraint on the subgroup prime. The
					// modulus search then asks for values ≡ 1 mod prime, so prime divides modulus
					// - 1. A null from that search means no such prime was found, so both are
					// drawn again.
					dsa.prime = findRandomPrime(subgroupMin, subgroupMax, BigInteger.ZERO, BigInteger.ONE, random);
					dsa.modulus = findRandomPrime(modulusMin, modulusMax, BigInteger.ONE, dsa.prime, random);
				} while ((modulus = dsa.modulus) == null);
				BigInteger base = RsaSignatureVerifier.BASE;
				// The division is exact because modulus ≡ 1 (mod prime).
				BigInteger cofactor = modulus.subtract(BigInteger.ONE).divide(dsa.prime);
				// first base whose power is a generator above one
				for (; base.compareTo(dsa.modulus.subtract(BigInteger.ONE)) < 0; base = base.add(BigInteger.ONE)) {
					dsa.publicValue = base.modPow(cofactor, dsa.modulus);
					if (dsa.publicValue.compareTo(BigInteger.ONE) > 0) {
						break;
					}
				}
				// The private value is drawn with subgroupBits random bits and drawn again until
				// it lies strictly between 0 and prime.
				dsa.thirdValue = new BigInteger(subgroupBits, random);
				while (true) {
					if (dsa.thirdValue.compareTo(BigInteger.ZERO) > 0 && dsa.thirdValue.compareTo(dsa.prime) < 0) {
						dsa.secondValue = dsa.publicValue.modPow(dsa.thirdValue, dsa.modulus);
						break;
					}
					dsa.thirdValue = new BigInteger(subgroupBits, random);
				}
			}
			// The export holds the modulus, subgroup prime and generator. The public value is
			// added when one is present, and the private value only when includePrivate is set.
			SignatureParams params = new SignatureParams();
			params.masterSecret = toUnsignedBytes(dsa.modulus);
			params.clientWriteKey = toUnsignedBytes(dsa.prime);
			params.serverIv = toUnsignedBytes(dsa.publicValue);
			BigInteger publicKeyValue;
			if ((publicKeyValue = dsa.secondValue) != null) {
				params.clientIv = toUnsignedBytes(publicKeyValue);
			}
			if (includePrivate) {
				params.serverWriteKey = toUnsignedBytes(dsa.thirdValue);
			}
			return params;
		}
		if (handler instanceof ElGamalEngine) {
			ElGamalEngine elGamal = (ElGamalEngine) handler;
			// A null generator is the signal to generate; otherwise the handler's existing values
			// are exported.
			if (elGamal.generator == null) {
				Random random = new SecureRandom();
				int orderBits = elGamal.keySize - 1;
				// The keySize-1 bit probable prime is used only as an exponent when testing
				// candidate generators.
				BigInteger order = new BigInteger(orderBits, 100, random);
				elGamal.prime = new BigInteger(elGamal.keySize, 100, random);
				BigInteger smallPower;
				BigInteger orderPower;
				do {
					elGamal.generator = new BigInteger(elGamal.keySize / 2, random);
					// The exponent comes from two random bits, so it is 0 to 3. An exponent of 0
					// gives a power of 1, so that draw is rejected as well.
					smallPower = elGamal.generator.modPow(new BigInteger(2, random), elGamal.prime);
					orderPower = elGamal.generator.modPow(order, elGamal.prime);
				} while (smallPower.intValue() == 1 || orderPower.intValue() == 1);
				do {
					// Rejection sampling keeps the private value below prime - 1, and the public
					// value is then generator^private mod prime.
					elGamal.privateValue = new BigInteger(elGamal.keySize, random);
				} while (elGamal.privateValue.compareTo(elGamal.prime.subtract(BigInteger.ONE)) >= 0);
				elGamal.publicValue = elGamal.generator.modPow(elGamal.privateValue, elGamal.prime);
			}
			ElGamalKeyParts keyParts = new ElGamalKeyParts();
			keyParts.prime = toUnsignedBytes(elGamal.prime);
			keyParts.generator = toUnsignedBytes(elGamal.generator);
			keyParts.publicValue = toUnsignedBytes(elGamal.publicValue);
			if (includePrivate) {
				keyParts.privateValue = toUnsignedBytes(elGamal.privateValue);
			}
			return keyParts;
		}
		if (handler instanceof EdDsaSigner) {
			return ((EdDsaSigner) handler).generateKey(includePrivate);
		}
		// Handler types that no branch covers end in a CryptoException.
		throw new CryptoException(StringTable.formatInts(267, 28, 70));
	}
	
	public static byte[] getDigestBytes(CipherHandle m) {
		return m.output;
	}
	
	public static void updateDigest(CipherHandleB m, byte[] data) throws CryptoException {
		m.setData(data);
	}

	/**
	 * Group 1 of a successful match is looked up through the shared registry. A non-match throws a
	 * message that is built around the transformation text.
	 */
	public static CipherSpec2 parsePublicKey(String transformation) throws CryptoException {
		MatchCursor match = new MatchCursor(transformation, TRANSFORMATION_PATTERN.p.matcher(transformation));
		if (match.matched) {
			return BaseRegistry.instance.getDigestFactory(match.group(1));
		}
		throw new CryptoException(MessageBuilder.appendFormatted(375, 19, 60,
				MessageBuilder.appendFormattedThen(354, 21, 105, new StringBuilder(), transformation)));
	}

	/**
	 * Same as parsePublicKey, except that the lookup goes through a registry created for the given
	 * provider number instead of the shared instance.
	 */
	public static CipherSpec2 parseKeyWithSize(String transformation, int provider) throws CryptoException {
		MatchCursor match = new MatchCursor(transformation, TRANSFORMATION_PATTERN.p.matcher(transformation));
		if (match.matched) {
			return BaseRegistry.create(provider).getDigestFactory(match.group(1));
		}
		throw new CryptoException(MessageBuilder.appendFormatted(415, 19, 24,
				MessageBuilder.appendFormattedThen(394, 21, 12, new StringBuilder(), transformation)));
	}

	/**
	 * In secure mode both the default algorithm and the provider name come from the string table.
	 * Otherwise only the default algorithm does, and the platform picks the provider. Any failure,
	 * such as an unknown algorithm, is rethrown as a CodecException that keeps only the message;
	 * because the method declares no checked exception, that exception is unchecked.
	 */
	public static SecureRandom secureRandomFor(String algorithm)
	  {
	    try
	    {
	        if (SdkStreamBase.secure)
	        {
	        	if (algorithm == null) algorithm = StringTable.formatInts(446, 7, 13);
	            
	            return SecureRandom.getInstance(algorithm,StringTable.formatInts(453, 6, 70));
	        }

	        if (algorithm == null) algorithm = StringTable.formatInts(459, 8, 50);

	        return SecureRandom.getInstance(algorithm);
	    }
	    catch (Exception e)
	    {
	      throw new CodecException(e.getMessage());
	    }
	  }
	
	public static CipherHandle newCipherEngine(String algorithm) throws CryptoException{
		return BaseRegistry.instance.getCertificateFactory(algorithm);
		
	}
	
	public static CipherHandle newCipherEngineSized(String algorithm, int blocks) throws CryptoException{
		CipherHandle cipher = BaseRegistry.create(blocks).getCertificateFactory(algorithm);

		
		return cipher;
	}
	
	public static CipherHandle newDigestEngine(String algorithm) throws CryptoException{
		return BaseRegistry.instance.getKeyFactory(algorithm);
	}
	
	/**
	 * The whole array goes through the engine in one processRange call, so m must not be null.
	 */
	public static byte[] hashWithName(String algorithm,byte[] m) throws CryptoException {
		
		CipherHandle digest = newCipherEngine(algorithm);
		
		return digest.processRange(m, 0, m.length);
	}
	
	public static CipherHandleB newMacEngine(String algorithm) throws CryptoException {
		return BaseRegistry.instance.getSignatureFactory(algorithm);
	}
	
	
	public static ProtocolHandler newKeyFactory(String algorithm) throws CryptoException{
		
		return BaseRegistry.instance.openSession(algorithm);
		
	}
	
	/**
	 * A null alice throws a CryptoException, while a null bob fails with a NullPointerException on
	 * its algorithm field once alice is present. Keys of different algorithms are refused before
	 * any arithmetic runs.
	 */
	public static byte[] agreeSecret(EdxKey alice, EdxKey bob) throws CryptoException{
		

        
        if ((alice != null))
        {
          if (alice.algorithm != bob.algorithm){
          
          throw new CryptoException(StringTable.formatInts(960,41,64));

        }
          if(BaseRegistry.isAlternate()) {
              
              return AsymmetricCrypto.ecdhAgree(alice, bob, null, false, false, null);
              
          }
              
          else {
        	  
        	  // Which secret of alice feeds the scalar multiplication depends on
        	  // isStandardAlgorithm: the private seed when it is true, the encrypted secret when
        	  // it is false.
        	  return EdDsaSigner.scalarMult((alice.isStandardAlgorithm() ? alice.privateSeed : alice.encryptedSecret),bob,false);
        	  
          }

        }
        else
        {
          throw new CryptoException(StringTable.formatInts(918,42,49));
        }

	}

	public static Object generateKeyPairByType(int algorithm) throws CryptoException{
		// The handler registered under this fixed name must be an AsymmetricCrypto in alternate
		// mode and an EdDsaSigner otherwise, or the matching cast throws ClassCastException.
		ProtocolHandler p = newKeyFactory(StringTable.formatInts(1001, 4, 76));
		
    	if (BaseRegistry.isAlternate())  {
    		AsymmetricCrypto rsaService = (AsymmetricCrypto)p;
    		rsaService.curveId = algorithm;
    		
    		return rsaService.generateKeyPair(true);
    	}

    	EdDsaSigner eddsaFactory = (EdDsaSigner) p;
    	
    	eddsaFactory.finalized = false;
    	eddsaFactory.key.algorithm = algorithm;
        
    	// Passing true asks the signer to include the private part in the returned key.
    	return eddsaFactory.generateKey(true);
		
	}
	
	/**
	 * Maps engine names to sizes without regard to case, with pairs of names sharing one size:
	 * 160, 256, 224, 384, 512 or 128. Any other name returns -1.
	 */
	public static int secureRandomFor2(String engineName) {
		 if(HeaderEncoder.equalsIgnoreCase(engineName,StringTable.formatInts(295, 4,56)))
		    {
		        return 160;
		    }
		    else if (engineName.equalsIgnoreCase(StringTable.formatInts(299, 6,76)) || engineName.equalsIgnoreCase(StringTable.formatInts(305, 7,79)))
		    {
		        return 256;
		    }
		    else if (engineName.equalsIgnoreCase(StringTable.formatInts(312, 6,109)) || engineName.equalsIgnoreCase(StringTable.formatInts(318, 7,5)))
		    {
		        return 224;
		    }
		    else if (engineName.equalsIgnoreCase(StringTable.formatInts(325, 6,101)) || engineName.equalsIgnoreCase(StringTable.formatInts(331, 7,24)))
		    {
		        return 384;
		    }
		    else if (engineName.equalsIgnoreCase(StringTable.formatInts(338, 6,112)) || engineName.equalsIgnoreCase(StringTable.formatInts(344, 7,59)))
		    {
		        return 512;
		    }
		    else if (engineName.equalsIgnoreCase(StringTable.formatInts(351, 3,97)))
		    {
		        return 128;
		    }
	 return -1;
	}
	
	 public static byte[] randomBytes(int size) {
	       byte blk[] =new byte[size];
		 fillRandom(blk, 0, size);
		 return blk;
	 }

    public static void fillRandom(byte[] buf) {
		 fillRandom(buf,0,buf.length);
	
    }
    
    /**
     * A CryptoException from the source lookup is dropped and leaves fr null, so fillFrom then
     * fails with a NullPointerException instead.
     */
    public static void fillRandom(byte[] buf,int offset,int pos) {
		StreamCipherBase fr = null;
		try {
			fr = defaultRandomSource();
		} catch (CryptoException e) {
		}

    	fillFrom(fr,buf,offset,pos);

    }

    
    public static void fillFrom(StreamCipherBase fr,byte[] buf,int offset,int pos) {
        // The count is capped to the space after offset. For example, a 10-byte buffer with offset
        // 4 and pos 8 receives 6 bytes in positions 4 to 9. An offset past the end makes the size
        // negative, and the array allocation throws.
        final byte[] fill = new byte[Math.min(pos, buf.length - offset)];
        fr.write(fill);
        System.arraycopy(fill, 0, buf, offset, fill.length);
    }
    
	public static StreamCipherBase defaultRandomSource() throws CryptoException {

		String sourceName;
		
		// Level 2 selects a different registered source name from the one used at every other
		// level.
		if (SdkStreamBase.level== 2) {
			sourceName =  StringTable.formatInts(1893, 9, 114);
		}else sourceName =  StringTable.formatInts(1887, 3, 65);
		
		StreamCipherBase cc =  BaseRegistry.instance.getCipherFactory(sourceName);
		
		return cc;
	}
    
	/**
	 * useOAEP is fixed at false, so the flag forwarded below is always false.
	 */
	public static byte[] signWithAlgorithm(Object parameters, byte[] data, String algorithm) throws CryptoException {
		boolean useOAEP = false;
		byte[] signature;
		if (BaseRegistry.isAlternate()) {
			String engineName = StringTable.formatInts(467, 3, 17);
			// The engine name defaults to one entry and is replaced for SignatureParams and EdxKey
			// keys, so the key type decides which provider engine signs.
			if (parameters instanceof SignatureParams) engineName = StringTable.formatInts(470, 3, 121);
			else if (parameters instanceof EdxKey) engineName = StringTable.formatInts(473, 5, 64);

			AsymmetricCrypto rsaService = (AsymmetricCrypto) newKeyFactory(engineName);
			rsaService.loadKey(parameters);
			try {
				rsaService.initSignature(algorithm, true, useOAEP, -1);
				rsaService.updateSignature(data, 0, data.length);
				signature = rsaService.sign();
			} catch (CryptoException e) {
				// A new CryptoException carries only the message of the caught one.
				throw new CryptoException(e.getMessage());
			}
		} else {
			EdxKey key;
			// A pure EdDSA key with an empty algorithm is signed directly by EdDsaSigner. For any
			// other key or algorithm, data is first digested with the named engine and the digest
			// is signed by signWithFlag.
			if (parameters instanceof EdxKey && (key = (EdxKey) parameters).isEddsa() && HeaderEncoder.isEmptyString(algorithm)) {
				EdDsaSigner eddsaService = (EdDsaSigner) newKeyFactory(StringTable.formatInts(478, 5, 56));
				eddsaService.finalized = false;
				eddsaService.importKeyPair(key);
				if (eddsaService.key.isEddsa()) {
					signature = eddsaService.sign(data);
				} else {
					// After import, a key that is not EdDSA signs the SHA-1 digest of data through
					// decrypt instead of the raw data.
					signature = eddsaService.decrypt(new Sha1Digest().processAll(data));
				}
			} else {
				signature = signWithFlag(parameters, newCipherEngine(algorithm).processAll(data), algorithm, useOAEP);
			}
		}
		return signature;

	}
	
	public static byte[] signWithFlag(Object parameters, byte[] data, String algorithm, boolean useOAEP)
			throws CryptoException {
		// The algorithm name also serves as the MGF identifier, with salt length -1, parsedEx
		// false and defined true.
		return signPayload(parameters, data, algorithm, useOAEP, algorithm, -1, false, true);

	}
	
	
	/**
	 * Signs data with the given key; the type of the key selects the engine.
	 * 
	 * @param key       the signing key
	 * @param data      the data to sign
	 * @param algorithm the digest algorithm
	 * @return the signature
	 */
	public static byte[] signPayload(Object key, byte[] data, String algorithm, boolean algorithmEmpty,
			String pkcsMgf1SHAOid, int mgfSaltLen, boolean parsedEx, boolean defined) throws CryptoException {
		byte[] signature;
		
	  if (BaseRegistry.isAlternate()) {
          
          String engineName = StringTable.formatInts(483,3,41);
          if (key instanceof SignatureParams) engineName = StringTable.formatInts(486,3,121);
          else if (key instanceof EdxKey) engineName = StringTable.formatInts(489,5,117);
          
          AsymmetricCrypto rsaService = (AsymmetricCrypto)newKeyFactory(engineName); 
          rsaService.loadKey(key);
          
          try {

	    // The Signature is created only when the engine has none. Its name is a table prefix
	    // followed by the engine's algorithm, and it comes from a named provider.
	    if (rsaService.signature == null) rsaService.signature = Signature.getInstance(StringPool.formatTriad(500,8,0) + rsaService.algorithm, StringPool.formatTriad(508,6,22));
	    rsaService.signature.initSign(rsaService.privateKey);
	    
	    // For this one algorithm a DigestInfo for the requested digest is fed in ahead of the
	    // data; with algorithmEmpty set, that algorithm is refused.
	    if (rsaService.algorithm.equals(StringPool.formatTriad(514,3,93)) ) { 
	    	if (algorithmEmpty) throw new CryptoException(StringPool.formatTriad(517,41,74)); 
	    	rsaService.signature.update(rsaService.getDigestInfo(algorithm));
	    }
	    

        rsaService.signature.update(data); 

          
        signature = rsaService.signature.sign();

        // For this algorithm, when signatureFormat is 0, the provider output is passed through
        // reduceSecret with the engine's curve id before it is returned.
        if (rsaService.algorithm.equals(StringPool.formatTriad(558,5,117)) && rsaService.signatureFormat == 0){
           
           signature = EdDsaSigner.reduceSecret(signature,rsaService.curveId);
        }

          }catch(Exception e) {
        	  throw new CryptoException(e.getMessage());
          }
	}
	else if (key instanceof RsaKeyParts) {
		
		RsaEngine wrapEngine = (RsaEngine)newKeyFactory( StringTable.formatInts(494, 3,81));
            wrapEngine.setKey((RsaKeyParts)key);
            // defined decides whether the encoding uses the DigestInfo of algorithm or empty
            // bytes. algorithmEmpty then chooses oaepEncode, which takes the MGF id and salt
            // length, over encodeSignature.
            if(defined) {
        	if (algorithmEmpty) signature = wrapEngine.oaepEncode(data, algorithm, pkcsMgf1SHAOid, mgfSaltLen);
        	else signature = wrapEngine.encodeSignature(data,RsaEngine.getDigestInfo(algorithm));
            }else {
        	if (algorithmEmpty) signature = wrapEngine.oaepEncode(data, RsaEngine.EMPTY_BYTES, pkcsMgf1SHAOid, mgfSaltLen);
        	else signature = wrapEngine.encodeSignature(data,RsaEngine.EMPTY_BYTES);
            }
	}else if (key instanceof SignatureParams) {
	        RsaSignatureVerifier rsaService = (RsaSignatureVerifier)newKeyFactory(StringTable.formatInts(497,3,74)); 

	        rsaService.initParams((SignatureParams)key);
	        // parsedEx sets keyLength to 1, which selects DER output in the format switch below.
	        if(parsedEx) {
	        rsaService.keyLength = 1;
	        }
	        if (data == null) {
	            throw new NullArgumentException(StringTable.substringFrom2(125,7,10));
	        }
	        
	        // Only the listed algorithm names are accepted, and a null name is refused.
	        if (algorithm == null || !(algorithm.equals(StringTable.substringFrom2(132, 4, 50))
	                || algorithm.equals(StringTable.substringFrom2(136, 13, 109))
	                || algorithm.equals(StringTable.substringFrom2(149, 6, 12))
	                || algorithm.equals(StringTable.substringFrom2(155, 22, 79))
	                || algorithm.equals(StringTable.substringFrom2(177, 6, 80))
	                || algorithm.equals(StringTable.substringFrom2(183, 22, 15))
	                || algorithm.equals(StringTable.substringFrom2(205, 6, 127))
	                || algorithm.equals(StringTable.substringFrom2(211, 22, 7))
	                || algorithm.equals(StringTable.substringFrom2(233, 6, 113))
	                || algorithm.equals(StringTable.substringFrom2(239, 22, 0))
	                || algorithm.equals(StringTable.substringFrom2(261, 9, 97)))) {
	            throw new CryptoException(StringTable.substringFrom2(270,74,17));
	        }
	        if (rsaService.publicValue == null) {
	            throw new CryptoException(StringTable.substringFrom2(7,23,117));
	        }
	        if (rsaService.thirdValue == null) {
	            throw new CryptoException(StringTable.substringFrom2(30,34,35));
	        }
	        
	        // size is the byte length of the subgroup order; a 160-bit prime gives 20.
	        final int size = rsaService.prime.bitLength() / 8;

	        // retry with a fresh nonce until both halves have the full length
	        while (true) {
	            byte[] bytes;
	            BigInteger value;
	            // The nonce comes from size random bytes taken as unsigned and is redrawn until it
	            // lies in [1, prime-1].
	            do {
	                bytes = randomBytes(size);
	                value = new BigInteger(1, bytes);
	            } while (value.equals(BigInteger.ZERO) || value.compareTo(rsaService.prime) >= 0);
	            // The whole of data is read as an unsigned integer and is not cut to the subgroup
	            // size.
	            final BigInteger message = new BigInteger(1, data);
	            // r = (generator^nonce mod modulus) mod prime.
	            final BigInteger r = rsaService.publicValue.modPow(value, rsaService.modulus).mod(rsaService.prime);
	            // s = nonce^-1 · (message + private · r) mod prime.
	            final BigInteger s = value.modInverse(rsaService.prime).multiply(message.add(rsaService.thirdValue.multiply(r))).mod(rsaService.prime);
	            byte[] rb = toUnsignedBytes(r);
	            byte[] sb = toUnsignedBytes(s);
	            // Both halves must encode to exactly size bytes, so raw output has a fixed width
	            // of 2·size, for example 40 bytes for a 160-bit prime. An r that starts with a
	            // zero byte encodes shorter and forces a fresh nonce, and so does a zero value,
	            // which toUnsignedBytes turns into an empty array.
	            if (rb.length == size && sb.length == size)
	            {
	                int format = rsaService.keyLength;
	                if (format == 0) {
	                    // raw r || s
	                    signature = new byte[rb.length + sb.length];
	                    System.arraycopy(rb, 0, signature, 0, rb.length);
	                    System.arraycopy(sb, 0, signature, rb.length, sb.length);
	                } else {
	                    if (format != 1) {
	                        throw new CryptoException(StringTable.substringFrom2(64,24,47));
	                    }
	                    // Any format other than 0 or 1 throws; format 1 wraps r and s in a DER
	                    // sequence.
	                    signature = encodeDerSignature(rb, sb);
	                }
	                return signature;
	            }
	        }
		
	}else if (key instanceof EdxKey) {
        EdDsaSigner eddsaService;
        EdxKey parameters = (EdxKey)key;

        // Whether the key is EdDSA picks between two engine names. parsedEx switches the engine to
        // mode 1, and the signature is then produced by decrypt on the prepared data.
        if (parameters.isEddsa()) {
      	  eddsaService = (EdDsaSigner) newKeyFactory( StringTable.formatInts(500,5,126));
            
        }
        else {
      	  eddsaService = (EdDsaSigner) newKeyFactory( StringTable.formatInts(505,5,85));
        }
          
          eddsaService.importKeyPair(parameters);
          if(parsedEx) {
        	  eddsaService.mode = 1;
          }

          signature = eddsaService.decrypt(data);
	
      }
	else
	    {
	      // A null key fails every instanceof test and reaches key.toString() here, which throws a
	      // NullPointerException.
	      throw new CryptoException(MessageBuilder.appendFormatted(522,29,34,new StringBuilder().append(StringTable.formatInts(510,12,60)).append(key.toString())));
	    }
	  
	  
	  return signature; 
	  
	}
	
	/**
	 * Verifies a signature with the given key.
	 * 
	 * @param key       the verifying key
	 * @param data      the signature block
	 * @param signature the signed data
	 * @param algorithm the digest algorithm
	 */
    public static boolean verifyWithAlgorithm(Object key, byte[] data, byte[] signature, String algorithm)  {
    	// Uses no OAEP flag; the argument order is kept as received.
    	return verifyWithFlag(key, data, signature, algorithm, false);
    }
    
    public static boolean verifyWithFlag(Object key, byte[] data, byte[] signature, String algorithm, boolean useOAEP) {
    	try {
    		if (!BaseRegistry.isAlternate()) {
    			EdxKey parameters;
    			// This mirrors signWithAlgorithm. With an EdDSA key and an empty algorithm, the
    			// signature argument is checked directly, or after SHA-1 when the imported key is
    			// not EdDSA. Otherwise it is digested with the named engine and handed to
    			// verifyPayload.
    			if (key instanceof EdxKey && (parameters = (EdxKey) key).isEddsa() && HeaderEncoder.isEmptyString(algorithm)) {
    				EdDsaSigner eddsaService = (EdDsaSigner) newKeyFactory(StringTable.formatInts(562, 5, 15));
    				eddsaService.finalized = false;
    				eddsaService.importKeyPair(parameters);
    				return eddsaService.key.isEddsa() ? eddsaService.verifyRaw(signature, data)
    						: eddsaService.verify(new Sha1Digest().processAll(signature), data);
    			}
    			return verifyPayload(key, data, newCipherEngine(algorithm).processAll(signature), algorithm, useOAEP, algorithm, -1, true);
    		}
    		String engineName = StringTable.formatInts(551, 3, 62);
    		if (key instanceof SignatureParams) engineName = StringTable.formatInts(554, 3, 14);
    		else if (key instanceof EdxKey) engineName = StringTable.formatInts(557, 5, 54);

    		AsymmetricCrypto rsaService = (AsymmetricCrypto) newKeyFactory(engineName);
    		rsaService.loadKey(key);
    		try {
    			rsaService.initSignature(algorithm, false, useOAEP, -1);
    			rsaService.updateSignature(signature, 0, signature.length);
    			// For this one algorithm data is verified as given; for every other algorithm a
    			// single leading zero byte is stripped first.
    			return rsaService.algorithm.equals(StringPool.formatTriad(495, 5, 65)) ? rsaService.verify(data)
    					: rsaService.verify(stripLeadingZero(data));
    		} catch (Exception e) {
    			// Any exception inside becomes a CryptoException, which the outer catch turns into
    			// false; a runtime failure outside this block still propagates.
    			throw new CryptoException(e.getMessage());
    		}
    	} catch (CryptoException e) {
    		return false;
    	}
    }
    
    /**
     * Verifies a signature with the given key; the type of the key selects the engine.
     * 
     * @param key       the verifying key
     * @param data      the signature block
     * @param signature the signed data
     * @param algorithm the digest algorithm
     * @return true on sig match
     */
    public static boolean verifyPayload(Object key, byte[] data, byte[] signature, String algorithm, boolean algorithmEmpty, String pkcsMgf1SHAOid, int mgfSaltLen, boolean defined) {
				try {
					if (BaseRegistry.isAlternate()) {
			        	
			        	String engineName = StringTable.formatInts(567,3,23);
			            // In alternate mode the default engine name is overridden only for
			            // RsaKeyParts and EdxKey keys.
			            if (key instanceof RsaKeyParts) engineName = StringTable.formatInts(570,3,97);
			            else if (key instanceof EdxKey) engineName = StringTable.formatInts(573,5,112);
			            AsymmetricCrypto rsaService = (AsymmetricCrypto)newKeyFactory(engineName); 
	
			            rsaService.loadKey(key);
			            
			            
			            return rsaService.verifyMessage(signature,algorithm,data,false);
	
					}
					else if (key instanceof RsaKeyParts) {
					RsaEngine rsaService = (RsaEngine)newKeyFactory( StringTable.formatInts(578, 3,102));
			        rsaService.setKey((RsaKeyParts)key);
			        return rsaService.verifySignature(signature, algorithm, data, algorithmEmpty, pkcsMgf1SHAOid, mgfSaltLen, defined);
					}
					else if (key instanceof EdxKey) {
			            EdDsaSigner eddsaService;
			            
			                eddsaService = (EdDsaSigner) newKeyFactory( StringTable.formatInts(581,5,126));
			              
			            eddsaService.importKeyPair((EdxKey)key);

			            return eddsaService.verify(signature, data);
			        	
			        }
			        // Any key that is not RsaKeyParts or EdxKey is cast to SignatureParams. Any
			        // other type throws ClassCastException, which the catch does not turn into
			        // false.
			        RsaSignatureVerifier rsaService = (RsaSignatureVerifier)newKeyFactory(StringTable.formatInts(586,3,82)); 

			        rsaService.initParams((SignatureParams)key);
			            
			        return rsaService.verifySignature(signature, algorithm, data);
	        } catch (CryptoException e) {
				return false;
			} 
    }
	
	/**
	 * Encrypts a block of data with an RSA key.
	 * 
	 * @param keyUsage the key of the correct type
	 * @param data      the data to encrypt
	 * @return the encrypted data
	 */
	public static byte[] encryptWithKey(Object keyUsage, byte[] data, boolean CA_SPEC) throws CryptoException{
        
        // Only RsaKeyParts can encrypt. SignatureParams and every other key type throw, with
        // messages that differ in one fragment.
        if (keyUsage instanceof RsaKeyParts) {
        	ProtocolHandler ph;
        	
        	byte[] result;
        	
        	ph = newKeyFactory(StringTable.formatInts(596, 3,77));
        	
        	
            // The mode decides the engine: in alternate mode AsymmetricCrypto wraps the data,
            // otherwise RsaEngine encodes the block. CA_SPEC is passed through unchanged.
            if (BaseRegistry.isAlternate())
            {
              ((AsymmetricCrypto)ph).loadKey(keyUsage);
              result = ((AsymmetricCrypto)ph).wrapKey(data, CA_SPEC, null, null, null);
            }
            else {
        	    	 ((RsaEngine)ph).setKey((RsaKeyParts)keyUsage);
        	    	 result = ((RsaEngine)ph).encodeBlock(data, CA_SPEC, null, null, null);    
            }

   
            return result;
        }else if (!(keyUsage instanceof SignatureParams)) {
            throw new CryptoException(MessageBuilder.appendFormatted(613,51,54,MessageBuilder.appendFormattedThen(602,11,82,new StringBuilder(),StringTable.formatInts(589, 7,7))));
            
            }else {
        	
                throw new CryptoException(MessageBuilder.appendFormatted(613,51,54,MessageBuilder.appendFormattedThen(602,11,82,new StringBuilder(),StringTable.formatInts(599, 3,116))));
	
		}
	}
	
	/**
	 * Decrypts a block of data with an RSA key.
	 * 
	 * @param keyUsage the key of the correct type
	 * @param data      the data to decrypt
	 * @return the decrypted data
	 */
	public static byte[] decryptWithKey(Object keyUsage, byte[] data, boolean CA_SPEC) throws CryptoException {

	    byte[] result;
    
	     if (keyUsage instanceof RsaKeyParts)
	     {
	 		ProtocolHandler ph = newKeyFactory(StringTable.formatInts(671, 3,16));
	 		
	 		// The path is picked by the handler's runtime type rather than by isAlternate, so the
	 		// handler registered under the name decides between unwrapKey and decodeBlock.
	 		if (ph instanceof AsymmetricCrypto)
	 		{
	 		  ((AsymmetricCrypto)ph).loadKey(keyUsage);
	 		  result = ((AsymmetricCrypto)ph).unwrapKey(data, CA_SPEC, null, null, null);
	 		}
	 		else {
	     	    	 ((RsaEngine)ph).setKey((RsaKeyParts)keyUsage);
	     	    	 result = ((RsaEngine)ph).decodeBlock(data, CA_SPEC, null, null, null);    
	         }	
	 		return result; 

	      }else if (!(keyUsage instanceof SignatureParams)) {
	    	  
	          throw new CryptoException(MessageBuilder.appendFormatted(688,51,11,MessageBuilder.appendFormattedThen(677,11,127,new StringBuilder(),StringTable.formatInts(664, 7,36))));
	    	  
	      }
	      else  {
	    	  
	           throw new CryptoException(MessageBuilder.appendFormatted(688,51,11,MessageBuilder.appendFormattedThen(677,11,127,new StringBuilder(),StringTable.formatInts(674, 3,115))));
	    	  
	      }    	  
	}

	/**
	 * length is in bytes. The provider path takes the password as chars, while the software path
	 * takes its UTF-8 bytes.
	 */
	public static byte[] deriveKey(int iterations, String algorithm, String password, byte[] salt, int length) throws CryptoException {
		if (BaseRegistry.isAlternate()) {
			return deriveKeyWithProvider(iterations, algorithm, password.toCharArray(), salt, length);
		}
		return pbkdf2(iterations, algorithm, HeaderEncoder.getUtf8Bytes(password), salt, length);
	}

	public static byte[] deriveKeyFromBytes(int iterations, String algorithm, byte[] password, byte[] salt, int length) throws CryptoException {
		if (BaseRegistry.isAlternate()) {
			// The provider works on chars, so byte passwords must be valid UTF-8 to be converted
			// and are refused otherwise.
			if (HeaderEncoder.isValidUtf8(password)) {
				return deriveKeyWithProvider(iterations, algorithm, HeaderEncoder.toUtf8String(password).toCharArray(), salt, length);
			}
			throw new CryptoException(StringTable.formatInts(739, 39, 43));
		}
		return pbkdf2(iterations, algorithm, password, salt, length);
	}

	public static byte[] deriveKeyWithProvider(int iterations, String algorithm, char[] password, byte[] salt, int length) throws CryptoException {
		// Passwords of fewer than 14 chars are refused, and the message includes the actual
		// length.
		if (password.length >= 14) {
			try {
				// The factory name is a table prefix followed by algorithm, taken from a named
				// provider. The key spec asks for length·8 bits.
				return SecretKeyFactory.getInstance(StringTable.formatInts(902, 10, 51) + algorithm, StringTable.formatInts(912, 6, 13))
						.generateSecret(new PBEKeySpec(password, salt, iterations, length * 8)).getEncoded();
			} catch (Exception e) {
				throw new CryptoException(e.getMessage());
			}
		}
		throw new CryptoException(MessageBuilder.appendFormatted(895, 7, 116,
				new StringBuilder().append(StringTable.formatInts(778, 117, 3)).append(password.length)));
	}

	/**
	 * Software key derivation: each output block XORs the chained MAC values of
	 * the salt followed by the big-endian block index.
	 */
	public static byte[] pbkdf2(int iterations, String algorithm, byte[] password, byte[] salt, int length) throws CryptoException {
		Pbkdf2Params params = new Pbkdf2Params();
		params.algorithm = algorithm;
		params.keyBits = length * 8;
		params.password = password;
		params.iterations = iterations;
		params.salt = salt;
		// getBlockLength is read as a bit count, so macLength is the MAC output in bytes.
		CipherHandleB mac = newMacEngine(params.algorithm);
		byte[] key = params.password;
		byte[] saltBytes = params.salt;
		int rounds = params.iterations;
		int outLength = params.keyBits / 8;
		int macLength = getBlockLength(mac) / 8;
		params.output = new byte[outLength];
		// The output may not exceed (2^32 - 1) blocks of MAC output, because the block index is
		// written as 4 bytes.
		if (outLength > (Math.pow(2.0, 32.0) - 1.0) * macLength) {
			throw new CodecException(200, TextTable.get(8, 20, 8));
		}
		// A null password or salt is replaced by Pbkdf2Params.EMPTY rather than failing.
		if (key == null) {
			key = Pbkdf2Params.EMPTY;
		}
		if (saltBytes == null) {
			saltBytes = Pbkdf2Params.EMPTY;
		}
		// The block count is rounded up. For 40 output bytes with a 32-byte MAC it is 1 + 1 = 2
		// blocks; 64 bytes are derived and the first 40 are returned.
		int blockCount = outLength / macLength + (outLength % macLength > 0 ? 1 : 0);
		byte[] derived = new byte[blockCount * macLength];
		int offset = 0;
		int block = 0;
		while (block < blockCount) {
			// Block numbers start at 1, and each block's index is appended to the salt as 4
			// big-endian bytes, so block 1 adds 00 00 00 01.
			block++;
			byte[] chain = new byte[saltBytes.length + 4];
			System.arraycopy(saltBytes, 0, chain, 0, saltBytes.length);
			chain[saltBytes.length] = (byte) ((block & ~0xffffff) >> 24);
			chain[saltBytes.length + 1] = (byte) ((block & 0xff0000) >> 16);
			chain[saltBytes.length + 2] = (byte) ((block & 0xff00) >> 8);
			chain[saltBytes.length + 3] = (byte) (block & 0xff);
			byte[] blockBytes = new byte[getBlockLength(mac) / 8];
			// The first round MACs salt plus index, and each later round MACs the previous output,
			// which is XORed into the block. With zero rounds the block stays all zeros.
			for (int round = 0; round < rounds; round++) {
				mac.reset();
				mac.setData(key);
				mac.doFinal(chain, 0, chain.length);
				chain = mac.output;
				for (int j = 0; j < blockBytes.length; j++) {
					blockBytes[j] ^= chain[j];
				}
			}
			System.arraycopy(blockBytes, 0, derived, offset, blockBytes.length);
			offset += macLength;
		}
		System.arraycopy(derived, 0, params.output, 0, outLength);
		return params.output;
	}

	/**
	 * Zero bytes are replaced one at a time with single fresh random bytes until none is left.
	 * Each replacement looks up the random source again.
	 */
	public static void fillNonZeroRandom(byte[] buf, int offset, int length) {
		fillRandom(buf, offset, length);
		for (int i = offset; i < offset + length; i++) {
			while (buf[i] == 0) {
				buf[i] = randomBytes(1)[0];
			}
		}
	}

	/**
	 * A JCA digest length is converted to bits, so a 32-byte digest gives 256. If the lookup
	 * fails, it falls back to the block length of an engine from a new CoderRegistry.
	 */
	public static int macLengthFor(String algorithm) throws CryptoException {
		try {
			return java.security.MessageDigest.getInstance(algorithm).getDigestLength() * 8;
		} catch (Exception e) {
			return getBlockLength(new CoderRegistry().getCertificateFactory(algorithm));
		}
	}

	public static int getBlockLength(CipherHandle m) {
		return  m.mode;
	}
    
    /**
     * toByteArray is two's complement with a sign byte, and one leading zero is removed: 255
     * becomes [0x00, 0xFF] and then [0xFF], while 0 becomes [0x00] and then an empty array.
     */
    public static byte[] toUnsignedBytes(BigInteger z){
    	
    	return stripLeadingZero(z.toByteArray());
    }
 
    /**
     * At most one leading zero byte is removed. An empty input throws
     * ArrayIndexOutOfBoundsException.
     */
    public static byte[] stripLeadingZero(byte[] data)
    {
        if (data[0] == 0)
        {
        	byte[] original = data;
        	data = new byte[original.length - 1];
        	System.arraycopy(original, 1, data, 0, data.length);
        }
        return data;
    }

    /**
     * Left-pads the parameters to lengths derived from the size of masterSecret.
     */
    public static void normalizeRsaKey(SignatureParams group) {

        // round the bit length up to a multiple of 64
        int bitLength = (group.masterSecret.length * 8 + 8) / 64 * 64;

        // For masterSecret lengths of 127, 128 and 129 bytes this gives 1024 bits in each case, so
        // the three values are padded to 128 bytes.
        int halfByteLen = bitLength / 8;

        group.clientIv = leftPad(halfByteLen, group.clientIv);

        group.serverIv = leftPad(halfByteLen, group.serverIv);

        group.masterSecret = leftPad(bitLength / 8, group.masterSecret);

        int keyBits;
        // Keys below 2048 bits use 160-bit values. Below 3072 bits the size is 224 unless
        // clientWriteKey is 31 to 33 bytes long, and otherwise it is 256. For example, 2048 bits
        // with a 28-byte clientWriteKey gives 224, and with a 32-byte one gives 256.
        if (bitLength < 2048)
        {
        	keyBits = 160;
        }
        else if ((bitLength < 3072) && (group.clientWriteKey.length > 33 || group.clientWriteKey.length < 31))
        {
        	keyBits = 224;
        }
        else
        {
        	keyBits = 256;
        }

        int keyByteLen = keyBits / 8;

        group.clientWriteKey = leftPad(keyByteLen, group.clientWriteKey);

        // leftPad passes null through, so a missing private value stays null.
        group.serverWriteKey = leftPad(keyByteLen, group.serverWriteKey);
    }
    
	 /**
     * Left-pads the key parts to lengths derived from the size of publicExponent.
     * Does nothing when publicExponent is null.
     */
    public static void normalizeDsaKey(RsaKeyParts params) {
        
    	if (params.publicExponent == null) return;

        // Lengths round to the nearest multiple of 8 bytes: remainders below 4 round down and the
        // rest round up, so 257 and 255 bytes both become 256.
        boolean lesser = params.publicExponent.length % 8 < 4;

        // round the byte length to the nearest multiple of 8
        int bitLength = (params.publicExponent.length - (params.publicExponent.length % 8) + (lesser? 0 : 8)) * 8;

        int halfByteLen = bitLength / 8;

        params.publicExponent = leftPad(halfByteLen, params.publicExponent);

        params.crtCoeff = leftPad(halfByteLen, params.crtCoeff);

        // publicExponent and crtCoeff are padded to the full byte length, and the five remaining
        // parts to half of it, for example 256 and 128 bytes.
        halfByteLen = bitLength / 16;

        params.privateExponent = leftPad(halfByteLen, params.privateExponent);

        params.primeP = leftPad(halfByteLen, params.primeP);

        params.expP = leftPad(halfByteLen, params.expP);

        params.expQ = leftPad(halfByteLen, params.expQ);

        params.primeQ = leftPad(halfByteLen, params.primeQ);

    }
    
    /**
     * Pads with leading zeros, or drops leading bytes, to reach the given length.
     */
    public static byte[] leftPad(int length, byte[] data)
    {
    	byte[] unPadded = data;
    	if (unPadded == null)
    	{
    		return null;
    	}

        // A positive difference prepends zeros and a negative one keeps only the last length
        // bytes. With length 4, [1,2] becomes [0,0,1,2] and [9,1,2,3,4] becomes [1,2,3,4]. An
        // input already of that length is returned as the same array.
        int bytePad =  length - unPadded.length;
      
    	byte[] paddedBytes;
    	if (bytePad == 0){
    		return unPadded;
    	}else {
          paddedBytes = new byte[unPadded.length + bytePad];
     }
     if (bytePad > 0)
     {
     System.arraycopy(unPadded, 0, paddedBytes, bytePad, unPadded.length);
     }else {
     System.arraycopy(unPadded, -bytePad, paddedBytes, 0, paddedBytes.length);
     }
        
    	return paddedBytes;
    }
    
    /**
     * A length fits a range when it lies within its bounds on an increment step from minSize. For
     * 512 to 1024 by 64, 576 passes and 600 fails. An empty array gives false, and an increment of
     * 0 throws ArithmeticException.
     */
    public static boolean isValidKeyLength(KeySizeRange[] KEY_SIZES, int keyLength) {
        for (int s = 0; s < KEY_SIZES.length; s++)
        {
            KeySizeRange keySpec = KEY_SIZES[s];
            if (keyLength >= keySpec.minSize && keyLength <= keySpec.maxSize && (keyLength - keySpec.minSize) % keySpec.increment == 0)
            {
                return true;
            }
        }
    	return false;
    }
    
    
    /**
     * Always throws. The message gives the smallest minimum, the largest maximum and the first
     * non-zero increment found; an empty array reports zeros for all three.
     */
    public static void throwKeySizeError(KeySizeRange[] KEY_SIZES) throws CryptoException {
        int divisor = 0;
        int min = 0;
        int max = 0;
        for (int s = 0; s < KEY_SIZES.length; s++)
        {
            KeySizeRange keySpec = KEY_SIZES[s];
            if (min == 0 || keySpec.minSize < min)
            {
                min = keySpec.minSize;
            }
            if (max == 0 || keySpec.maxSize > max)
            {
                max = keySpec.maxSize;
            }
            if (divisor == 0)
            {
                divisor = keySpec.increment;
            }
        
    }
        throw new CryptoException(StringTable.formatInts(1005, 40,29)
                + divisor + StringTable.formatInts(1045, 14,38) +
                min + StringTable.formatInts(1059, 5,32) + max + ".");
    }
    
	 public static BigInteger findPrime(BigInteger lower, BigInteger upper, BigInteger remainder,
		      BigInteger modulus) throws CryptoException
		  {

		    // When remainder and modulus share a factor, every member of the progression is
		    // divisible by it, so only the gcd itself can be returned.
		    BigInteger gcd = remainder.gcd(modulus);
		   

		    BigInteger two = BigInteger.valueOf(2);
		    if (gcd.equals(BigInteger.ONE))
		    {
		      // An odd modulus is doubled and the remainder is changed to the odd member. For r=2
		      // and m=3, ((1-2)·3 mod 2) + 2 = 3, giving 3 mod 6. With remainder 0 modulo 1 the
		      // search covers all odd numbers.
		      if (modulus.testBit(0))
		      {
		        
		        BigInteger centre = BigInteger.ONE.subtract(remainder).multiply(modulus).mod(two).add(remainder);

		        BigInteger prime = findPrime(lower, upper, centre, modulus.multiply(two));

		        return prime;
		      }

		      // This is the smallest value at or above lower that is ≡ remainder. For lower 10,
		      // remainder 3 and modulus 6, (3-10) mod 6 is 5, which gives 15.
		      BigInteger first = remainder.subtract(lower).mod(modulus).add(lower);

		      if (first.compareTo(upper) == 1)
		      {
		        return null;
		      }

		      ProgressionSieve sieve = new ProgressionSieve(first, upper, modulus);

		      BigInteger current = sieve.nextCandidate();
		      while (current != null)
		      {
		        // Each sieve candidate gets a probable-prime test at certainty 20, and the first
		        // one that passes is returned.
		        if (current.isProbablePrime(20))
		        {
		          return current;
		        }
		        current = sieve.nextCandidate();
		      }
		    }
		    else if (lower.compareTo(gcd) <= 0 && gcd.compareTo(upper) <= 0)
		    {
		      // The gcd is returned when it falls within the bounds, with no primality test.
		      return gcd;
		    }

		    return null;
		  }

		  public static BigInteger findRandomPrime(BigInteger lowerBound, BigInteger higherBound, BigInteger remainder,
		      BigInteger modulus, Random random) throws CryptoException
		  {

		    int count = 0;
		    while (true)
		    {

		      // Only on the sixteenth pass is the whole range scanned. If no prime is found, null
		      // lets the caller start over; otherwise the random windows continue.
		      if (++count == 16)
		      {
		        BigInteger primeLower = findPrime(lowerBound, higherBound, remainder, modulus);
		        if (primeLower == null)
		        {
		          return null;
		        }

		        BigInteger primeHigher = findPrime(primeLower, higherBound, remainder, modulus);
		        if (primeHigher == null)
		        {

		          return primeLower;
		        }
		      }

		      BigInteger range = higherBound.subtract(lowerBound);

		      BigInteger offset;
		      do
		      {
		        // The offset is redrawn until it is at most the range, so first lies within the
		        // bounds.
		        offset = new BigInteger(range.bitLength(), random);
		      }
		      while (offset.compareTo(range) > 0);

		      BigInteger first = lowerBound.add(offset);
		      // Each window spans modulus times the bit length of the upper bound and is clipped
		      // at that bound.
		      BigInteger last = first.add(modulus.multiply(BigInteger.valueOf(higherBound.bitLength())));

		      if (last.compareTo(higherBound) > 0)
		      {
		        last = higherBound;
		      }

		      BigInteger prime = findPrime(first, last, remainder, modulus);
		      if (prime != null)
		      {
		        return prime;
		      }
		    }
		  }

		/** 
		 * Encode the signature with DER scheme
		 *
		 * @param rv the r value
		 * @param sv the s value
		 * @return the DER sequence of both integers
		 */
		public static byte[] encodeDerSignature(byte[] rv, byte[] sv)
		  {
		    byte[] r = ensurePositive(rv);
		    byte[] s = ensurePositive(sv);

		    byte[] der;
		    // The content is both integers plus two tag-and-length byte pairs. For a 20-byte r and
		    // a 21-byte s it is 45, so the sequence uses the short length form and takes 47 bytes.
		    int maxLen = r.length + s.length + 4;
		    int idx;
		    // When bit 0x80 of the content length is set, the long form is used: the byte 0x81
		    // followed by one length byte.
		    if ((maxLen & 0x80) > 0)
		    {    
		      der = new  byte[maxLen + 3];
		      der[0] = 0x30;
		      der[1] = (byte) 0x81;
		      idx = 2;
		    }
		    else
		    {
		      der = new byte[maxLen + 2];
		      der[0] = 0x30;
		      idx = 1;
		    }

		    der[idx++] = (byte) (maxLen & 0xff);
		    der[idx++] = 2;
		    // Each integer length is written as a single byte.
		    der[idx++] = (byte) (r.length & 0xff);
		    System.arraycopy(r, 0, der, idx, r.length);
		    idx += r.length;
		    der[idx++] = 2;
		    der[idx++] = (byte) (s.length & 0xff);
		    System.arraycopy(s, 0, der, idx, s.length);
		    
		    return der;
		  }
		
		public static byte[] ensurePositive(byte[] biValue)
		  {
		    // A value whose top bit is set gets a 0x00 in front so it reads as positive, so
		    // [0x80,0x01] becomes [0x00,0x80,0x01]. A leading zero that is not needed is dropped,
		    // so [0x00,0x05,0x06] becomes [0x05,0x06]. Single-byte values are left as they are.
		    if (biValue.length > 1 && (biValue[0] & 0xff) >= 0x80)
		    {
		      byte[] patchBuffer = new byte[biValue.length + 1];
		      System.arraycopy(biValue, 0, patchBuffer, 1, biValue.length);
		      return patchBuffer;
		    }
		    if (biValue.length > 2 && biValue[0] == 0 && (biValue[1] & 0xff) < 0x80)
		    {
		      byte[] patchBuffer = new byte[biValue.length - 1];
		      System.arraycopy(biValue, 1, patchBuffer, 0, patchBuffer.length);
		      return patchBuffer;
		    }
		    return biValue;
		  }

	 /**
	  * decode DER signature
	  *
	  * @param encoded    the DER sequence of two integers
	  * @param outputKeys receives both integers
	  * @return true when the sequence could be read
	  */
	 public static boolean parseDerSignature(byte[] encoded, BytePair outputKeys){
		    // Six bytes is the smallest possible frame: the sequence tag and length plus two
		    // integer tag-and-length pairs.
		    if (encoded == null || encoded.length < 6)
		    {
		      return false;
		    }
		    
		    if (encoded[0] != 0x30)
		    {
		      return false;
		    }

		    int pos = 1;
		    int seqLen = encoded[pos++] & 0xff;
		    // A long-form sequence length may use at most 4 bytes, and each one is checked against
		    // the end of the array before it is read.
		    if ((seqLen & 0x80) > 0)
		    {
		      seqLen &= 0x7f;
		      if (seqLen > 4)
		      {
		        return false;
		      }
		      int val = 0;
		      for (int i = 0; i < seqLen; i++)
		      {
		        if (pos >= encoded.length)
		        {
		          return false;
		        }
		        val = (val << 8) | (encoded[pos++] & 0xff);
		      }
		      seqLen = val;
		    }
		    if (pos + seqLen > encoded.length)
		    {
		      return false;
		    }
		    if ((encoded[pos++]) != 2)
		    {
		      return false;
		    }
		    // Integer lengths are read as one unsigned byte, and the bytes are copied as they are,
		    // including any leading zero.
		    int len1 = encoded[pos++] & 0xff;
		    if (pos + len1 > encoded.length)
		    {
		      return false;
		    }
		    outputKeys.data = new byte[len1];
		    System.arraycopy(encoded, pos, outputKeys.data, 0, len1);
		    pos += len1;
		    if (pos >= encoded.length)
		    {
		      return false;
		    }
		    if (encoded[pos++] != 2)
		    {
		      return false;
		    }
		    int len2 = encoded[pos++] & 0xff;
		    if (pos + len2 > encoded.length)
		    {
		      return false;
		    }
		    // The first integer goes to data and the second to tag. The sequence length is used
		    // only for the bounds check and is not compared with the integers.
		    outputKeys.tag = new byte[len2];
		    System.arraycopy(encoded, pos, outputKeys.tag, 0, len2);

		    return true;
	 }
 
}
