/*
 * Holds one key whose kind keyType selects and hands out new holders built from it. Each getter
 * throws CodecException unless keyType matches and the stored fields pass a presence check.
 * getRsaKey may fill absent values in its returned holder with BigInteger arithmetic, while
 * getDhKey runs computePublicValue, which writes its result back into the shared dhKey field.
 */
package app.text;

import java.math.BigInteger;
import java.util.Hashtable;

/**
 * Holds key material of the kind selected by keyType:
 * 1 RSA parts, 2 SignatureParams, 3 and 4 EdxKey.
 */
public class KeyMaterial {

  public KeyMaterial() {
    reset();
  }

  /**
   * Checks only the holder selected by keyType; keyType 0 or any value outside 1 to 4 yields
   * false. A field counts as present only when non-null and non-empty.
   */
  public boolean hasValidKey() {
    switch (keyType) {
      case 1:
        // RSA needs publicExponent plus either crtCoeff alone or the full set of privateExponent,
        // primeP, primeQ and expP; expQ and modulus are not checked here.
        return (rsaKey.publicExponent != null && rsaKey.publicExponent.length > 0)
            && ((rsaKey.crtCoeff != null && rsaKey.crtCoeff.length > 0)
                || (rsaKey.privateExponent != null && rsaKey.privateExponent.length > 0
                    && rsaKey.primeP != null && rsaKey.primeP.length > 0
                    && rsaKey.primeQ != null && rsaKey.primeQ.length > 0
                    && rsaKey.expP != null && rsaKey.expP.length > 0));
      case 2:
        return (dhKey.masterSecret != null && dhKey.masterSecret.length > 0)
            && (dhKey.clientWriteKey != null && dhKey.clientWriteKey.length > 0)
            && (dhKey.serverWriteKey != null && dhKey.serverWriteKey.length > 0)
            && (dhKey.serverIv != null && dhKey.serverIv.length > 0);
      case 3:
        return ecdhKey.privateSeed != null && ecdhKey.privateSeed.length > 0;
      case 4:
        return ecdhPeerKey.encryptedSecret != null && ecdhPeerKey.encryptedSecret.length > 0;
    }
    return false;
  }

  public boolean isRsa() {
    return keyType == 1;
  }

  public boolean isDh() {
    return keyType == 2;
  }

  public boolean isEcdh() {
    return keyType == 3;
  }

  public boolean isEcdhPeer() {
    return keyType == 4;
  }

  public RsaKeyParts getRsaKey() {
    if (keyType != 1) {
      throw new CodecException(288, StringPool.formatTriple(20202, 54, 108));
    }
    if (!hasValidKey()) {
      throw new CodecException(288, StringPool.formatTriple(20165, 37, 7));
    }
    // The new holder shares the same byte arrays as rsaKey, but values derived below are stored
    // only in the result, not in rsaKey.
    RsaKeyParts result = new RsaKeyParts();
    result.modulus = rsaKey.modulus;
    result.publicExponent = rsaKey.publicExponent;
    result.privateExponent = rsaKey.privateExponent;
    result.primeP = rsaKey.primeP;
    result.primeQ = rsaKey.primeQ;
    result.expP = rsaKey.expP;
    result.expQ = rsaKey.expQ;
    result.crtCoeff = rsaKey.crtCoeff;
    if (result.publicExponent != null) {
      if (result.modulus == null && result.crtCoeff == null) {
        throw new CodecException(280, StringPool.formatTriple(20834, 51, 4));
      }
      try {
        // Derive missing CRT values
        byte[] crt = result.crtCoeff;
        // Derivation runs only when crtCoeff, modulus, privateExponent and primeP are all present;
        // otherwise missing values stay null. BigInteger(1, bytes) reads each array as an unsigned
        // big-endian number.
        if (crt != null && result.modulus != null
            && result.privateExponent != null && result.primeP != null) {
          BigInteger crtBig = new BigInteger(1, crt);
          BigInteger priv = new BigInteger(1, result.privateExponent);
          BigInteger primeP = new BigInteger(1, result.primeP);
          if (result.primeQ == null) {
            result.primeQ = crtBig.mod(priv.subtract(BigInteger.ONE)).toByteArray();
          }
          if (result.expP == null) {
            result.expP = crtBig.mod(primeP.subtract(BigInteger.ONE)).toByteArray();
          }
          if (result.expQ == null) {
            // modInverse throws ArithmeticException when primeP has no inverse modulo
            // privateExponent, for example when they share a factor; the catch turns that into
            // CodecException 280.
            result.expQ = primeP.modInverse(priv).toByteArray();
          }
        }
      } catch (Exception ex) {
        throw new CodecException(280, StringPool.formatTriple(20885, 32, 93));
      }
    } else {
      throw new CodecException(280, StringPool.formatTriple(20800, 34, 29));
    }
    return result;
  }

