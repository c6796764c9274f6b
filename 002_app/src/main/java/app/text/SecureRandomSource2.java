/*
 * Fills each array passed to write with bytes from a SecureRandom created at construction.
 */
package app.text;

import java.security.SecureRandom;

public class SecureRandomSource2 extends StreamCipherBase {
  public SecureRandom random = null;
  public SecureRandomSource2(){
    random = new SecureRandom();
  }

  @Override
  public void write(byte[] src) {
    random.nextBytes(src);
  }
}
