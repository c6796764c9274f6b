/*
 * Holds one side's handshake state, then derives keys, builds signature inputs, signs and
 * verifies. That state covers the protocol version, key packets, signature modes and two
 * SessionCipher halves. The primary flag decides which half is local: for primary, encSide takes
 * applyKeys and the "own" values and sigSide takes the peer's; when primary is false the two are
 * swapped. version drives the SSL 3 and TLS 1.3 checks and, through initAlgorithm, sets the
 * algorithm index that several methods switch on. Until initAlgorithm runs, that index stays 0.
 */
package app.text;

import java.math.BigInteger;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

public class KeyExchange {
  /**
   * Shared by all instances; filled once by loadCachedKeyParams while holding lock.
   */
  public static RsaKeyParts cachedKeyParams;
  public static Object lock = new Object();
  public static boolean initialized = false;
  public boolean primary = true;
  public boolean verified = false;
  public short version;
  public short keyFlags;
  public byte[] fingerprint;
  public byte[] keyId;
  public byte[] sessionSecret;
  public int keyLength;
  public byte[] clientNonce;
  public byte[] serverNonce;
  public byte[] iv;
  public byte[] hashKey;
  public byte[] hashValue;
  public byte[] macKey;
  public byte[] salt;
  public byte[] wrapKey;
  public byte[] rawData;
  public int cipherModeA;
  public int cipherModeB;
  public boolean useLegacyPadding;
  public KeyStoreEntry secretPacket;
  public KeyStoreEntry keyPacket = null;
  public RsaKeyParts cachedPublicKey;
  public boolean hasCachedPublicKey = false;
  public int algorithm = 0;
  public DhKeyExchange sessionCache;
  public SessionCipher sigSide = new SessionCipher();
  public SessionCipher encSide = new SessionCipher();

  /**
   * 772 is 0x0304, the TLS 1.3 version code; the instance checks below compare against 768 to 771,
   * which are 0x0300 to 0x0303.
   */
  public static boolean isTls13Version(int protocolVersion) {
    return protocolVersion == 772;
  }

  /**
   * Uses double-checked initialisation, so only the first caller generates the 512-size key pair
   * and later callers get the same object. If 512 is not a valid size for the factory's groups,
   * throwKeySizeError is called. The NullPointerException after it is reached only if that call
   * returns, and initialized stays false.
   */
  public static RsaKeyParts loadCachedKeyParams() throws CryptoException {
    if(!initialized) {
      synchronized(lock) {
        if(!initialized) {
          ProtocolHandler handler = RandomBytes.newKeyFactory(ConfigStringDecryptor.formatTripleAlt(43, 3, 123));
          if(RandomBytes.isValidKeyLength(handler.keyGroups, 512)) {
            handler.keySize = 512;
            cachedKeyParams = (RsaKeyParts)RandomBytes.generateKeyPair(handler, true);
            initialized = true;
          } else {
            RandomBytes.throwKeySizeError(handler.keyGroups);
            throw new NullPointerException();
          }
        }
      }
    }

    return cachedKeyParams;
  }

  /**
   * Removes at most one leading zero byte. An empty array throws ArrayIndexOutOfBoundsException.
   */
  public static byte[] stripLeadingZero(byte[] bytes) {
    if(bytes[0] == 0) {
      byte[] trimmed = new byte[bytes.length - 1];
      System.arraycopy(bytes, 1, trimmed, 0, trimmed.length);
      bytes = trimmed;
    }

    return bytes;
  }

  public boolean isSsl3() {
    return this.version == 768;
  }

  public boolean isTls10OrLater() {
    return this.version >= 769;
  }

  public boolean isTls11OrLater() {
    return this.version >= 770;
  }

  public boolean isTls12() {
    return this.version == 771;
  }

  public boolean isTls13() {
    return isTls13Version(this.version);
  }

  public void setCachedPublicKey(RsaKeyParts keyParts) {
    this.cachedPublicKey = keyParts;
    this.hasCachedPublicKey = true;
  }

