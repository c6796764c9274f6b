/*
 * Routes key management, signature checks, key agreement and key derivation to one of two delegate
 * types. The static SdkStreamBase.secure flag chooses the type on every call: AsymmetricCrypto
 * when it is set, EdDsaSigner otherwise. The flag is read per call, not at construction, so the
 * delegate must match the flag's value at the time of each call or the cast throws
 * ClassCastException. In the EdDsaSigner path, deriveKey and encrypt compute a shared secret by
 * scalar multiplication with the peer key and then post-process it. When the signer is finalized,
 * both only validate their inputs and end in a CodecException.
 */
package app.text;

public class CipherAdapter
{
  /**
   * Assigned by the constructor; each method casts it to AsymmetricCrypto or EdDsaSigner according
   * to SdkStreamBase.secure.
   */
  public ProtocolHandler delegate = null;
      
  public CipherAdapter (ProtocolHandler signer)
  {
    delegate = signer;
  }

  /**
   * The same count lands in different fields: curveId on the AsymmetricCrypto delegate,
   * key.algorithm on the EdDsaSigner; getCount reads back from that same field.
   */
  public void setCount (int count)
  {
    if (SdkStreamBase.secure)
      ((AsymmetricCrypto)delegate).curveId = count;
    else
      ((EdDsaSigner)delegate).key.algorithm = count;
  }

  public int getCount()
  {
    if (SdkStreamBase.secure)
      return ((AsymmetricCrypto)delegate).curveId;
    else
      return ((EdDsaSigner)delegate).key.algorithm;
  }

  /**
   * In secure mode both key references are dropped; otherwise clearing is left to the signer's key
   * object.
   */
  public void reset()
  {
    if (SdkStreamBase.secure)
    {      
      ((AsymmetricCrypto)delegate).privateKey = null;
      ((AsymmetricCrypto)delegate).publicKey = null;
    }
    else
      ((EdDsaSigner)delegate).key.clear();
  }

  /**
   * The AsymmetricCrypto result is cast to EdxKey, so that path depends on generateKeyPair
   * returning one.
   */
  public EdxKey getKey (boolean subset)
    throws CryptoException
  {
    if (SdkStreamBase.secure)
      return (EdxKey)((AsymmetricCrypto)delegate).generateKeyPair (subset);
    else
      return ((EdDsaSigner)delegate).generateKey (subset);
  }

  /**
   * Secure mode has no prehash setting: isVerified always reports false there and setVerified
   * ignores the flag.
   */
  public boolean isVerified()
  {
    if (SdkStreamBase.secure)
      return false;
    else
      return ((EdDsaSigner)delegate).prehash;
  }

  public void setVerified (boolean flag)
  {
    if (SdkStreamBase.secure)
      return;
    else
      ((EdDsaSigner)delegate).prehash = flag;
  }

  /**
   * Like setTrusted, this does nothing in secure mode; in the signer path it sets finalized, which
   * makes deriveKey and encrypt validate inputs and then throw instead of producing output.
   */
  public void setLocked (boolean flag)
  {
    if (SdkStreamBase.secure)
      ;
    else
      ((EdDsaSigner)delegate).finalized = flag;
  }

  public void setTrusted (boolean flag)
  {
    if (SdkStreamBase.secure)
      ;
    else
      ((EdDsaSigner)delegate).checked = flag;
  }

  /**
   * Reports true in secure mode regardless of setTrusted, since the flag is not stored there.
   */
  public boolean isTrusted()
  {
    if (SdkStreamBase.secure)
      return true;
    else
      return ((EdDsaSigner)delegate).checked;
  }

  public void setKey (EdxKey key)
    throws CryptoException
  {
    if (SdkStreamBase.secure)
      ((AsymmetricCrypto)delegate).loadKey (key);
    else
      ((EdDsaSigner)delegate).importKeyPair (key);
  }

  /**
   * The secure path passes an empty string and false as the extra verifyMessage arguments.
   */
  public boolean verify (byte[] signature, byte[] data)
    throws CryptoException
  {
    if (SdkStreamBase.secure)
      return ((AsymmetricCrypto)delegate).verifyMessage (signature, "", data, false);
    else
      return ((EdDsaSigner)delegate).verify (signature, data);
  }