  /**
   * Passes dhKey through computePublicValue, which may write a derived clientIv into the stored
   * dhKey itself, so later calls see it already filled.
   */
  public SignatureParams getDhKey() {
    if (keyType != 2) {
      throw new CodecException(288, StringPool.formatTriple(20398, 54, 22));
    }
    if (!hasValidKey()) {
      throw new CodecException(288, StringPool.formatTriple(20361, 37, 44));
    }
    SignatureParams result = new SignatureParams();
    dhKey = computePublicValue(dhKey);
    result.masterSecret = dhKey.masterSecret;
    result.clientWriteKey = dhKey.clientWriteKey;
    result.serverWriteKey = dhKey.serverWriteKey;
    result.clientIv = dhKey.clientIv;
    result.serverIv = dhKey.serverIv;
    return result;
  }

  public EdxKey getEcdhKey() {
    if (keyType != 3) {
      throw new CodecException(288, StringPool.formatTriple(20549, 58, 56));
    }
    if (!hasValidKey()) {
      throw new CodecException(288, StringPool.formatTriple(20510, 39, 66));
    }
    EdxKey result = new EdxKey();
    result.algorithm = ecdhKey.algorithm;
    result.curveParams = ecdhKey.curveParams;
    result.publicKey = ecdhKey.publicKey;
    result.sharedSecret = ecdhKey.sharedSecret;
    result.privateSeed = ecdhKey.privateSeed;
    return result;
  }

  public EdxKey getEcdhPeerKey() {
    if (keyType != 4) {
      throw new CodecException(288, StringPool.formatTriple(20742, 58, 117));
    }
    if (!ecdhPeerKey.hasSecret()) {
      throw new CodecException(288, StringPool.formatTriple(20703, 39, 92));
    }
    EdxKey result = new EdxKey();
    result.algorithm = ecdhPeerKey.algorithm;
    result.curveParams = ecdhPeerKey.curveParams;
    result.encryptedKey = ecdhPeerKey.encryptedKey;
    result.encryptedSecret = ecdhPeerKey.encryptedSecret;
    return result;
  }

  /**
   * Leaves keyType 0, so hasValidKey is false and every getter throws until a caller sets keyType
   * and fills the matching holder.
   */
  public void reset() {
    keyType = 0;
    rsaKey = new RsaKeyParts();
    dhKey = new SignatureParams();
    ecdhKey = new EdxKey();
    ecdhPeerKey = new EdxKey();
    properties.clear();
  }

  public String getProperty() {
    if (!properties.containsKey(StringPool.formatTriple(21015, 12, 41))) {
      return "";
    }
    return (String) properties.get(StringPool.formatTriple(21027, 12, 66));
  }

  /** Fills in clientIv as serverWriteKey^serverIv mod masterSecret when it is missing. */
  public final SignatureParams computePublicValue(SignatureParams key) {
    // The first two checks read the stored dhKey field, not the key argument; getDhKey passes that
    // same object, so both agree there.
    if (dhKey.masterSecret == null || dhKey.clientWriteKey == null || key.serverWriteKey == null) {
      throw new CodecException(280, StringPool.formatTriple(20917, 47, 103));
    }
    if (key.clientIv == null && key.serverIv == null) {
      throw new CodecException(280, StringPool.formatTriple(20964, 51, 41));
    }
    // Only reached with serverIv non-null, since both being null was rejected above. Example:
    // serverWriteKey 2, serverIv 5, masterSecret 13 gives 32 mod 13 = 6; modPow throws
    // ArithmeticException if the modulus is not positive.
    if (key.clientIv == null) {
      BigInteger serverBig = new BigInteger(1, key.serverWriteKey);
      BigInteger masterKey = new BigInteger(1, key.masterSecret);
      BigInteger serverIv = new BigInteger(1, key.serverIv);
      key.clientIv = serverBig.modPow(serverIv, masterKey).toByteArray();
    }
    return key;
  }

  /**
   * 0 means no key; 1 to 4 select rsaKey, dhKey, ecdhKey or ecdhPeerKey for hasValidKey and the
   * getters.
   */
  public int keyType = 0;

  public SignatureParams dhKey = new SignatureParams();

  public EdxKey ecdhKey = new EdxKey();

  public EdxKey ecdhPeerKey = new EdxKey();

  public RsaKeyParts rsaKey = new RsaKeyParts();

  public Hashtable properties = new Hashtable();
}