  /**
   * Checks three sources in order: the session cache's size, then 512 whenever isLargeKey is true,
   * then the bit length of the parsed publicExponent field. The parse methods fill that field from
   * the modulus. If parsing throws, the result is 0.
   */
  public int getKeySize() {
    if(this.sessionCache != null) {
      return this.sessionCache.keySize;
    } else if(this.isLargeKey()) {
      return 512;
    } else {
      try {
        RsaKeyParts keyParts = this.primary?this.parsePublicKey(this.keyPacket):this.parsePrivateKey(this.secretPacket);
        return (new BigInteger(1, keyParts.publicExponent)).bitLength();
      } catch (Exception e) {
        return 0;
      }
    }
  }

  /**
   * Primary puts the material on encSide and non-primary on sigSide; applyKeysReversed below does
   * the opposite.
   */
  public void applyKeys(byte[] key, byte[] ivBytes) throws CryptoException {
    if(this.primary) {
      this.encSide.cipherState.setKeyMaterial(key, ivBytes);
    } else {
      this.sigSide.cipherState.setKeyMaterial(key, ivBytes);
    }

  }

  public void applyKeysReversed(byte[] key, byte[] ivBytes) throws CryptoException {
    if(this.primary) {
      this.sigSide.cipherState.setKeyMaterial(key, ivBytes);
    } else {
      this.encSide.cipherState.setKeyMaterial(key, ivBytes);
    }

  }

  /**
   * Uses the same side mapping as setIvs, but goes through SessionCipher.setIv instead of
   * assigning cipherState.ivBytes directly.
   */
  public void setMacKeys(byte[] ownValue, byte[] peerValue) throws CryptoException {
    if(this.primary) {
      this.sigSide.setIv(peerValue);
      this.encSide.setIv(ownValue);
    } else {
      this.sigSide.setIv(ownValue);
      this.encSide.setIv(peerValue);
    }

  }

  public void setIvs(byte[] ownValue, byte[] peerValue) throws CryptoException {
    if(this.primary) {
      this.sigSide.cipherState.ivBytes = peerValue;
      this.encSide.cipherState.ivBytes = ownValue;
    } else {
      this.sigSide.cipherState.ivBytes = ownValue;
      this.encSide.cipherState.ivBytes = peerValue;
    }

  }

  /**
   * Must run after version is set, because the index it stores selects the engine in
   * encryptWithAlgorithm, encryptWithKey and computeDsaSignature.
   */
  public void initAlgorithm() {
    this.algorithm = this.sigSide.cipherState.selectAlgorithm(this.version);
  }

  public byte[] encryptWithAlgorithm(byte[] data) throws CryptoException {
    // Only indexes 0, 1 and 2 are handled; any other value throws CodecException 276.
    switch(this.algorithm) {
      case 0:
        return RandomBytes.newDigestEngine(ConfigStringDecryptor.formatTripleAlt(12, 7, 61)).processAll(data);
      case 1:
        return RandomBytes.newCipherEngine(ConfigStringDecryptor.formatTripleAlt(6, 6, 124)).processAll(data);
      case 2:
        return RandomBytes.newCipherEngine(ConfigStringDecryptor.formatTripleAlt(0, 6, 10)).processAll(data);
      default:
        throw new CodecException(276, ConfigStringDecryptor.formatTripleAlt(19, 24, 51));
    }
  }