  /**
   * The secure path hands everything to deriveKeyMaterial. The signer path requires non-empty
   * arg1, arg2 and arg3; arg4 and context are not checked here and are only concatenated.
   */
  public byte[] deriveKey (
    EdxKey publicKey, 
    String algorithm, 
    byte[] arg1, 
    byte[] arg2, 
    byte[] arg3, 
    byte[] arg4, 
    byte[] context)
      throws CryptoException
  {
    if (SdkStreamBase.secure)
      return ((AsymmetricCrypto)delegate).deriveKeyMaterial (publicKey, algorithm, arg1, arg2, arg3, arg4, context);
    else
    {
      EdDsaSigner signer = (EdDsaSigner)delegate;
    
      // A finalized signer only checks the algorithm name, the peer key and arg1 to arg3, then
      // always throws CodecException 702, so no key material comes out of this branch.
      if (signer.finalized)
      {
        // A non-empty name is compared upper-cased against one pooled name, so case does not
        // matter; a null or empty name passes.
        if ((algorithm != null) && (algorithm.length() > 0) && !algorithm.toUpperCase().equals (TextPool.decode (485, 6, 46)))
          throw new CryptoException (TextPool.decode (491, 31, 107));

        signer.checkPeerKey (publicKey);
        
        if (!((arg1 != null) && (arg1.length > 0)))
          throw new CryptoException (TextPool.decode (789, 30, 115));

        if (!((arg2 != null) && (arg2.length > 0)))
          throw new CryptoException (TextPool.decode (819, 29, 96));
        
        if (!((arg3 != null) && (arg3.length > 0)))
          throw new CryptoException (TextPool.decode (848, 30, 1));
        
        throw new CodecException (702, 
          TextPool.decode (878, 16, 66));
      }
      else
      {
        // A null or empty algorithm falls back to a pooled default before the engine is created.
        if ((algorithm == null) || (algorithm.length() == 0)) 
          algorithm = TextPool.decode (522, 6, 100);

        // The signer's own key is checked before the peer key, so a bad local key is reported
        // first.
        signer.validateKey();

        signer.checkPeerKey (publicKey);

        if (!(((arg1 != null) && (arg1.length > 0))))
          throw new CryptoException (TextPool.decode (1229, 30, 119));

        if (!(((arg2 != null) && (arg2.length > 0))))
          throw new CryptoException (TextPool.decode (1259, 29, 85));
        
        if (!(((arg3 != null) && (arg3.length > 0))))
          throw new CryptoException (TextPool.decode (1288, 30, 4));
        
        byte[] secret;
        
        // The key's algorithm decides which private value feeds the scalar multiplication:
        // privateSeed for a standard one, encryptedSecret otherwise.
        if (signer.key.isStandardAlgorithm())
          secret = EdDsaSigner.scalarMult (signer.key.privateSeed, publicKey, false);
        else
          secret = EdDsaSigner.scalarMult (signer.key.encryptedSecret, publicKey, false);
  
        // arg1, arg2, arg3, arg4 and context are joined in that order into the single input hashed
        // after the counter and the secret.
        byte[] dataIn = EdDsaSigner.concatParts (arg1, arg2, arg3, arg4, context);
     
        CipherHandle iprocessor = RandomBytes.newCipherEngine (algorithm);
    
        // The output size comes from the engine's mode in bits; e.g. mode 512 gives 64 bytes.
        int outputLength = iprocessor.mode / 8;
    
        int hashLength = RandomBytes.getBlockLength (iprocessor) / 8;
    
        // Rounds is output length divided by block length, at least 1; with a 64-byte output and a
        // 32-byte block length, 2 rounds fill bytes 0–31 and 32–63.
        int rounds = outputLength / hashLength;
        
        if (rounds < 1)
          rounds = 1;
    
        byte[] output = new byte [outputLength];
    
        for (int i = 1 ; i <= rounds ; i++)
        {
          // Each round hashes a 4-byte encoding of the 1-based round number, then the shared
          // secret, then dataIn, and copies hashLength bytes of the result into slot i-1 of
          // output.
          byte[] counter = HeaderEncoder.intToBytes (i, 4);
    
          // Re-initialising the engine each round keeps each round's digest independent of the
          // previous one.
          iprocessor.init();
          iprocessor.update (counter, 0, counter.length);
          System.arraycopy (counter, 0, counter, 0, counter.length);      
          iprocessor.update (secret, 0, secret.length);
          System.arraycopy (secret, 0, secret, 0, secret.length);
          iprocessor.doFinal (dataIn, 0, dataIn.length);
          
          System.arraycopy (
            iprocessor.output, 0, output, (i - 1) * hashLength, hashLength);
        }
    
        return output;
      }  
    }
  }

