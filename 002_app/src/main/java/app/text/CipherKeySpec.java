/*
 * Implements KeySpec with a constructor taking key bytes and a KeySizeSpec; it declares no fields.
 */
package app.text;

import java.security.spec.KeySpec;

public class CipherKeySpec implements KeySpec {
  public CipherKeySpec(byte[] keyData, KeySizeSpec roundCounts) {
  
  }
}