  /**
   * Lays out 64 bytes of 0x20, a context constant, a zero byte and the digest of data, in the form
   * of a TLS 1.3 CertificateVerify input. The context depends on direction and side, so one side's
   * outgoing context equals the other side's incoming one. cipherModeB is used for outgoing
   * signatures and cipherModeA for incoming ones.
   */
  public byte[] buildSignature(byte[] data, boolean outgoing) throws CryptoException {
    byte[] digest = this.encryptWithAlgorithm(data);
    ByteAccumulator accumulator = new ByteAccumulator();

    for(int i = 0; i < 64; ++i) {
      accumulator.append((byte)32);
    }

    if(this.primary) {
      if(outgoing) {
        accumulator.append(ProtocolConstants2.BYTES_13);
      } else {
        accumulator.append(ProtocolConstants2.BYTES_12);
      }
    } else if(outgoing) {
      accumulator.append(ProtocolConstants2.BYTES_12);
    } else {
      accumulator.append(ProtocolConstants2.BYTES_13);
    }

    accumulator.append((byte)0);
    accumulator.append(digest);
    int mode;
    if(outgoing) {
      mode = this.cipherModeB;
    } else {
      mode = this.cipherModeA;
    }

    // modes 2055 and 2056 take the content unhashed
    if(mode != 2055 && mode != 2056) {
      return RandomBytes.newCipherEngine(ProtocolConstants2.describeCode(mode)).processAll(accumulator.toBytes());
    }

    return accumulator.toBytes();
  }

  /**
   * The two constants are mirrored by side in the same way as in buildSignature. SSL 3 uses its
   * own pair.
   */
  public byte[] getSignatureHashOid(boolean outgoing) {
    if(outgoing) {
      if(this.isSsl3()) {
        return this.primary?ProtocolConstants2.BYTES_8:ProtocolConstants2.BYTES_9;
      } else {
        return this.primary?ProtocolConstants2.BYTES_2:ProtocolConstants2.BYTES_3;
      }
    } else if(this.isSsl3()) {
      return this.primary?ProtocolConstants2.BYTES_9:ProtocolConstants2.BYTES_8;
    } else {
      return this.primary?ProtocolConstants2.BYTES_3:ProtocolConstants2.BYTES_2;
    }
  }

  /**
   * Copies only version, key identity, packets, cached key and algorithm. The arrays and objects
   * are shared by reference, not duplicated. The side flag, nonces, modes, session cache and both
   * SessionCipher halves are left as they are.
   */
  public void copyFrom(KeyExchange other) {
    this.sessionSecret = other.sessionSecret;
    this.keyFlags = other.keyFlags;
    this.verified = other.verified;
    this.keyId = other.keyId;
    this.cachedPublicKey = other.cachedPublicKey;
    this.hasCachedPublicKey = other.hasCachedPublicKey;
    this.secretPacket = other.secretPacket;
    this.keyPacket = other.keyPacket;
    this.version = other.version;
    this.macKey = other.macKey;
    this.fingerprint = other.fingerprint;
    this.algorithm = other.algorithm;
  }

  /**
   * Returns false until sigSide's cipherState is ready. After that it returns true when there is
   * no secret packet, when parsing fails, or when the modulus is over 512 bits.
   */
  public boolean isLargeKey() {
    if(this.sigSide.cipherState.isReady()) {
      if(this.secretPacket != null) {
        try {
          RsaKeyParts keyParts = this.parsePrivateKey(this.secretPacket);
          return (new BigInteger(1, keyParts.publicExponent)).bitLength() > 512;
        } catch (CryptoException e) {
          return true;
        }
      }

      return true;
    }

    return false;
  }

  /**
   * An empty prefix leaves seed unchanged; otherwise the prefix is joined in front of the seed
   * before derivation.
   */
  public byte[] encryptWithContext(byte[] secret, byte[] prefix, byte[] seed, int length) throws Exception {
    if(prefix.length > 0) {
      seed = ProtocolConstants2.concatTwo(prefix, seed);
    }

    return this.encryptWithKey(secret, seed, length);
  }

