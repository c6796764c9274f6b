package app.text;

/**
 * Transform against byte arrays of known size.
 */
public interface BlockEncryptor {

  boolean isPadded();

  int processBytes(byte[] inbuf, int inOff, int len, byte[] outbuf, int outOff) throws Exception;

  /**
   * Unlike processBytes, the final step returns its output instead of writing into a caller
   * buffer.
   */
  byte[] doFinal(byte[] inbuf, int inOff, int len) throws Exception;
}
