package app.text;

import java.security.Key;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A wrapper used to invoke hashed message authentication code (HMAC)
 * algorithms with block cipher interface.
 */
public class MacWrapper extends CipherHandleB
{
  /**
   * The name of the digest algorithm to be used.
   */
  public String algorithm;

  /**
   * The instance of message authentication code (MAC) in use.
   */
  public Mac mac;

  /**
   * True from the first update, which applies the key, until finish.
   */
  public boolean initialized;

  /**
   * The key to be used in the operation.
   */
  public Key key;

  /**
   * Initializes a new instance of this class using the provided base
   * algorithm of hash or message digest.
   * 
   * @param algorithm The algorithm name such as HmacSHA256 or HmacSHA3-384.
   */
  public MacWrapper(String algorithm)
    throws CryptoException
  {
    mac = null;
    key = null;

    this.algorithm = algorithm;
    initialized = false;

    int bits = -1;

    // mode is the tag length in bits, taken from the algorithm suffix; an empty or unmatched name
    // leaves it at -1.
    if (!HeaderEncoder.isEmptyString(algorithm))
    {
      if (algorithm.endsWith(ErrorMessages.formatPartSeven(101, 4, 86)))
        bits = 160;
      else if (algorithm.endsWith
                 (ErrorMessages.formatPartSeven(105, 6, 31)))
        bits = 256;
      else if (algorithm.endsWith
                 (ErrorMessages.formatPartSeven(111, 6, 61)))
        bits = 224;
      else if (algorithm.endsWith
                 (ErrorMessages.formatPartSeven(117, 6, 111)))
        bits = 384;
      else if (algorithm.endsWith
                 (ErrorMessages.formatPartSeven(123, 6, 46)))
        bits = 512;
      else if (algorithm.endsWith
                 (ErrorMessages.formatPartSeven(129, 3, 98)))
        bits = 128;
    }

    mode = bits;

    init();
  }

  /**
   * Sets the session key for this object.
   */
  @Override
  public void setData(byte[] data)
    throws CryptoException
  {
    // The key cannot change while a MAC is in progress.
    if (initialized)
      throw new CryptoException(ErrorMessages.formatPartSeven(57, 38, 67));

    // SecretKeySpec rejects a null or empty key with IllegalArgumentException.
    key = new SecretKeySpec(data, algorithm);
  }

  /**
   * Initializes the MAC operation.
   */
  @Override
  public void init()
    throws CryptoException
  {
    try
    {
      // A specific provider is requested; a missing provider or algorithm is rethrown as
      // CryptoException carrying only the message.
      mac = Mac.getInstance
        (algorithm, ErrorMessages.formatPartSeven(95, 6, 105));
    }
    catch (Exception exception)
    {
      throw new CryptoException(exception.getMessage());
    }

    // A fresh Mac starts uninitialized. The stored key is kept and applied on the next update.
    initialized = false;
  }

  /**
   * Updates the MAC with new input.
   */
  @Override
  public void update(byte[] input, int index, int count)
    throws CryptoException
  {
    if (!initialized)
    {
      initialized = true;

      try
      {
        // The key is applied lazily, so setData may follow init.
        mac.init(key);
      }
      catch (Exception exception)
      {
        throw new CryptoException(exception.getMessage());
      }
    }

    mac.update(input, index, count);
  }

  /**
   * Completes the MAC operation and returns the result.
   */
  @Override
  public byte[] finish()
    throws CryptoException
  {
    // doFinal resets the Mac, and clearing the flag makes the next update apply the current key
    // again.
    initialized = false;

    return mac.doFinal();
  }
}