  /**
   * There are four paths. SSL 3 either throws when SdkStreamBase.secure is set or runs the
   * two-digest label loop. Algorithms 1 and 2 use the provider or a MAC keyed by secret. Every
   * other algorithm uses xorSplitEncrypt.
   */
  public byte[] encryptWithKey(byte[] secret, byte[] seed, int length) throws Exception {
    if(this.isSsl3()) {
      if(SdkStreamBase.secure) {
        throw new CodecException(StringDecoder.decodeTag(20, 37, 37));
      } else {
        // each block: outer(secret + inner(label + secret + seed)), labels "A", "BB", "CCC", ...
        CipherHandle outer = RandomBytes.newDigestEngine(StringDecoder.decodeTag(57, 3, 1));
        CipherHandle inner = RandomBytes.newDigestEngine(StringDecoder.decodeTag(60, 4, 125));
        // The label starts at 65 ('A') and, on each pass, grows by one byte and one letter value.
        // Only the first 100 passes fit in labelBytes.
        byte label = 65;
        byte[] output = new byte[length];
        byte[] labelBytes = new byte[100];
        int labelLength = 1;
        int remaining = output.length;
        int offset = 0;

        while(remaining > 0) {
          for(int i = 0; i < labelLength; ++i) {
            labelBytes[i] = label;
          }

          inner.init();
          inner.update(labelBytes, 0, labelLength);
          System.arraycopy(labelBytes, 0, labelBytes, 0, labelLength);
          int secretLength = secret.length;
          inner.update(secret, 0, secretLength);
          System.arraycopy(secret, 0, secret, 0, secretLength);
          inner.doFinal(seed, 0, seed.length);
          byte[] innerHash = inner.output;
          outer.init();
          secretLength = secret.length;
          outer.update(secret, 0, secretLength);
          System.arraycopy(secret, 0, secret, 0, secretLength);
          outer.doFinal(innerHash, 0, innerHash.length);
          byte[] block = outer.output;
          // The last block is cut off at the requested length. remaining can drop below zero, and
          // that ends the loop. Example: if each block is 16 bytes, a request for 48 bytes takes
          // three passes, labelled A, BB and CCC.
          System.arraycopy(block, 0, output, offset, Math.min(block.length, remaining));
          remaining -= block.length;
          offset += block.length;
          ++labelLength;
          ++label;
        }

        return output;
      }
    } else if(this.algorithm == 1) {
      byte[] result;
      if(SdkStreamBase.secure) {
        result = XorSplitCipher.encryptViaProvider(secret, seed, length, 1);
      } else {
        CipherHandleB mac = RandomBytes.newMacEngine(StringDecoder.decodeTag(0, 10, 111));
        mac.setData(secret);
        result = XorSplitCipher.deriveBytes(mac, seed, length);
      }

      return result;
    } else if(this.algorithm == 2) {
      byte[] result;
      if(SdkStreamBase.secure) {
        result = XorSplitCipher.encryptViaProvider(secret, seed, length, 2);
      } else {
        CipherHandleB mac = RandomBytes.newMacEngine(StringDecoder.decodeTag(10, 10, 80));
        mac.setData(secret);
        result = XorSplitCipher.deriveBytes(mac, seed, length);
      }

      return result;
    } else {
      return XorSplitCipher.xorSplitEncrypt(secret, seed, length);
    }
  }