  /**
   * Returns key material derived from the shared secret with the peer key, with the integer
   * algorithm choosing the post-processing; the secure path passes everything to
   * deriveKeyWithCounter.
   */
  public byte[] encrypt (
    EdxKey publicKey, 
    int algorithm,
    byte[] arg1, 
    byte[] arg2, 
    byte[] arg3)
      throws CryptoException
  {
    if (SdkStreamBase.secure)
      return ((AsymmetricCrypto)delegate).deriveKeyWithCounter (publicKey, algorithm, arg1, arg2, arg3);
    else
    {
      EdDsaSigner signer = (EdDsaSigner)delegate;
      
      if (signer.finalized)
      {
        // A finalized signer refuses X25519 and X448 keys outright, checks its arguments, then
        // always throws CodecException 702.
        if (signer.key.isX25519() || signer.key.isX448())
          throw new CryptoException (TextPool.decode (449, 36, 37));
 
        // Maps the algorithm number to a name: 7 to 11 give algorithmName3, 12 gives
        // algorithmName4, 99 gives algorithmName5, and anything else algorithmName2.
        String algorithm2 = EdDsaSigner.algorithmName2;
        
        if ((algorithm >= 7) && (algorithm <= 11))
          algorithm2 = EdDsaSigner.algorithmName3;
        else if (algorithm == 12)
          algorithm2 = EdDsaSigner.algorithmName4;
        else if (algorithm == 99)
          algorithm2 = EdDsaSigner.algorithmName5;
        
        signer.checkPeerKey (publicKey);

        // Compared by reference, which works because algorithm2 is assigned straight from the
        // static field.
        if (algorithm2 == EdDsaSigner.algorithmName4)
        {        
          if ((arg1 == null) || (arg2 == null) 
            || (arg2.length == 0) || (arg1.length == 0))
              throw new CryptoException (TextPool.decode (683, 33, 42));          

          if (arg2.length != 64)
              throw new CryptoException (TextPool.decode (716, 30, 50));
            
          if ((arg1 == null) || (arg1.length <= 0))
              throw new CryptoException (TextPool.decode (746, 27, 122));          
        }

        throw new CodecException (702, 
          TextPool.decode (773, 16, 105));
      }
      else
      {
        // Algorithm 12 requires a non-empty arg1 and an arg2 of exactly 64 bytes; these checks run
        // before any key work.
        if (algorithm == 12)
        {        
          if ((arg1 == null) || (arg2 == null) 
            || (arg2.length == 0) || (arg1.length == 0))
              throw new CryptoException (TextPool.decode (1139, 33, 59));          

          if (arg2.length != 64)
              throw new CryptoException (TextPool.decode (1172, 30, 117));
            
          if ((arg1 == null) || (arg1.length <= 0))
              throw new CryptoException (TextPool.decode (1202, 27, 127));          
        }
              
        signer.validateKey();

        signer.checkPeerKey (publicKey);

        byte[] secret;
        
        if (signer.key.isStandardAlgorithm())
          secret = EdDsaSigner.scalarMult (signer.key.privateSeed, publicKey, false);
        else
          secret = EdDsaSigner.scalarMult (signer.key.encryptedSecret, publicKey, false);

        // For algorithm 12, arg1 is prepended to arg2 in a new array and the secret is transformed
        // with it and the value 48; e.g. 16 bytes plus 64 gives an 80-byte array. The caller's
        // arrays are left unchanged.
        if (algorithm == 12)
        {
          if ((arg1 != null) && (arg1.length > 0))
          {
            byte[] arg2Copy = arg2;
            arg2 = new byte [arg2.length + arg1.length];
            System.arraycopy (arg1, 0, arg2, 0, arg1.length);
            System.arraycopy (arg2Copy, 0, arg2, arg1.length, arg2Copy.length);
          }
            
          secret = XorSplitCipher.xorSplitEncrypt (secret, arg2, 48);
        }          
        else if (algorithm != 99)
        {
          // Algorithm 99 skips this step and returns the raw shared secret; every other value goes
          // through transformWithEngine with arg1, arg2 and arg3.
          secret = EdDsaSigner.transformWithEngine (algorithm, arg1, secret, arg2, arg3);
        }

        return secret;      
      }  
    }
  }

  /**
   * Returns quietly in the signer path and throws CodecException whenever secure mode is on.
   */
  public void ensureSupported()
  {
    if (!SdkStreamBase.secure)
      return;
    else
      throw new CodecException (StringPool.joinTripleA (1275, 37, 62));
  }

  
}