  /**
   * The key usage type of secretPacket picks the branch. Type 1 signs with the RSA parts and type
   * 3 with parseEcKey. Type 4 uses the Edx key, but only under TLS 1.3. Every other case goes to
   * the DSA path. For types 1 and 3 the algorithm name depends on the algorithm index, and under
   * TLS 1.3 it is replaced by the description of cipherModeB.
   */
  public byte[] computeDsaSignature(byte[] data) throws CryptoException {
    String algorithmName;
    if(this.secretPacket.getKeyUsageType() == 1) {
      algorithmName = ConfigStringDecryptor.formatTripleAlt(162, 7, 60);
      if(this.algorithm == 1) {
        algorithmName = ConfigStringDecryptor.formatTripleAlt(169, 6, 69);
      }

      if(this.algorithm == 2) {
        algorithmName = ConfigStringDecryptor.formatTripleAlt(175, 6, 114);
      }

      RsaKeyParts keyParts = this.parsePrivateKey(this.secretPacket);
      if(this.isTls13()) {
        algorithmName = ProtocolConstants2.describeCode(this.cipherModeB);
      }

      // The last argument is true only under TLS 1.3 with cipherModeB 0x0804 to 0x0806.
      return RandomBytes.signWithFlag(keyParts, data, algorithmName, this.isTls13AeadSuite(this.cipherModeB));
    } else if(this.secretPacket.getKeyUsageType() == 3) {
      algorithmName = ConfigStringDecryptor.formatTripleAlt(181, 7, 65);
      if(this.algorithm == 1) {
        algorithmName = ConfigStringDecryptor.formatTripleAlt(188, 6, 50);
      }

      if(this.algorithm == 2) {
        algorithmName = ConfigStringDecryptor.formatTripleAlt(194, 6, 83);
      }

      if(this.isTls13()) {
        algorithmName = ProtocolConstants2.describeCode(this.cipherModeB);
      }

      EdxKey ecKey = this.parseEcKey(this.secretPacket);
      return RandomBytes.signPayload(ecKey, data, algorithmName, false, null, 0, true, true);
    } else {
      if(this.isTls13() && this.secretPacket.getKeyUsageType() == 4) {
        EdxKey edKey = this.parseEcKey(this.secretPacket);
        return RandomBytes.signWithAlgorithm(edKey, data, "");
      } else {
        DSAPrivateKey dsaKey = (DSAPrivateKey)this.secretPacket.getPrivateKey();
        SignatureParams params = new SignatureParams();
        DSAParams dsaParams = null;
        // If there is no private key or no parameters, the matching SignatureParams fields stay
        // unset.
        if(dsaKey != null) {
          params.serverIv = this.toUnsignedBytes(dsaKey.getX());
          dsaParams = dsaKey.getParams();
        }

        if(dsaParams != null) {
          params.masterSecret = this.toUnsignedBytes(dsaParams.getP());
          params.serverWriteKey = this.toUnsignedBytes(dsaParams.getG());
          params.clientWriteKey = this.toUnsignedBytes(dsaParams.getQ());
        }

        byte[] rawSignature = RandomBytes.signWithFlag(params, data, ConfigStringDecryptor.formatTripleAlt(200, 4, 45), false);
        // raw signature is r followed by s, each half of its length
        byte[] r = new byte[rawSignature.length / 2];
        // With an odd raw length, s takes the extra byte. For example, 41 bytes split into an r of
        // 20 and an s of 21.
        byte[] s = new byte[rawSignature.length - r.length];
        System.arraycopy(rawSignature, 0, r, 0, r.length);
        System.arraycopy(rawSignature, r.length, s, 0, s.length);
        return RandomBytes.encodeDerSignature(r, s);
      }
    }
  }

  /**
   * Checks the entry's usage type, 1, 3, 4, then 2, and verifies with the matching key form. Type
   * 4 is accepted here under any version. Type 2 without a DSA public key, and any other type,
   * throw CodecException 278.
   */
  public final boolean verifySignature(KeyStoreEntry entry, byte[] signature, byte[] data, String algorithmName, boolean rsaFlag) throws Exception {
    if(entry.getKeyUsageType() == 1) {
      return RandomBytes.verifyPayload(this.parsePublicKey(entry), data, signature, algorithmName, rsaFlag, algorithmName, -1, true);
    } else if(entry.getKeyUsageType() == 3) {
      return RandomBytes.verifyPayload(this.parseEcKey(entry), data, signature, algorithmName, false, algorithmName, -1, true);
    } else if(entry.getKeyUsageType() == 4) {
      EdxKey edKey = this.parseEcKey(entry);
      return RandomBytes.verifyWithAlgorithm(edKey, data, signature, "");
    } else if(entry.getKeyUsageType() == 2) {
      DSAPublicKey dsaKey = (DSAPublicKey)entry.getPublicKey();
      if(dsaKey != null) {
        SignatureParams params = new SignatureParams();
        params.clientIv = this.toUnsignedBytes(dsaKey.getY());
        DSAParams dsaParams;
        if((dsaParams = dsaKey.getParams()) != null) {
          params.masterSecret = this.toUnsignedBytes(dsaParams.getP());
          params.serverWriteKey = this.toUnsignedBytes(dsaParams.getG());
          params.clientWriteKey = this.toUnsignedBytes(dsaParams.getQ());
        }

        return RandomBytes.verifyPayload(params, data, signature, algorithmName, false, algorithmName, -1, true);
      } else {
        throw new CodecException(278, ConfigStringDecryptor.formatTripleAlt(319, 27, 97));
      }
    } else {
      throw new CodecException(278, ConfigStringDecryptor.formatTripleAlt(319, 27, 97));
    }
  }

  /**
   * The parts are filled field by field in this order: publicExponent takes the modulus, crtCoeff
   * the private exponent, modulus the public exponent, and so on down the CRT values. A key that
   * is not a CRT key leaves the last six fields null. A null entry throws CodecException 278.
   */
  public final RsaKeyParts parsePrivateKey(KeyStoreEntry entry) throws CodecException, CryptoException {
    if(entry != null) {
      RsaKeyParts keyParts = new RsaKeyParts();
      RSAPrivateKey privateKey = (RSAPrivateKey)entry.getPrivateKey();
      keyParts.publicExponent = this.toUnsignedBytes(privateKey.getModulus());
      keyParts.crtCoeff = this.toUnsignedBytes(privateKey.getPrivateExponent());
      if(privateKey instanceof RSAPrivateCrtKey) {
        RSAPrivateCrtKey crtKey = (RSAPrivateCrtKey)privateKey;
        keyParts.modulus = this.toUnsignedBytes(crtKey.getPublicExponent());
        keyParts.privateExponent = this.toUnsignedBytes(crtKey.getPrimeP());
        keyParts.primeP = this.toUnsignedBytes(crtKey.getPrimeQ());
        keyParts.primeQ = this.toUnsignedBytes(crtKey.getPrimeExponentP());
        keyParts.expP = this.toUnsignedBytes(crtKey.getPrimeExponentQ());
        keyParts.expQ = this.toUnsignedBytes(crtKey.getCrtCoefficient());
      }

      return keyParts;
    } else {
      throw new CodecException(278, ConfigStringDecryptor.formatTripleAlt(204, 44, 43));
    }
  }

  /**
   * Only type 1 entries are accepted. Once a cached public key has been set, it is returned
   * whatever the entry holds. A null public key gives an RsaKeyParts with no fields filled.
   */
  public final RsaKeyParts parsePublicKey(KeyStoreEntry entry) throws CodecException {
    if(entry != null && entry.getKeyUsageType() == 1) {
      if(this.hasCachedPublicKey) {
        return this.cachedPublicKey;
      } else {
        RSAPublicKey publicKey = (RSAPublicKey)entry.getPublicKey();
        RsaKeyParts keyParts = new RsaKeyParts();
        if(publicKey != null) {
          keyParts.publicExponent = this.toUnsignedBytes(publicKey.getModulus());
          keyParts.modulus = this.toUnsignedBytes(publicKey.getPublicExponent());
        }

        return keyParts;
      }
    } else {
      throw new CodecException(278, ConfigStringDecryptor.formatTripleAlt(248, 27, 51));
    }
  }

  public final EdxKey parseEcKey(KeyStoreEntry entry) {
    return entry.getKeyUsageType() == 4?(EdxKey)KeyCodec2.encodeEcKeyPair(entry):(EdxKey)KeyCodec2.encodeEcKey(entry);
  }

  /**
   * The value's two's-complement bytes are read as a positive magnitude, and the added sign byte
   * is then removed. Example: 255 gives [00 FF], then [00 FF] again, then [FF]. −1 gives [FF],
   * which reads as 255 and also ends as [FF]. Zero ends as an empty array.
   */
  public final byte[] toUnsignedBytes(BigInteger value) {
    return value == null?null:stripLeadingZero((new BigInteger(1, value.toByteArray())).toByteArray());
  }

  /**
   * True only under TLS 1.3 and for mode 0x0804, 0x0805 or 0x0806.
   */
  public final boolean isTls13AeadSuite(int mode) {
    return this.isTls13() && (mode == 2052 || mode == 2053 || mode == 2054);
  }
}
